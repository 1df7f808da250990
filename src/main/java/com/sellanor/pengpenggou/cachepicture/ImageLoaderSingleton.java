package com.sellanor.pengpenggou.cachepicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.sellanor.pengpenggou.http.CustomHttpClient;
import com.webimageloader.ImageLoader;
import com.webimageloader.loader.Loader;
import com.webimageloader.loader.LoaderRequest;
import com.webimageloader.loader.Metadata;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * The one ImageLoader the app shares. Its loader fetches pictures from the server with the app's
 * HttpClient and keeps the decoded bitmaps for reuse.
 */
public class ImageLoaderSingleton {
	private static ImageLoader imageLoader = null;

	/**
	 * The instance is built on the first call; the context is not kept.
	 */
	public static synchronized ImageLoader getSingleton(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(new ServerPictureLoader());
		}
		return imageLoader;
	}

	/**
	 * Gets a picture URL over HTTP on a background thread and decodes it. Decoded bitmaps are kept
	 * by URL, up to an eighth of the memory the VM may use, and given at once when asked again.
	 * Anything but status 200 with a picture is an error.
	 */
	private static class ServerPictureLoader implements Loader {
		private final LruCache<String, Loaded> loaded = new LruCache<String, Loaded>(
				(int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String url, Loaded value) {
				return value.bitmap.getRowBytes() * value.bitmap.getHeight();
			}
		};
		private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "picture-loader");
				thread.setDaemon(true);
				return thread;
			}
		});
		private final Map<LoaderRequest, FutureTask<Void>> running = new ConcurrentHashMap<LoaderRequest, FutureTask<Void>>();

		@Override
		public void load(final LoaderRequest request, Iterator<Loader> next, final Listener listener) {
			Loaded kept = loaded.get(request.getUri());
			if (kept != null) {
				listener.onBitmapLoaded(kept.bitmap, kept.metadata);
				return;
			}
			FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
				@Override
				public void run() {
					Loaded result;
					try {
						result = fetch(request.getUri());
					} catch (IOException e) {
						Log.w(ServerPictureLoader.class.getSimpleName(), "Error for URL " + request.getUri(), e);
						if (running.remove(request) != null) {
							listener.onError(e);
						}
						return;
					}
					loaded.put(request.getUri(), result);
					if (running.remove(request) != null) {
						listener.onBitmapLoaded(result.bitmap, result.metadata);
					}
				}
			}, null);
			running.put(request, task);
			executor.execute(task);
		}

		/**
		 * A cancelled request gets no outcome; a picture already on its way is still kept.
		 */
		@Override
		public void cancel(LoaderRequest request) {
			FutureTask<Void> task = running.remove(request);
			if (task != null) {
				task.cancel(false);
			}
		}

		private Loaded fetch(String url) throws IOException {
			HttpGet get = new HttpGet(url);
			try {
				HttpResponse response = CustomHttpClient.getHttpClient().execute(get);
				HttpEntity entity = response.getEntity();
				int status = response.getStatusLine().getStatusCode();
				if (status != 200) {
					EntityUtils.consume(entity);
					throw new IOException("Error " + status + " for URL " + url);
				}
				byte[] bytes = EntityUtils.toByteArray(entity);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap == null) {
					throw new IOException("Not a picture: " + url);
				}
				Header lastModified = response.getFirstHeader("Last-Modified");
				return new Loaded(bitmap, new Metadata(entity.getContentType() == null ? null
						: entity.getContentType().getValue(), lastModified == null ? null : lastModified.getValue()));
			} catch (IOException e) {
				get.abort();
				throw e;
			}
		}
	}

	private static class Loaded {
		final Bitmap bitmap;
		final Metadata metadata;

		Loaded(Bitmap bitmap, Metadata metadata) {
			this.bitmap = bitmap;
			this.metadata = metadata;
		}
	}
}
