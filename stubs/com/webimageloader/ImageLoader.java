package com.webimageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.webimageloader.loader.Loader;
import com.webimageloader.loader.LoaderRequest;
import com.webimageloader.loader.Metadata;
import com.webimageloader.util.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A stand-in for the WebImageLoader library's ImageLoader, in the form of the version whose
 * Loader interface (loader/Loader, with its chain and cancel) the app implements; the versions Maven
 * serves have another Loader.
 *
 * Loads pictures by URL through a chain of loaders: each request goes to the first loader, which
 * may hand it on to the next. Call it from the main thread; listeners are called there too.
 */
public class ImageLoader {

	public interface Listener<V> {
		void onSuccess(V view, Bitmap bitmap);

		void onError(V view, Throwable error);
	}

	private final List<Loader> loaders;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The request each view waits for. A view asked for again (a recycled list row) drops its
	 * earlier request, so a late picture never lands in the wrong row.
	 */
	private final Map<View, LoaderRequest> pending = new WeakHashMap<View, LoaderRequest>();

	public ImageLoader(Loader... loaders) {
		this.loaders = Arrays.asList(loaders);
	}

	/**
	 * Returns the bitmap when a loader has it at hand; the listener is then not called. Otherwise
	 * returns null and calls the listener later with the picture or the error, unless the view has
	 * been asked for another picture meanwhile.
	 */
	public <V extends View> Bitmap load(V view, String url, Listener<V> listener) {
		LoaderRequest request = new LoaderRequest(url);
		LoaderRequest previous = pending.put(view, request);
		if (previous != null) {
			cancel(previous);
		}
		Delivery<V> delivery = new Delivery<V>(request, view, listener);
		start(delivery);
		return delivery.returnAtHand();
	}

	/**
	 * Loads the picture so that a later load has it at hand.
	 */
	public void preload(String url) {
		start(new Delivery<View>(new LoaderRequest(url), null, null));
	}

	private void start(Delivery<?> delivery) {
		Iterator<Loader> next = loaders.iterator();
		next.next().load(delivery.request, next, delivery);
	}

	private void cancel(LoaderRequest request) {
		for (Loader loader : loaders) {
			loader.cancel(request);
		}
	}

	/**
	 * Takes a loader's outcome for one request. An outcome given while load() is still running on
	 * the main thread is a picture at hand; any other is posted to the main thread.
	 */
	private class Delivery<V extends View> implements Loader.Listener {
		private final LoaderRequest request;
		private final V view;
		private final Listener<V> listener;
		private final Thread caller = Thread.currentThread();
		private boolean returned;
		private Bitmap atHand;

		Delivery(LoaderRequest request, V view, Listener<V> listener) {
			this.request = request;
			this.view = view;
			this.listener = listener;
		}

		synchronized Bitmap returnAtHand() {
			returned = true;
			if (atHand != null && view != null) {
				pending.remove(view);
			}
			return atHand;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Metadata metadata) {
			deliver(bitmap, null);
		}

		@Override
		public void onStreamLoaded(InputSupplier supplier, Metadata metadata) {
			try {
				InputStream input = supplier.getInput();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					deliver(bitmap, bitmap == null ? new IOException("Not a picture: " + request.getUri()) : null);
				} finally {
					input.close();
				}
			} catch (IOException e) {
				deliver(null, e);
			}
		}

		@Override
		public void onNotModified(Metadata metadata) {
			// Nothing here keeps pictures, so "not modified" leaves none to show.
			deliver(null, new IOException("Not modified and not at hand: " + request.getUri()));
		}

		@Override
		public void onError(Throwable e) {
			deliver(null, e);
		}

		private synchronized void deliver(final Bitmap bitmap, final Throwable error) {
			if (bitmap != null && !returned && Thread.currentThread() == caller) {
				atHand = bitmap;
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish(bitmap, error);
				}
			});
		}

		private void finish(Bitmap bitmap, Throwable error) {
			if (view == null || pending.get(view) != request) {
				return;
			}
			pending.remove(view);
			if (bitmap != null) {
				listener.onSuccess(view, bitmap);
			} else {
				listener.onError(view, error);
			}
		}
	}
}
