package com.sellanor.pengpenggou.cachepicture;

import android.content.Context;

import com.lorderio.ImageLoader;

/** SKELETON: to be written (issue 4). */
public class ImageLoaderSingleton {
	public static ImageLoader getSingleton(Context context) {return null;}
}
