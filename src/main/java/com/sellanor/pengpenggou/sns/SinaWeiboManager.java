package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/** SKELETON: to be written (issue 9). */
public class SinaWeiboManager {
	public SinaWeiboManager(Activity activity, Handler handler) {}
	public static String[] getAccessTokenData(Context context) {return null;}
	public boolean isAuthorized() {return false;}
	public void goOAuth() {}
}
