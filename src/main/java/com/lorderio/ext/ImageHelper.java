package com.lorderio.ext;

import android.content.Context;
import android.widget.ImageView;

import com.lorderio.ImageLoader;

/** SKELETON: to be written (issue 4). */
public class ImageHelper {
	public ImageHelper(Context context, ImageLoader loader) {}
	public ImageHelper setLoadingResource(int resId) {return this;}
	public ImageHelper setFadeIn(boolean fadeIn) {return this;}
	public void load(ImageView view, String url) {}
}
