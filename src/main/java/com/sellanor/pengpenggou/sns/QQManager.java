package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.os.Handler;

/** SKELETON: to be written (issue 9). */
public class QQManager {
	public QQManager(Activity activity, Handler handler) {}
	public String[] getAccessTokenData() {return null;}
	public boolean isAuthorized() {return false;}
	public void goOAuth() {}
	public void unregisterIntentReceivers() {}
}
