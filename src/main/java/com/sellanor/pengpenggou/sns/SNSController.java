package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.MyUserProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a screen's work with Sina Weibo, Tencent Weibo and Renren: OAuth, sharing a comment with a
 * picture, importing friends through our server, and forgetting every token on log out.
 * <p>Built with an OAuthV2Handler, it reports each authorization to it. Built with an
 * AddSNSFriendsHandler, an import asked for a network without a token authorizes first and then
 * goes on with the import.
 * <p>Tencent authorizes in its own screen, whose result reaches the activity's onActivityResult
 * (request code 2, result code 2); the activity passes that data back in with goOAuthForTencent or
 * addTencentFriends, and null data starts the flow.
 */
public class SNSController {

	private Activity activity;
	private MyUserProfile myUserProfile;
	private OAuthV2Handler oAuthV2Handler;
	private AddSNSFriendsHandler addSNSFriendsHandler;
	private ShareCommentsHandler shareCommentsHandler;

	private SinaWeiboManager sinaWeiboManager;
	private TencentManager tencentManager;
	private RenRenManager renRenManager;

	public SNSController(Activity activity, MyUserProfile myUserProfile, AddSNSFriendsHandler handler) {
		this(activity, myUserProfile);
		this.addSNSFriendsHandler = handler;
	}

	public SNSController(Activity activity, MyUserProfile myUserProfile, OAuthV2Handler handler) {
		this(activity, myUserProfile);
		this.oAuthV2Handler = handler;
	}

