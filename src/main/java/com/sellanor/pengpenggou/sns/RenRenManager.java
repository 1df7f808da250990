package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.renren.api.connect.android.view.RenrenAuthListener;

import snsnet.SnsApproval;
import snsnet.SnsNetwork;

/**
 * Renren sign-in. The listener hears the outcome of OAuth: onComplete once the token is stored,
 * onCancelAuth when the user denies. The token and uid are kept in preferences until logOut.
 */
public class RenRenManager {

	private static final String PREFERENCES = "renren_oauth";
	private static final String UID = "uid";

	private Activity activity;
	private RenrenAuthListener listener;

	public RenRenManager(Activity activity, RenrenAuthListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Index 0 holds the access token and index 1 the uid; null when no token is stored.
	 */
	public String[] getAccessTokenData() {
		return SnsTokens.read(activity, PREFERENCES, UID);
	}

	public boolean isAuthorized() {
		return getAccessTokenData() != null;
	}

	public void goOAuth() {
		SnsApproval.show(activity, SnsNetwork.RENREN, new SnsApproval.Listener() {
			public void onApproved(String token, String uid) {
				SnsTokens.save(activity, PREFERENCES, UID, token, uid);
				Bundle values = new Bundle();
				values.putString(SnsTokens.ACCESS_TOKEN, token);
				listener.onComplete(values);
			}

			public void onDenied() {
				listener.onCancelAuth(new Bundle());
			}
		});
	}

	/**
	 * Posts the text and picture with the stored token; false if Renren refuses. It blocks, so
	 * call it off the main thread.
	 */
	public boolean share(String text, byte[] picture) {
		String[] data = getAccessTokenData();
		return data != null && SnsNetwork.share(SnsNetwork.RENREN, data[0], text, picture);
	}

	public static void logOut(Context context) {
		SnsTokens.clear(context, PREFERENCES);
	}
}
