/*
 * Entry point to the update flow, plus static helpers shared by the check task, the download
 * service and the install prompt. An instance reads the saved user profile once for its token and
 * starts CheckForUpdatesTask. It can also launch the package installer for the APK whose name was
 * stored after download. The static helpers test connectivity, return the updates directory on
 * external storage and derive a file name from a download URL.
 */
package com.sellanor.pengpenggou.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.sellanor.pengpenggou.config.MyPreferencesManager;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.MyUserProfile;

import java.io.File;

public class UpdateManager {	
	private Context context;
	private MyPreferencesManager myPreferencesManager;
	private MyUserProfile myUserProfile;
	
	public UpdateManager(Context context) {
		this.context = context;
		myPreferencesManager = new MyPreferencesManager(context);

		// The token captured here is reused by every checkForUpdatesInBackground call on this
		// instance.
		this.myUserProfile = new MyUserProfile().getMySavedUserProfile(context);
	}

	public boolean isUpdatesInstalled() {
		return myPreferencesManager.isUpdatesInstalled();
	}
	
	public void checkForUpdatesInBackground() {
		Log.d(getClass().getSimpleName(), "isUpdatesInstalled: True, go to CheckForUpdatesTask");
		CheckForUpdatesTask checkForUpdatesTask = new CheckForUpdatesTask(context, myUserProfile.token);
		checkForUpdatesTask.execute();
	}
	
	public void tryToInstallNewApk() {
		Log.d(getClass().getSimpleName(), "Try to install new apk");
		
		// The flag becomes true before the file checks, so it stays true even when nothing is
		// launched.
		myPreferencesManager.setUpdatesInstalled(true);
		String fileName = myPreferencesManager.getUpdatesFile();

		// A null stored name returns without launching anything.
		if (getUpdatesStoredFile() == null || fileName == null) {
			return;
		}

		File file = new File(getUpdatesStoredFile(), fileName);
		if (!file.exists()) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// An active network that reports itself unavailable counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}
	
	public static File getUpdatesStoredFile() {
		// The directory is created on demand; the result of mkdirs is ignored, so the returned
		// File may not exist.
		File file = new File(Environment.getExternalStorageDirectory(), StaticDef.STORE_PATH_FOR_APK);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static String getUpdatesStoredPath() {
		// Joins the root path and STORE_PATH_FOR_APK as plain strings, with no separator added
		// between them.
		return Environment.getExternalStorageDirectory().getPath() + StaticDef.STORE_PATH_FOR_APK;
	}

	public static String getUpdatesName(String url) {
		// With no '/', lastIndexOf gives -1 and the whole string is kept; "a/b/app-2.apk" yields
		// "app-2.apk".
		int indexStartImageName = url.lastIndexOf('/');
		String name = url.substring(indexStartImageName + 1, url.length());

		// A segment containing "apk" anywhere is kept as is; an empty segment from a trailing
		// slash falls back to the default name.
		if (name == null || !name.contains("apk")) {
			name = StaticDef.DEFAULT_APK_NAME; // default name for file
		}

		return name;
	}

}
