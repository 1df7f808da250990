package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import snsnet.SnsAuthorizeActivity;
import snsnet.SnsNetwork;

/**
 * QQ (QZone) sign-in. OAuth runs in QQ's own screen, which broadcasts the token data back; the
 * receiver registered for it stores the token and openid and notifies the handler. The activity
 * must release the receiver with unregisterIntentReceivers.
 */
public class QQManager {

	private static final String PREFERENCES = "qq_oauth";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String OPENID = "openid";
	private static final String ACTION_AUTHORIZED = "com.sellanor.pengpenggou.sns.QQ_AUTHORIZED";

	private Activity activity;
	private Handler handler;
	private boolean receiverRegistered;

	private BroadcastReceiver authReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(ACCESS_TOKEN, intent.getStringExtra(SnsAuthorizeActivity.ACCESS_TOKEN))
					.putString(OPENID, intent.getStringExtra(SnsAuthorizeActivity.UID)).commit();
			handler.sendEmptyMessage(0);
		}
	};

	public QQManager(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * Index 0 holds the access token and index 1 the openid; null when no token is stored.
	 */
	public String[] getAccessTokenData() {
		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString(ACCESS_TOKEN, null);
		if (token == null) {
			return null;
		}
		return new String[] {token, preferences.getString(OPENID, null)};
	}

	public boolean isAuthorized() {
		return getAccessTokenData() != null;
	}

	public void goOAuth() {
		if (!receiverRegistered) {
			activity.registerReceiver(authReceiver, new IntentFilter(ACTION_AUTHORIZED), Context.RECEIVER_NOT_EXPORTED);
			receiverRegistered = true;
		}
		Intent intent = new Intent(activity, SnsAuthorizeActivity.class);
		intent.putExtra(SnsAuthorizeActivity.NETWORK, SnsNetwork.QQ);
		intent.putExtra(SnsAuthorizeActivity.REPLY_ACTION, ACTION_AUTHORIZED);
		activity.startActivity(intent);
	}

	public void unregisterIntentReceivers() {
		if (receiverRegistered) {
			activity.unregisterReceiver(authReceiver);
			receiverRegistered = false;
		}
	}

	public static void logOut(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
