/*
 * Shows the failure screen for a picture upload, keeping the Pic from its launching intent so the
 * user can retry or dismiss. A retry hands that same Pic and the current user's token to the
 * upload service inside this app's package, then closes the screen.
 */
package com.sellanor.pengpenggou.uploadpicture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.Pic;

public class UploadPictureFailActivity extends BaseBaseActivity implements
		View.OnClickListener {

	private Button retryButton;
	private Button cancelButton;
	private Pic pic;
	private Intent intent;

	@Override
	public void onClick(View v) {
		if (v.equals(retryButton)) {
			Intent picIntent = new Intent();
			// The package is set so the action intent resolves only within this app. The token
			// comes from the inherited user profile, not from the launching intent.
			picIntent.setAction(StaticDef.UPLOAD_PICTURE_ACTION);
			picIntent.setPackage(getPackageName());
			picIntent.putExtra(StaticDef.TOKEN, myUserProfile.token);
			picIntent.putExtra(StaticDef.PIC_DATA, pic);
			startService(picIntent);
			finish();
		} else if (v.equals(cancelButton)) {
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture_fail);

		intent = getIntent();
		// Read once here, and every retry click sends this same Pic.
		pic = intent.getParcelableExtra(StaticDef.PIC_DATA);

		retryButton = (Button) findViewById(R.id.fail_retry_button);
		retryButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.fail_cancel_button);
		cancelButton.setOnClickListener(this);
	}
}
