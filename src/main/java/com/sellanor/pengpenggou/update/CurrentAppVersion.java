package com.sellanor.pengpenggou.update;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

/**
 * The version of the installed app, as its manifest declares it.
 */
public class CurrentAppVersion {

	/**
	 * Returns -1 when the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Log.e(CurrentAppVersion.class.getSimpleName(), "package not found", e);
			return -1;
		}
	}
}
