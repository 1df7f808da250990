package com.sellanor.pengpenggou.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.sellanor.pengpenggou.config.StaticDef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for pictures, dates and list sizes.
 */
public class Utils {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// the server writes its dates in UTC; the local database keeps local time
	private static final String SERVER_TIME_ZONE = "UTC";

	/**
	 * The address of a picture of the given size on the server.
	 */
	public static String getPicUrl(String picFileName, int quality) {
		return StaticDef.URL_SERVER + "picture/" + quality + "/" + Uri.encode(picFileName);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; fromServer reads it as the server's time. Gives null for null or
	 * unreadable text.
	 */
	public static Date parseStringToDate(String date, boolean fromServer) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		if (fromServer) {
			format.setTimeZone(TimeZone.getTimeZone(SERVER_TIME_ZONE));
		}
		try {
			return format.parse(date);
		} catch (ParseException e) {
			Log.w(Utils.class.getSimpleName(), "unreadable date: " + date);
			return null;
		}
	}

	public static String parseDateToString(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * How long ago "then" was: minutes ("5m") within the hour, hours ("3h") within the day, else
	 * the date in the given format.
	 */
	public static String getTimeDiff(Date now, Date then, String format) {
		if (then == null) {
			return "";
		}
		long minutes = (now.getTime() - then.getTime()) / (60 * 1000);
		if (minutes < 0) {
			minutes = 0;
		}
		if (minutes < 60) {
			return minutes + "m";
		}
		if (minutes < 24 * 60) {
			return (minutes / 60) + "h";
		}
		return new SimpleDateFormat(format, Locale.getDefault()).format(then);
	}

	/**
	 * PNG bytes of the bitmap, or null for no bitmap.
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap getPicFromBytes(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static void saveBitmapAsFile(Bitmap bitmap, File file) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.w(Utils.class.getSimpleName(), "could not save " + file, e);
		}
	}

	public static int getWidthPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * The drawable decoded at a size the screen can hold: scaled down by powers of two until it is
	 * no larger than the screen.
	 */
	public static Bitmap getAdjustRatioBitmap(Context context, int resId) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
				&& options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	/**
	 * The drawable scaled to fill the whole screen.
	 */
	public static Bitmap getAdjustRatioBitmapForFullScreen(Activity activity, int resId) {
		Bitmap bitmap = getAdjustRatioBitmap(activity, resId);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		if (bitmap == null || metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, metrics.heightPixels, true);
	}

	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		try {
			return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			Log.w(Utils.class.getSimpleName(), "no picture at " + uri, e);
			return null;
		}
	}

	/**
	 * Asks the gallery for a picture, cropped to the given ratio and size and written to
	 * outputUri; the result comes back to the activity under requestCode.
	 */
	public static void chooseAndCropPhoto(Activity activity, int aspectX, int aspectY, int outputX,
			int outputY, boolean scale, boolean returnData, Uri outputUri, boolean noFaceDetection,
			int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		putCropExtras(intent, aspectX, aspectY, outputX, outputY, scale, returnData, outputUri,
				noFaceDetection);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Asks the cropper to crop the picture at uri in place, to the given ratio and size.
	 */
	public static void cropPhotoByUri(Activity activity, Uri uri, int aspectX, int aspectY,
			int outputX, int outputY, boolean scale, boolean returnData, boolean noFaceDetection,
			int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		putCropExtras(intent, aspectX, aspectY, outputX, outputY, scale, returnData, uri,
				noFaceDetection);
		activity.startActivityForResult(intent, requestCode);
	}

	private static void putCropExtras(Intent intent, int aspectX, int aspectY, int outputX,
			int outputY, boolean scale, boolean returnData, Uri outputUri, boolean noFaceDetection) {
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", scale);
		intent.putExtra("return-data", returnData);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", noFaceDetection);
	}

	/**
	 * Gives a list inside a scroll view the height of all its rows, since it cannot scroll there.
	 */
	public static void setListViewHeightBasedOnChildren(ScrollView scrollView, ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * Gives a grid inside a scroll view the height of all its rows.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int columns = Math.max(1, gridView.getNumColumns());
		View item = adapter.getView(0, null, gridView);
		item.measure(0, 0);
		int rows = (adapter.getCount() + columns - 1) / columns;
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = item.getMeasuredHeight() * rows;
		gridView.setLayoutParams(params);
	}
}