	private SNSController(Activity activity, MyUserProfile myUserProfile) {
		this.activity = activity;
		this.myUserProfile = myUserProfile;
		sinaWeiboManager = new SinaWeiboManager(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onAuthorized(StaticDef.REGISTRATION_SINA_WEIBO);
			}
		});
		tencentManager = new TencentManager(activity);
		renRenManager = new RenRenManager(activity, new RenrenAuthListener() {
			public void onComplete(Bundle values) {
				onAuthorized(StaticDef.REGISTRATION_RENREN);
			}

			public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
			}

			public void onCancelLogin() {
			}

			public void onCancelAuth(Bundle values) {
			}
		});
	}

	public void setShareCommentsHandler(ShareCommentsHandler handler) {
		this.shareCommentsHandler = handler;
	}

	/**
	 * True when a token is stored for the registration type; false for any other type.
	 */
	public boolean isAuthorized(String type) {
		if (StaticDef.REGISTRATION_SINA_WEIBO.equals(type)) {
			return sinaWeiboManager.isAuthorized();
		} else if (StaticDef.REGISTRATION_TENCENT_WEIBO.equals(type)) {
			return tencentManager.isAuthorized();
		} else if (StaticDef.REGISTRATION_RENREN.equals(type)) {
			return renRenManager.isAuthorized();
		}
		return false;
	}

	public void goOAuthForSina() {
		oAuthV2Handler.start();
		sinaWeiboManager.goOAuth();
	}

	/**
	 * Null data opens Tencent's screen; the data it returned stores the token.
	 */
	public void goOAuthForTencent(Intent data) {
		if (data == null) {
			oAuthV2Handler.start();
			tencentManager.goOAuth();
		} else {
			tencentManager.onOAuthReturned(data);
			onAuthorized(StaticDef.REGISTRATION_TENCENT_WEIBO);
		}
	}

	public void goOAuthForRenren() {
		oAuthV2Handler.start();
		renRenManager.goOAuth();
	}

	public void shareCommentsToSina(String file, String text) {
		new ShareTask(StaticDef.REGISTRATION_SINA_WEIBO, new File(file), text).execute();
	}

	public void shareCommentsToTencent(String file, String text) {
		new ShareTask(StaticDef.REGISTRATION_TENCENT_WEIBO, new File(file), text).execute();
	}

	public void shareCommentsToRenren(File file, String text) {
		new ShareTask(StaticDef.REGISTRATION_RENREN, file, text).execute();
	}

	public void addSinaFriends() {
		if (sinaWeiboManager.isAuthorized()) {
			new AddFriendsTask(StaticDef.REGISTRATION_SINA_WEIBO).execute();
		} else {
			sinaWeiboManager.goOAuth();
		}
	}

	/**
	 * Null data imports with the stored token, or opens Tencent's screen when there is none; the
	 * data it returned stores the token and then imports.
	 */
	public void addTencentFriends(Intent data) {
		if (data != null) {
			tencentManager.onOAuthReturned(data);
			new AddFriendsTask(StaticDef.REGISTRATION_TENCENT_WEIBO).execute();
		} else if (tencentManager.isAuthorized()) {
			new AddFriendsTask(StaticDef.REGISTRATION_TENCENT_WEIBO).execute();
		} else {
			tencentManager.goOAuth();
		}
	}

	public void addRenrenFriends() {
		if (renRenManager.isAuthorized()) {
			new AddFriendsTask(StaticDef.REGISTRATION_RENREN).execute();
		} else {
			renRenManager.goOAuth();
		}
	}

	/**
	 * Forgets the tokens of all four networks, QQ included.
	 */
	public void logOut() {
		SinaWeiboManager.logOut(activity);
		TencentManager.logOut(activity);
		RenRenManager.logOut(activity);
		QQManager.logOut(activity);
	}

	/**
	 * A token has been stored: reported to the OAuth handler, or the pending import goes on.
	 */
	private void onAuthorized(String type) {
		if (oAuthV2Handler != null) {
			oAuthV2Handler.end();
			oAuthV2Handler.handleResult(type);
		}
		if (addSNSFriendsHandler != null) {
			new AddFriendsTask(type).execute();
		}
	}

	/**
	 * The picture's bytes, or null when it cannot be read (the text is then shared alone).
	 */
	private static byte[] readFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(SNSController.class.getSimpleName(), "cannot read " + file + ": " + e);
			return null;
		}
	}

	class ShareTask extends AsyncTask<Void, Void, Boolean> {
		private String type;
		private File file;
		private String text;

		public ShareTask(String type, File file, String text) {
			this.type = type;
			this.file = file;
			this.text = text;
		}

		@Override
		protected void onPreExecute() {
			shareCommentsHandler.start();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			byte[] picture = readFile(file);
			if (StaticDef.REGISTRATION_SINA_WEIBO.equals(type)) {
				return sinaWeiboManager.share(text, picture);
			} else if (StaticDef.REGISTRATION_TENCENT_WEIBO.equals(type)) {
				return tencentManager.share(text, picture);
			}
			return renRenManager.share(text, picture);
		}

		@Override
		protected void onPostExecute(Boolean shared) {
			shareCommentsHandler.handleResult(type, shared ? 0 : 1);
			shareCommentsHandler.end();
		}
	}

	/**
	 * Posts the network's token to our server, which follows the user's friends from that network
	 * who play too and answers how many it added.
	 */
	class AddFriendsTask extends AsyncTask<Void, Void, Integer> {
		private String type;

		public AddFriendsTask(String type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			addSNSFriendsHandler.start();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Seeker seeker = new Seeker(myUserProfile);
			if (StaticDef.REGISTRATION_SINA_WEIBO.equals(type)) {
				String[] data = SinaWeiboManager.getAccessTokenData(activity);
				return seeker.addFolloweesFromSns(data[0], type, data[1], null);
			} else if (StaticDef.REGISTRATION_TENCENT_WEIBO.equals(type)) {
				String[] data = tencentManager.getAccessTokenData();
				return seeker.addFolloweesFromSns(data[0], type, null, data[1]);
			}
			// Renren sends only the token, as at registration.
			return seeker.addFolloweesFromSns(renRenManager.getAccessTokenData()[0], type, null, null);
		}

		@Override
		protected void onPostExecute(Integer result) {
			addSNSFriendsHandler.stop();
			addSNSFriendsHandler.handleResult(type, result);
		}
	}
}
