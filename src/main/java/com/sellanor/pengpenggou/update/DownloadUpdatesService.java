/*
 * Downloads the APK named in an UpdatesInfo into the updates directory and, on success, records
 * its file name where the install code reads it. Each start request carries the UpdatesInfo as a
 * parcelable extra. onStart launches a DownloadTask only when none exists or the previous one has
 * finished. The task streams the HTTP body to disk in the background and returns the file name or
 * null. Its onPostExecute then writes preferences on the main thread. onDestroy cancels an
 * unfinished task, and onBind returns null, so the service cannot be bound.
 */
package com.sellanor.pengpenggou.update;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.sellanor.pengpenggou.config.MyPreferencesManager;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.CustomHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadUpdatesService extends Service {

	private MyPreferencesManager myPreferencesManager;
	private UpdatesInfo updatesInfo;

	/**
	 * The single download in flight; its status decides whether a new start request begins
	 * another.
	 */
	private DownloadTask downloadTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(getClass().getSimpleName(), "onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(getClass().getSimpleName(), "onStartCommand");
		// Created before the intent check, so it is set by the time any task started here reaches
		// onPostExecute.
		myPreferencesManager = new MyPreferencesManager(this);

		// Without an intent there is no UpdatesInfo to download, so the request is ignored.
		if (intent == null) {
			Log.e(getClass().getSimpleName(), "Intent is null");
			return;
		}

		updatesInfo = intent.getParcelableExtra(StaticDef.UPDATES_INFO);

		// A task still PENDING or RUNNING blocks a new one, so a second request during a download
		// is dropped even if its UpdatesInfo differs.
		if (updatesInfo != null && (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED)) {
			downloadTask = new DownloadTask(updatesInfo);
			downloadTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloadTask != null && (downloadTask.getStatus() != AsyncTask.Status.FINISHED)) {
			// Passing true allows the background thread to be interrupted; a cancelled AsyncTask
			// calls onCancelled instead of onPostExecute, so no preferences are written.
			downloadTask.cancel(true);
		}

	}

	class DownloadTask extends AsyncTask<Void, Void, String> {
		private UpdatesInfo updatesInfo;

		public DownloadTask(UpdatesInfo updatesInfo) {
			this.updatesInfo = updatesInfo;
		}

		@Override
		protected String doInBackground(Void... params) {
			String updatesUrl = updatesInfo.getDownloadUrl();
			// The local file name is the last path segment of the URL, or the default name when
			// that segment lacks "apk".
			String updatesName = UpdateManager.getUpdatesName(updatesUrl);

			HttpClient httpClient = CustomHttpClient.getHttpClient();
			HttpGet httpGet;
			// HttpGet throws IllegalArgumentException for a malformed URL, which ends the download
			// with null before any request is sent.
			try {
				httpGet = new HttpGet(updatesUrl);
			} catch (IllegalArgumentException e) {
				Log.e(getClass().getSimpleName(), "ClientProtocolException error");
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e(getClass().getSimpleName(), "IllegalStateException error");
				e.printStackTrace();
				return null;
			}

			try {
				HttpResponse response = httpClient.execute(httpGet);
				int status = response.getStatusLine().getStatusCode();
				// Any status other than 200, such as 404 or 206, returns null before a file is
				// created.
				if (status != 200) {
					Log.w(getClass().getSimpleName(), "Error " + status + " for URL");
					return null;
				}

				InputStream input = response.getEntity().getContent();
				if (input == null) {
					Log.e(getClass().getSimpleName(), "response content is null");
					return null;
				}

				// FileOutputStream truncates an existing file, so an earlier download with the
				// same name is overwritten.
				File apkFile = new File(UpdateManager.getUpdatesStoredFile(), updatesName);
				FileOutputStream output = new FileOutputStream(apkFile);

				byte data[] = new byte[8192];
				int count;
				// Copies in 8192-byte chunks until read reports end of stream with -1.
				while ((count = input.read(data)) > 0) {
					output.write(data, 0, count);
				}

				input.close();
				output.close();
			} catch (ClientProtocolException e) {
				Log.e(getClass().getSimpleName(), "ClientProtocolException error");
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "IOException error");
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e(getClass().getSimpleName(), "IllegalStateException error");
				e.printStackTrace();
				return null;
			}
			
			return updatesName;
		}

		@Override
		protected void onPostExecute(String updatesName) {
			if (updatesName == null) {
				Log.w(getClass().getSimpleName(), "Fail in the process of downloadUpdates");
			} else {
				Log.d(getClass().getSimpleName(),
						"Success in the process of downloadUpdates, storing filename and UpdatesInstalled to false");
				// The flag is reset to false and the new name stored, so the install prompt and
				// tryToInstallNewApk can find this APK.
				myPreferencesManager.setUpdatesInstalled(false);
				myPreferencesManager.setUpdatesFile(updatesName);
			}
		}
	}
}
