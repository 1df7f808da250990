package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.Intent;

/** SKELETON: to be written (issue 9). */
public class TencentManager {
	public TencentManager(Activity activity) {}
	public String[] getAccessTokenData() {return null;}
	public boolean isAuthorized() {return false;}
	public void goOAuth() {}
	public void onOAuthReturned(Intent data) {}
}
