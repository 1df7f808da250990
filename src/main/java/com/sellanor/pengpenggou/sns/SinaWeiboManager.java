package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import snsnet.SnsApproval;
import snsnet.SnsNetwork;

/**
 * Sina Weibo sign-in. The access token and uid granted on approval are kept in preferences, so a
 * later manager finds the user authorized until logOut forgets them.
 */
public class SinaWeiboManager {

	private static final String PREFERENCES = "sina_weibo_oauth";
	private static final String UID = "uid";

	private Activity activity;
	/** Gets an empty message once OAuth has stored a token. */
	private Handler handler;

	public SinaWeiboManager(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * Index 0 holds the access token and index 1 the uid; null when no token is stored.
	 */
	public static String[] getAccessTokenData(Context context) {
		return SnsTokens.read(context, PREFERENCES, UID);
	}

	public boolean isAuthorized() {
		return getAccessTokenData(activity) != null;
	}

	/**
	 * Opens Weibo's approval. On approval the token is stored and the handler notified; a denial
	 * changes nothing.
	 */
	public void goOAuth() {
		SnsApproval.show(activity, SnsNetwork.SINA, new SnsApproval.Listener() {
			public void onApproved(String token, String uid) {
				SnsTokens.save(activity, PREFERENCES, UID, token, uid);
				handler.sendEmptyMessage(0);
			}

			public void onDenied() {
			}
		});
	}

	/**
	 * Posts the text and picture with the stored token; false if Weibo refuses. It blocks, so
	 * call it off the main thread.
	 */
	public boolean share(String text, byte[] picture) {
		String[] data = getAccessTokenData(activity);
		return data != null && SnsNetwork.share(SnsNetwork.SINA, data[0], text, picture);
	}

	public static void logOut(Context context) {
		SnsTokens.clear(context, PREFERENCES);
	}
}
