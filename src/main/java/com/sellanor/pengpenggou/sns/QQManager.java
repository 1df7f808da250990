package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
	private static final String OPENID = "openid";
	private static final String ACTION_AUTHORIZED = "com.sellanor.pengpenggou.sns.QQ_AUTHORIZED";

	private Activity activity;
	private Handler handler;
	private boolean receiverRegistered;

	private BroadcastReceiver authReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SnsTokens.save(activity, PREFERENCES, OPENID, intent.getStringExtra(SnsAuthorizeActivity.ACCESS_TOKEN),
					intent.getStringExtra(SnsAuthorizeActivity.UID));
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
		return SnsTokens.read(activity, PREFERENCES, OPENID);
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
		SnsTokens.clear(context, PREFERENCES);
	}
}
