package com.sellanor.pengpenggou;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.sns.QQManager;
import com.sellanor.pengpenggou.sns.RenRenManager;
import com.sellanor.pengpenggou.sns.SinaWeiboManager;
import com.sellanor.pengpenggou.sns.TencentManager;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Entry screen for login with Sina Weibo, Tencent Weibo, Renren or QZone, or with the debug type.
 * Every path ends in launchGetUserDataTask, which posts to the server and then opens
 * SponsorActivity or PlayActivity.
 */
public class InitiateActivity extends BaseBaseActivity {

	public static String DISPLAY_TUTORIAL = "display_tutorial";
	
	// Third party handler
	private RenRenManager renrenHandler;
	private SinaWeiboManager sinaHandler;
	private QQManager qqHandler;
	private TencentManager tencentHandler;
	
	private GetUserDataAsyncTask getUserDataAsyncTask;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.register);
	}
	
	/**
	 * Get third party authentication data. 
	 * <p>It sends token data such as Oauth token to server, server registers user by the data and 
	 * return a profile stored in MyUserProfile. 
	 * @param view the clicked third party login button. 
	 */
	public void onLoginWithThirdParty(View view) {
		switch (view.getId()) {
		case R.id.imageButtonSina:
			
			// Obtain a Weibo auth handler which is notified when OAuth returns
			sinaHandler = new SinaWeiboManager(this, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// The flag is saved before the server call, so it stays true even if the
					// request below fails.
					setSnsRegistered();
					
					// Index 0 holds the access token and index 1 the Weibo uid.
					String[] data = SinaWeiboManager.getAccessTokenData(InitiateActivity.this);
					String token = data[0];
					String uid = data[1];
					
					// Compose parameters to server
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_SINA_WEIBO));
					postParameters.add(new BasicNameValuePair("access_token", token));
					// Also submit user id
					postParameters.add(new BasicNameValuePair("uid", uid));
					launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_SINA_WEIBO);
				}
				
			});
			// check if client is already authorized, if not, oauth
			if (sinaHandler.isAuthorized()) {
				// A stored authorization skips OAuth and sends the same parameters as the handler
				// above.
				setSnsRegistered();
				
				String token = SinaWeiboManager.getAccessTokenData(this)[0];
				String uid = SinaWeiboManager.getAccessTokenData(this)[1];
				
				// Compose parameters to server
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_SINA_WEIBO));
				postParameters.add(new BasicNameValuePair("access_token", token));
				// Also submit user id
				postParameters.add(new BasicNameValuePair("uid", uid));
				launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_SINA_WEIBO);
			}else {
				// unauthorized
				Toast.makeText(this, myResourcesManager.getString(R.string.un_authorized), Toast.LENGTH_SHORT).show();
				// After OAuth the handler passed to SinaWeiboManager sends the request.
				sinaHandler.goOAuth();
			}
			
			break;
		case R.id.imageButtonTencent:
			tencentHandler = new TencentManager(this);
			if (tencentHandler.isAuthorized()) {
				setSnsRegistered();
				sendTencentDataToServer();
			} else {
				Toast.makeText(this, myResourcesManager.getString(R.string.un_authorized), Toast.LENGTH_SHORT).show();
				// Tencent OAuth reports back through onActivityResult with request code 2, not
				// through a callback.
				tencentHandler.goOAuth();
			}
			break;
		case R.id.imageButtonRenren:
			// login renren oauth
			renrenHandler = new RenRenManager(this, new RenrenAuthListener() {
				
				@Override
				public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
				}
				
				@Override
				public void onComplete(Bundle values) {
					setSnsRegistered();
					// Renren sends only the token, with no user id.
					String token = renrenHandler.getAccessTokenData()[0];
					
					// Compose parameters to server
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_RENREN));
					postParameters.add(new BasicNameValuePair("access_token", token));
					launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_RENREN);
				}
				
				@Override
				public void onCancelLogin() {
					
				}
				
				@Override
				public void onCancelAuth(Bundle values) {
				}
			});
			if (renrenHandler.isAuthorized()) {
				setSnsRegistered();
				String token = renrenHandler.getAccessTokenData()[0];
				
				// Compose parameters to server
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_RENREN));
				postParameters.add(new BasicNameValuePair("access_token", token));
				launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_RENREN);
			}else {
				Toast.makeText(this, myResourcesManager.getString(R.string.un_authorized), Toast.LENGTH_SHORT).show();
				// After OAuth, onComplete of the listener above sends the request.
				renrenHandler.goOAuth();
			}
			
			break;
		case R.id.imageButtonQZone:
			
			// Obtain a QQ auth handler which is notified when OAuth returns
			qqHandler = new QQManager(this, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					setSnsRegistered();
					
					// Index 0 holds the access token and index 1 the QQ openid.
					String token = qqHandler.getAccessTokenData()[0];
					String openid = qqHandler.getAccessTokenData()[1];
					
					// Compose parameters to server
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_QZONE));
					postParameters.add(new BasicNameValuePair("access_token", token));
					// Also submit openid
					postParameters.add(new BasicNameValuePair("openid", openid));
					launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_QZONE);
				}
			});
			// check if client is already authorized, if not, oauth
			if(qqHandler.isAuthorized()) {
				setSnsRegistered();
				
				String[] data = qqHandler.getAccessTokenData();
				String token = data[0];
				String openid = data[1];
				// Compose parameters to server
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_QZONE));
				postParameters.add(new BasicNameValuePair("access_token", token));
				// Also submit openid
				postParameters.add(new BasicNameValuePair("openid", openid));
				launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_QZONE);
			}else {
				qqHandler.goOAuth();
			}
			
			break;
		default:
			Log.w(getClass().getSimpleName(), "onClick not captured");
			break;
		}
		
	}
	
	/**
	 * Only one registration task runs at a time. A call made while a task is pending or running is
	 * dropped along with its parameters.
	 */
	private void launchGetUserDataTask(List<NameValuePair> postParameters, String type) {
		if (getUserDataAsyncTask == null || getUserDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			getUserDataAsyncTask = new GetUserDataAsyncTask(postParameters, type);
			getUserDataAsyncTask.execute();
		}
	}
	public void sendTencentDataToServer() {
		String[] data = tencentHandler.getAccessTokenData();
		// A null array means no Tencent token is stored, so nothing is sent and no message is
		// shown.
		if(data != null) {
			String token = data[0];
			String openid = data[1];
			// Compose parameters to server
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_TENCENT_WEIBO));
			postParameters.add(new BasicNameValuePair("access_token", token));
			// Also submit openid
			postParameters.add(new BasicNameValuePair("openid", openid));
			launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_TENCENT_WEIBO);
		}
	}

	public void onGetUserData(View view) {
		Log.d(getClass().getSimpleName(), "onGetUserData: "+ Thread.currentThread().getName());
		new GetUserDataAsyncTask(new ArrayList<NameValuePair>(), null).execute();
	}
	
	/**
	 * Debug registration sends only the type and the package name.
	 */
	public void onDebugMode(View view) {
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_DEBUG));
		launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_DEBUG);
	}
	
	/**
	 * Enter play activity without registration.
	 * <p>If the user has neither an SNS registration nor a token, registers to server with the "Debug" type; 
	 * otherwise starts play directly. 
	 * @param view
	 */
	public void onTryWithoutRegistration(View view) {
		
		// A null token does not equal "" and takes the play branch, as any non-empty token does.
		if (!myUserProfile.sns_registered && "".equals(myUserProfile.token) ) {
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, StaticDef.REGISTRATION_DEBUG));
			launchGetUserDataTask(postParameters, StaticDef.REGISTRATION_DEBUG);
		}else {
			startActivity(new Intent(this, PlayActivity.class));
			finish();
		}
		
	}
	
	/**
	 * The server call runs off the main thread. A null profile means the request failed, and the
	 * only effect is a toast.
	 */
	class DataAsyncTask extends AsyncTask<Void, Void, MyUserProfile> {
		
		protected List<NameValuePair> postParameters;
		
		public DataAsyncTask(List<NameValuePair> postParameters) {
			this.postParameters = postParameters;
		}

		@Override
		protected MyUserProfile doInBackground(Void... params) {
			Log.d(getClass().getSimpleName(), "doInBackground: "+Thread.currentThread().getName());
			Seeker seeker = new Seeker();
			return seeker.initiate(postParameters);
		}
		@Override
		protected void onPostExecute(MyUserProfile pMyUserProfile) {
			if (pMyUserProfile == null) {
				Toast.makeText(InitiateActivity.this, myResourcesManager.getString(R.string.fail_connect_to_server), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	class GetUserDataAsyncTask extends DataAsyncTask{
		private String type;
		
		/**
		 * postParameters must be non-null and mutable. The package name is appended to the
		 * caller's list in place, so it is always the last pair sent.
		 */
		public GetUserDataAsyncTask(List<NameValuePair> postParameters, String type) {
			super(postParameters);
			this.type = type;
			// As the last parameter, add package name
			postParameters.add(new BasicNameValuePair(StaticDef.PACKAGE_NAME, getPackageName()));
		}

		@Override
		protected void onPreExecute() {
			// Stored in the activity field so that onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(InitiateActivity.this, myResourcesManager.getString(R.string.waiting), myResourcesManager.getString(R.string.downloading_data));
		}
		
		@Override
		protected void onPostExecute(MyUserProfile pMyUserProfile) {
			
			// Cancel progress dialog;
			if(progressDialog != null) {
				progressDialog.cancel();
			}
			
			// The dialog is dismissed before this call on both success and failure. The parent
			// shows the failure toast when the profile is null.
			super.onPostExecute(pMyUserProfile);
			if (pMyUserProfile != null) {
				//No matter what the returning data is, any data returned from third party will change sns_registered to true. 
				if(StaticDef.REGISTRATION_SINA_WEIBO.equals(type) 
						|| StaticDef.REGISTRATION_RENREN.equals(type) 
						|| StaticDef.REGISTRATION_TENCENT_WEIBO.equals(type)
						|| StaticDef.REGISTRATION_QZONE.equals(type)) {
					// The debug type leaves sns_registered as the server returned it.
					pMyUserProfile.sns_registered = true;
				}
				
				// The saved profile replaces the in-memory one, and the routing below reads the
				// saved copy.
				myUserProfile = pMyUserProfile.saveMyUserProfile(InitiateActivity.this);
				
					// Go to Sponsor list if registered without a sponsor, otherwise go play
					if (myUserProfile.sns_registered && myUserProfile.hasASponsor == 0) {
						
						Intent intent = new Intent(InitiateActivity.this, SponsorActivity.class);
						startActivity(intent);
						finish();
					}else {
						// The activity finishes on both branches, so back does not return to
						// login.
						Intent intent = new Intent(InitiateActivity.this, PlayActivity.class);
						// This flag give play a hint to determine if it's started after a registration
						intent.putExtra(PlayActivity.START_AFTER_REGISTRATION, true);
						startActivity(intent);
						finish();
					}
			}
			
		}
	
	}

	
	/**
	 * QQManager registered intent receivers that must be released with the activity. The other
	 * managers need no cleanup here.
	 */
	@Override
	protected void onDestroy() {
		
		if (qqHandler != null) {
			qqHandler.unregisterIntentReceivers();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TencentManager.REQUEST_OAUTH:
			// Tencent OAuth returned; result code 2 means a token was acquired
			if (resultCode == 2) {
				setSnsRegistered();
				tencentHandler.onOAuthReturned(data);
			}
			// This runs for any result code, so a token stored earlier is still sent. With no
			// token it does nothing.
			sendTencentDataToServer();
			break;
		}
		
	}
	
	/**
	 * The profile is saved and then reloaded, so myUserProfile always matches what was stored.
	 */
	private void setSnsRegistered() {
		// Set sns_registered flag to true and save the profile, then reload myUserProfile
		myUserProfile.sns_registered = true;
		myUserProfile.saveMyUserProfile(InitiateActivity.this);
		myUserProfile = myUserProfile.getMySavedUserProfile(InitiateActivity.this);
		Log.i(getClass().getSimpleName(), "sns: "+ myUserProfile.sns_registered);
	}
}
