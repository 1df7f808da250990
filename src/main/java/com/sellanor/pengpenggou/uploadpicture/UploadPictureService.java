/*
 * Uploads one picture in the background. Each intent is handled on the IntentService worker
 * thread, and its token and Pic are packed into a multipart POST to the server's upload endpoint.
 * The JSON reply decides which notification is posted, and tapping it opens the success or failure
 * screen with the Pic. A non-null reply is also rebuilt into a Pic and stored through DBProvider.
 * The fields hold per-request state, and each intent overwrites them.
 */
package com.sellanor.pengpenggou.uploadpicture;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.CustomMultipartEntity;
import com.sellanor.pengpenggou.http.HttpRetriever;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Pic;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UploadPictureService extends IntentService {

	/**
	 * One shared UTF-8 charset encodes every text part of the multipart body.
	 */
	private static Charset charsetUtf8 = Charset.forName("UTF-8");
	private String token;
	private Pic pic;
	private byte[] picBytes;
	private String picComment;
	private String categoryId;

	private NotificationManager notificationManager;
	private Notification notification;
	private Intent notificationIntent;
	private PendingIntent notificationPendingIntent;

	@Override
	protected void onHandleIntent(Intent intent) {
		token = intent.getStringExtra(StaticDef.TOKEN);
		pic = intent.getParcelableExtra(StaticDef.PIC_DATA);
		picBytes = pic.getPicBytes();
		picComment = pic.getPicComment();
		// The category id is sent as its decimal text, so 12 becomes "12".
		categoryId = String.valueOf(pic.getPicCategoryId());
		JSONObject result = null;
		try {
			// The progress listener is left empty, so transfer progress is not reported on this
			// path.
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {

						}
					});
			multipartContent.addPart(StaticDef.TOKEN, new StringBody(token, charsetUtf8));
			multipartContent.addPart(StaticDef.PIC_COMMENT, new StringBody(
					picComment, charsetUtf8));
			multipartContent.addPart(StaticDef.PIC_CATEGORY_ID, new StringBody(
					categoryId, charsetUtf8));
			multipartContent.addPart(StaticDef.PIC_BYTES, new ByteArrayBody(
					picBytes, "uploaded_file"));

			result = new HttpRetriever().retrieveCustomMultipartPost(StaticDef.URL_SERVER
					+ StaticDef.REQUEST_UPLOAD_PICTURE, multipartContent);

			// The notification is posted before pic is replaced, so its intent carries the Pic as
			// received, not the one rebuilt from the reply.
			launchNotification(result);

			if (result != null) {
				pic = new Pic(result);
				savePicData(pic);
			}
		} catch (Exception e) {
			// An exception from building or posting is only logged. If it happens before
			// launchNotification, no notification appears for that request.
			Log.w(getClass().getSimpleName(), "Error:" + e.toString());
			e.printStackTrace();
		}
	}

	public UploadPictureService() {
		super("UploadPictureService");
	}

	/**
	 * A null result selects the failure screen and any other result selects the success screen.
	 * Posting under id 0 replaces the previous upload notification. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and overwrites its Pic
	 * extra with the latest one.
	 */
	private void launchNotification(JSONObject result) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.defaults = Notification.DEFAULT_SOUND;

		if (result != null) {
			notificationIntent = new Intent(this,
					UploadPictureSucceedActivity.class);
			notificationIntent.putExtra(StaticDef.PIC_DATA, pic);
			notificationPendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.tickerText = getResources().getString(
					R.string.upload_succeed);
			notification.setLatestEventInfo(this, getResources().getString(
					R.string.upload_succeed), getResources().getString(
					R.string.upload_succeed), notificationPendingIntent);
		} else {
			notificationIntent = new Intent(this, UploadPictureFailActivity.class);
			notificationIntent.putExtra(StaticDef.PIC_DATA, pic);
			notificationPendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.tickerText = getResources().getString(
					R.string.upload_fail);
			notification.setLatestEventInfo(this, getResources().getString(
					R.string.upload_fail), getResources().getString(
					R.string.upload_fail), notificationPendingIntent);
		}
		notificationManager.notify(0, notification);
	}

	private void savePicData(Pic pic) {
		// Stores the Pic rebuilt from the server reply through the shared DBProvider instance.
		DBProvider.getInstance(this).insertOrUpdatePic(pic);
	}

}
