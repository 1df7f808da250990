package com.webimageloader.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.webimageloader.ImageLoader;

/**
 * A stand-in for the WebImageLoader library's ImageHelper, with the members the app calls.
 *
 * Puts pictures from an ImageLoader into ImageViews: the loading resource first, the picture when
 * it arrives.
 */
public class ImageHelper {
	private static final int FADE_IN_MILLIS = 300;

	private Context context;
	private ImageLoader loader;
	private int loadingResource = 0;
	private boolean fadeIn = false;

	public ImageHelper(Context context, ImageLoader loader) {
		this.context = context;
		this.loader = loader;
	}

	/**
	 * Shown while the picture loads, and kept when it cannot be loaded. Without one the view is
	 * emptied while it waits.
	 */
	public ImageHelper setLoadingResource(int resId) {
		loadingResource = resId;
		return this;
	}

	/**
	 * Fades an arriving picture in over what the view shows. A picture at hand is shown at once.
	 */
	public ImageHelper setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
		return this;
	}

	public void load(ImageView view, final String url) {
		Bitmap bitmap = loader.load(view, url, new ImageLoader.Listener<ImageView>() {
			@Override
			public void onSuccess(ImageView v, Bitmap b) {
				Drawable picture = new BitmapDrawable(context.getResources(), b);
				if (fadeIn) {
					Drawable old = v.getDrawable() != null ? v.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
					TransitionDrawable d = new TransitionDrawable(new Drawable[] {old, picture});
					d.setCrossFadeEnabled(true);
					v.setImageDrawable(d);
					d.startTransition(FADE_IN_MILLIS);
				} else {
					v.setImageDrawable(picture);
				}
			}

			@Override
			public void onError(ImageView v, Throwable error) {
				Log.w("ImageHelper", "Cannot load " + url, error);
			}
		});
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else if (loadingResource != 0) {
			view.setImageResource(loadingResource);
		} else {
			view.setImageDrawable(null);
		}
	}
}
