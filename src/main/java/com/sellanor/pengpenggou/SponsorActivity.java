/*
 * Lets the user submit a sponsor name to the server or skip straight to PlayActivity. setSponsor
 * rejects empty input and otherwise starts a DataAsyncTask. That task shows a spinner, calls
 * Seeker.setMySponsor in the background, and on success opens PlayActivity flagged as started
 * after registration and finishes this screen. A connection error or a rejected name shows a toast
 * and leaves the user here to retry.
 */
package com.sellanor.pengpenggou;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.http.Seeker;

public class SponsorActivity extends BaseBaseActivity {

	private EditText sponsorName;
	private DataAsyncTask dataAsyncTask;
	private ProgressDialog progressDialog;

	private void trySendDataAsyncTask(String sponsorNameString) {
		// Only one request runs at a time. A new task starts only when none exists or the previous
		// one has FINISHED, so clicks made while a request runs are dropped.
		if (this.dataAsyncTask == null
				|| this.dataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			this.dataAsyncTask = new DataAsyncTask(sponsorNameString);
			this.dataAsyncTask.execute();
		}
	}

	private void startWaitingAnimation() {
		// The dialog is built once and reused for later requests.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setCancelable(true);
			this.progressDialog.setMessage(this.myResourcesManager
					.getString(R.string.sponsor_waiting_message));
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		this.progressDialog.show();
	}

	private void stopWaitingAnimation() {
		// Called only from onPostExecute, which follows onPreExecute, so the dialog has already
		// been created.
		this.progressDialog.dismiss();
	}

	private void goToPlayActivity() {
		Intent i = new Intent(SponsorActivity.this, PlayActivity.class);
		i.putExtra(PlayActivity.START_AFTER_REGISTRATION, true);
		startActivity(i);
		// Finishing removes this screen, so going back from PlayActivity does not return here.
		finish();
	}

	private void setSponsor() {
		String sponsorNameString = sponsorName.getText().toString();
		if (sponsorNameString == null || "".equals(sponsorNameString)) {
			Toast.makeText(
					this,
					this.myResourcesManager
							.getString(R.string.sponsor_no_name_provided),
					Toast.LENGTH_SHORT).show();
		} else {
			trySendDataAsyncTask(sponsorNameString);
		}
	}

	/**
	 * Handles the set-sponsor and go buttons; any other id only logs a warning.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sponsor_button_set_sponsor :
				setSponsor();
				break;
			case R.id.sponsor_button_go :
				goToPlayActivity();
				break;
			default :
				Log.w(this.getClass().getSimpleName(), "onClick not captured");
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sponsor);
		sponsorName = (EditText) findViewById(R.id.sponsor_name);
	}

	class DataAsyncTask extends AsyncTask<Void, Void, String> {
		private String mSponsorNameId;

		public DataAsyncTask(String sponsorNameId) {
			mSponsorNameId = sponsorNameId;
		}

		@Override
		protected void onPreExecute() {
			startWaitingAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			Seeker seeker = new Seeker(myUserProfile);
			return seeker.setMySponsor(this.mSponsorNameId);
		}

		@Override
		protected void onPostExecute(String result) {
			stopWaitingAnimation();
			// ERROR_WITH_CONNECTION means no answer from the server. Any string other than success means the name
			// was rejected.
			if (Seeker.ERROR_WITH_CONNECTION.equals(result)) {
				Toast.makeText(
						SponsorActivity.this,
						myResourcesManager
								.getString(R.string.sponsor_error_connection),
						Toast.LENGTH_SHORT).show();
			} else if (Seeker.SUCCESS.equals(result)) {
				Toast.makeText(
						SponsorActivity.this,
						myResourcesManager
								.getString(R.string.sponsor_success),
						Toast.LENGTH_SHORT).show();
				goToPlayActivity();
			} else {
				Toast.makeText(
						SponsorActivity.this,
						myResourcesManager
								.getString(R.string.sponsor_error_name),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
