/*
 * List-screen base class that asks for confirmation when back is pressed and can finish itself on
 * an app-wide exit broadcast. Unlike BaseActivity it has no tool bar, and confirming the dialog
 * goes through applicationExit, which finishes only this activity. The broadcast receiver is
 * registered only when a subclass calls registerAppExitReceiver.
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
public class BaseListActivity extends BaseBaseListActivity {

	private BroadcastReceiver applicationExitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes this list screen when an exit broadcast arrives, but only after
			// registerAppExitReceiver has been called on it.
			BaseListActivity.this.finish();
		}
	};
	
	/**
	 * True once registerAppExitReceiver has run. onDestroy checks it because unregistering an
	 * unregistered receiver throws IllegalArgumentException.
	 */
	private boolean appExitReceiverRegistered;

	protected void registerAppExitReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(StaticDef.APPLICATION_EXIT_ACTION);
		registerReceiver(applicationExitReceiver, filter);
		appExitReceiverRegistered = true;
	}

	private void applicationExit() {
		finish();
	}
	
	private DialogInterface.OnClickListener appExitConfirmClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			applicationExit();
		}
	};

	private DialogInterface.OnClickListener appExitCancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			applicationExitAlertDialog.cancel();
		}
	};

	private Dialog applicationExitAlertDialog;

	/**
	 * Each call creates, shows and stores a fresh dialog, so the cancel listener acts on the most
	 * recent one.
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
		// Consumes only the key-down of back to open the dialog. Key-ups and other keys fall
		// through to the default dispatch.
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
	}
}
