/*
 * Uploads one picture while a progress dialog stays on screen. The constructor reads the token and
 * Pic from an intent, and onPreExecute opens a horizontal dialog on the UI thread. doInBackground
 * then posts the multipart body and publishes the listener's byte counts as percentages. When the
 * post returns, the dialog is dismissed, a non-null JSON reply is rebuilt into a Pic and stored,
 * and a toast reports success or failure.
 */
package com.sellanor.pengpenggou.uploadpicture;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.CustomMultipartEntity;
import com.sellanor.pengpenggou.http.HttpRetriever;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Pic;

import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UploadPictureTask extends
		AsyncTask<HttpResponse, Integer, JSONObject> {
	private String token;
	private Pic pic;
	private byte[] picBytes;
	private String picComment;
	private String categoryId;
	/**
	 * Body length in bytes, set before the post so the progress listener has a divisor.
	 */
	private long totalSize;
	private ProgressDialog progressDialog;
	private Context context;
	private Intent intent;

	private static Charset charsetUtf8 = Charset.forName("UTF-8");

	public UploadPictureTask(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		// Extras are read at construction, so the intent must already hold TOKEN and PIC_DATA.
		setPicData();
	}

	private void setPicData() {
		token = intent.getStringExtra(StaticDef.TOKEN);
		pic = intent.getParcelableExtra(StaticDef.PIC_DATA);
		picBytes = pic.getPicBytes();
		picComment = pic.getPicComment();
		categoryId = String.valueOf(pic.getPicCategoryId());
	}

	private void savePicData(Pic pic) {
		DBProvider.getInstance(context).insertOrUpdatePic(pic);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(context.getResources().getString(
				R.string.upload_now_alert_title));
		progressDialog.setMessage(context.getResources().getString(
				R.string.upload_now_message));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(HttpResponse... response) {
		JSONObject result = null;
		try {
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					null, null, charsetUtf8,
					new CustomMultipartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							// Float division avoids truncating to zero, so 2500 of 10000 bytes
							// gives 0.25, times 100, published as 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			multipartContent.addPart(StaticDef.TOKEN, new StringBody(token,
					charsetUtf8));
			multipartContent.addPart(StaticDef.PIC_COMMENT, new StringBody(
					picComment, charsetUtf8));
			multipartContent.addPart(StaticDef.PIC_CATEGORY_ID, new StringBody(categoryId,
					charsetUtf8));
			multipartContent.addPart(StaticDef.PIC_BYTES, new ByteArrayBody(
					picBytes, "uploaded_file"));
			// This is taken only after all parts are added and before the post starts, because the
			// transfer callbacks read it while the body is written.
			totalSize = multipartContent.getContentLength();

			result = new HttpRetriever().retrieveCustomMultipartPost(StaticDef.URL_SERVER
					+ StaticDef.REQUEST_UPLOAD_PICTURE, multipartContent);
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Error:" + e.toString());
			e.printStackTrace();
		}
		// Stays null if an exception was thrown, and onPostExecute then reports failure.
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread and moves the bar to the latest published percentage.
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		progressDialog.dismiss();
		if (result != null) {
			pic = new Pic(result);
			savePicData(pic);
			Toast.makeText(context, context.getResources().getString(R.string.upload_succeed), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.upload_fail), Toast.LENGTH_SHORT).show();
		}
	}
}
