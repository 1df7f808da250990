package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import snsnet.SnsAuthorizeActivity;
import snsnet.SnsNetwork;

/**
 * Tencent Weibo sign-in. OAuth runs in Tencent's own screen, started for result with request code
 * 2; it finishes with result code 2 and the token data, which the activity hands to
 * onOAuthReturned. The token and openid are kept in preferences until logOut.
 */
public class TencentManager {

	private static final String PREFERENCES = "tencent_weibo_oauth";
	private static final String OPENID = "openid";
	public static final int REQUEST_OAUTH = 2;

	private Activity activity;

	public TencentManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Index 0 holds the access token and index 1 the openid; null when no token is stored.
	 */
	public String[] getAccessTokenData() {
		return SnsTokens.read(activity, PREFERENCES, OPENID);
	}

	public boolean isAuthorized() {
		return getAccessTokenData() != null;
	}

	public void goOAuth() {
		Intent intent = new Intent(activity, SnsAuthorizeActivity.class);
		intent.putExtra(SnsAuthorizeActivity.NETWORK, SnsNetwork.TENCENT);
		activity.startActivityForResult(intent, REQUEST_OAUTH);
	}

	/**
	 * Stores the token and openid carried by the OAuth screen's result.
	 */
	public void onOAuthReturned(Intent data) {
		SnsTokens.save(activity, PREFERENCES, OPENID, data.getStringExtra(SnsAuthorizeActivity.ACCESS_TOKEN),
				data.getStringExtra(SnsAuthorizeActivity.UID));
	}

	/**
	 * Posts the text and picture with the stored token; false if Tencent refuses. It blocks, so
	 * call it off the main thread.
	 */
	public boolean share(String text, byte[] picture) {
		String[] data = getAccessTokenData();
		return data != null && SnsNetwork.share(SnsNetwork.TENCENT, data[0], text, picture);
	}

	public static void logOut(Context context) {
		SnsTokens.clear(context, PREFERENCES);
	}
}
