/*
 * Asks the update server, off the main thread, whether a newer build exists, and if so starts the
 * download service. doInBackground checks connectivity and posts the token with a fixed app type.
 * It parses the JSON reply into UpdatesInfo and keeps it only when its version code is above the
 * installed one. Every failure along the way returns null. onPostExecute runs on the main thread
 * and passes a non-null result to DownloadUpdatesService as a parcelable extra.
 */
package com.sellanor.pengpenggou.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.HttpRetriever;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckForUpdatesTask extends AsyncTask<Integer, Integer, UpdatesInfo> {
	@SuppressWarnings("unused")
	private static String SUCCEED = "succeed", FAIL = "fail";

	/**
	 * Used for the connectivity check, the installed version lookup and starting the service.
	 */
	private Context context;
	private String token;

	public CheckForUpdatesTask(Context context, String token) {
		this.context = context;		
		this.token = token;
	}

	@Override
	protected UpdatesInfo doInBackground(Integer... params) {
		UpdatesInfo updatesInfo = null;

		// Returning null here, as at each failure below, makes onPostExecute do nothing.
		if (!UpdateManager.isNetworkAvailable(context)) {
			Log.w(getClass().getSimpleName(), "No network, coudn't sending request to the server");
			return null;
		} else {
			Log.d(getClass().getSimpleName(), "Sending request to the server");
		}

		String serverResponse = retrieveUpdates(StaticDef.CHECK_UPDATES_URL, token);

		if (serverResponse == null) {
			Log.w(getClass().getSimpleName(), "serverResponse is null");
			return null;
		} else {
			Log.d(getClass().getSimpleName(), "Receiving data from the server: " + serverResponse);
		}

		// A malformed body ends the check with null rather than throwing out of the background
		// thread.
		try {
			JSONObject updateJson = new JSONObject(serverResponse);
			updatesInfo = new UpdatesInfo(updateJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		if (updatesInfo != null && checkVersion(updatesInfo)) {
			return updatesInfo;
		} else {
			Log.e(getClass().getSimpleName(), "Error in parsing updatesInfo or not new version available");
			return null;
		}
	}

	@Override
	protected void onPostExecute(UpdatesInfo updatesInfo) {
		if (updatesInfo != null) {
			Intent intent = new Intent(context, DownloadUpdatesService.class);
			intent.putExtra(StaticDef.UPDATES_INFO, updatesInfo);
			
			Log.d(getClass().getSimpleName(), "Launching service DOWNLOAD_UPDATES_ACTION");
			context.startService(intent);
		}
	}

	private String retrieveUpdates(String url, String token) {
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		postParameters.add(new BasicNameValuePair(StaticDef.TOKEN, token));
		// Both values go as form fields in a POST; the app type is a constant, not read from the
		// build.
		postParameters.add(new BasicNameValuePair(StaticDef.APP_TYPE, "10"));

		HttpRetriever httpRetriever = new HttpRetriever();
		// A null from the retriever is treated by doInBackground as a failed request.
		return httpRetriever.retrievePost(url, postParameters);
	}

	private boolean checkVersion(UpdatesInfo updateInfo) {
		int updatesVersionCode = updateInfo.getVersionCode();
		int currentVersionCode = CurrentAppVersion.getVersionCode(context);

		Log.d(getClass().getSimpleName(), "updatesVersionCode: " + updatesVersionCode + ", currentVersionCode: "
				+ currentVersionCode);

		// The comparison is strictly greater: a server code of 12 against an installed 12 counts
		// as no update.
		return updatesVersionCode > currentVersionCode;
	}
}
