/*
 * Activity base class that turns the back key into an exit confirmation dialog and can close
 * itself on an app-wide exit broadcast. Subclasses opt into the broadcast by calling
 * registerAppExitReceiver, and onDestroy unregisters only when that happened. It also creates a
 * ToolBarManager in onCreate and dismisses it in onDestroy, so onDestroy depends on onCreate
 * having run.
 */
package com.sellanor.pengpenggou.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sellanor.pengpenggou.R;

/**
 * Base activities extend this class. 
 * 
 */
public class BaseActivity extends BaseBaseActivity {

	/**
	 * Finishes this activity whenever a broadcast with StaticDef.APPLICATION_EXIT_ACTION arrives
	 * while the receiver is registered.
	 */
	private BroadcastReceiver applicationExitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseActivity.this.finish();
		}
	};
	
	protected int toolBarItemActivited;
	
	public ToolBarManager toolBarManager;

	
	/**
	 * Set only by registerAppExitReceiver. onDestroy checks it because unregistering a receiver
	 * that was never registered throws IllegalArgumentException.
	 */
	private boolean appExitReceiverRegistered;

	protected void registerAppExitReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(StaticDef.APPLICATION_EXIT_ACTION);
		registerReceiver(applicationExitReceiver, filter);
		appExitReceiverRegistered = true;
	}

	private void applicationExit() {
		Intent intent = new Intent();
		intent.setAction(StaticDef.APPLICATION_EXIT_ACTION);
		sendBroadcast(intent);
	}
	
	private DialogInterface.OnClickListener appExitConfirmClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			BaseActivity.this.finish();
		}
	};

	private DialogInterface.OnClickListener appExitCancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			// Acts on the latest dialog, which alertApplicationExit stores in
			// applicationExitAlertDialog.
			applicationExitAlertDialog.cancel();
		}
	};

	private Dialog applicationExitAlertDialog;

	/**
	 * Builds a new dialog on each call and keeps it in the field. Confirm finishes only this
	 * activity, and cancel closes the dialog.
	 */
	protected void alertApplicationExit() {
		applicationExitAlertDialog = new AlertDialog.Builder(this)
				.setTitle(
						myResourcesManager.getString(R.string.appExitAlertTitle))
				.setMessage(
						myResourcesManager
								.getString(R.string.appExitAlertMessage))
				.setPositiveButton(
						myResourcesManager
								.getString(R.string.appExitAlertConfirm),
						appExitConfirmClickListener)
				.setNegativeButton(
						myResourcesManager
								.getString(R.string.appExitAlertCancel),
						appExitCancelClickListener).create();
		applicationExitAlertDialog.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is consumed to show the dialog. Every other event, including
		// the key-up of back, goes to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				alertApplicationExit();
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toolBarManager = new ToolBarManager(BaseActivity.this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}	
	
	@Override
	protected void onDestroy () {
		if (appExitReceiverRegistered) {
			unregisterReceiver(applicationExitReceiver);
		}
		super.onDestroy();
		toolBarManager.dismissToolBar();
	}
}
