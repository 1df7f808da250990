package com.lorderio;

import android.graphics.Bitmap;
import android.view.View;

/** SKELETON: to be written (issue 4). */
public class ImageLoader {
	public interface Listener<V> {
		void onSuccess(V view, Bitmap bitmap);
		void onError(V view, Throwable error);
	}
	public <V extends View> Bitmap load(V view, String url, Listener<V> listener) {return null;}
	public void preload(String url) {}
}
