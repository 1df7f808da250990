package com.sellanor.pengpenggou.sns;

import android.app.Activity;

import com.renren.api.connect.android.view.RenrenAuthListener;

/** SKELETON: to be written (issue 9). */
public class RenRenManager {
	public RenRenManager(Activity activity, RenrenAuthListener listener) {}
	public String[] getAccessTokenData() {return null;}
	public boolean isAuthorized() {return false;}
	public void goOAuth() {}
}
