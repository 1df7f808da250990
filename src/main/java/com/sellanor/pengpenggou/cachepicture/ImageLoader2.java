/*
 * Shows remote pictures in ImageView widgets through one shared instance. Each public call picks a
 * placeholder drawable and hands the picture name and size to the private method, which builds the
 * URL with Utils.getPicUrl and loads it with the shared web image loader.
 */
package com.sellanor.pengpenggou.cachepicture;

import android.content.Context;
import android.widget.ImageView;

import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.utils.Utils;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;

public class ImageLoader2 {
	private static ImageLoader2 imageLoader2 = null;

	final int stub_id_pic = R.drawable.placeholder_pic;
	final int stub_id_avatar = R.drawable.avatar_unknow;
	private ImageLoader imageLoader;
	private Context mContext;
	
	private ImageLoader2(Context context) {
		imageLoader = ImageLoaderSingleton.getSingleton(context);
		mContext = context;
	}

	/**
	 * Creates the instance on first use; the Context of the first caller is kept, and contexts
	 * passed on later calls are ignored.
	 */
	public static ImageLoader2 getSingleton(Context context) {
		if (imageLoader2 == null) {
			imageLoader2 = new ImageLoader2(context);
		}

		return imageLoader2;
	}
	
	public void displayImage(String pictureName, ImageView imageView,
			int requiredSize) {
		displayImage(pictureName, imageView, requiredSize, stub_id_pic);
	}

	public void displayImageForUserIconPicture(String pictureName,
			ImageView imageView, int requiredSize) {
		displayImage(pictureName, imageView,requiredSize, stub_id_avatar);
	}
	
	private void displayImage(String pictureName, ImageView imageView,
			int requiredSize, int imageRessource) {

		// A new helper is made on each call and set with the placeholder that shows while the
		// image loads.
		ImageHelper iw = new ImageHelper(mContext, imageLoader);
		iw.setLoadingResource(imageRessource).load(imageView,
				Utils.getPicUrl(pictureName, requiredSize));
	}
}
