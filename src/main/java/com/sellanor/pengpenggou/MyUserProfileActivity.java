/*
 * Shows the logged-in user's profile: icon, gender, name, age, an animated level gauge, and counts
 * of played duels and favorite pics read from DBProvider. onCreate binds the views, inflates the
 * friends stub and builds an SNSController around a CustomAddSNSFriendsHandler. That handler's
 * start and stop show and hide one shared progress dialog, and its handleResult writes friend
 * counts into the Sina, Tencent and Renren labels. onResume reloads the saved profile before
 * displayUserData, so edits made on other screens appear on return. A finished touch on a friends
 * row starts that network's import, and logging out needs a confirmation first.
 */
package com.sellanor.pengpenggou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.sns.AddSNSFriendsHandler;
import com.sellanor.pengpenggou.sns.SNSController;
import com.sellanor.pengpenggou.sns.TencentManager;

import java.util.Calendar;

public class MyUserProfileActivity extends BaseActivity implements View.OnTouchListener {

	protected static boolean EXIT_ON_KEYCODE_BACK = true;

	private Button buttonLogout;
	
	private ViewGroup viewGroupAddSinaFriends;
	private ViewGroup viewGroupAddRenrenFriends;
	private ViewGroup viewGroupAddTencentFriends;
	
	private ProgressDialog progressDialog;

	private DBProvider dBProvider;

	private ImageView imageViewUserIcon;

	private ImageView imageViewGenderIcon;

	private ImageView imageViewLevelProgress;

	/** it shows logged user loaded from database */
	private TextView textViewUsername;

	/** it shows the user's age */
	private TextView textViewUserAge;

	private TextView textViewUserLevel;
	
	private TextView textViewPlayedDuels;
	private TextView textViewUploadedPic;
	private TextView textViewSina;
	private TextView textViewTencent;
	private TextView textViewRenren;
	
	private SNSController snsController;

	private ViewStub viewStubFriendsAdded;
	
	private CustomAddSNSFriendsHandler addFriendsHandler; 

	/** this method starts the scaling of the level gauge bar */
	public void satrtDisplayUserLevel(float userLevelIndex,
			float userLevelCeiling) {
		// Shown only now, because onCreate hides the gauge until this delayed call runs.
		imageViewLevelProgress.setVisibility(View.VISIBLE);
		// The gauge width is the index as a share of the ceiling, capped at full width. For
		// example, index 450 with ceiling 1000 gives 0.45, and index 1200 is capped to 1.0.
		float relativeLevel = userLevelIndex / userLevelCeiling;
		if (relativeLevel > 1.0f)
			relativeLevel = 1.0f;
		// Only X is scaled, from zero to the ratio, while Y stays at 1. With the default pivot at
		// the top-left corner, the bar grows from its left edge.
		ScaleAnimation animation = new ScaleAnimation(0.0f, relativeLevel, 1.0f, 1.0f);
		animation.setDuration(600);
		// Without fill-after, the bar would jump back to its full drawable width once the 600 ms
		// animation ends.
		animation.setFillAfter(true);
		imageViewLevelProgress.startAnimation(animation);	
		// The float index is truncated before getLevel, so 450.9 is treated as 450.
		textViewUserLevel.setText("LV"+myUserProfile.getLevel((int)userLevelIndex));	
	}

	private void showDialog() {
		// The dialog is built once and reused by every later start callback from the friends
		// handler.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(myResourcesManager.getString(R.string.friends_list_refresh));
		}
		
		// A finishing activity's window must not show a new dialog.
		if(!isFinishing()){
			progressDialog.show();
		}

	}

	private void dismissDialog() {

		if (isFinishing()==false) {
			
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}

	}

	/** it displays user data on layout */
	private void displayUserData() {
		// show user icon
		imageLoader2.displayImageForUserIconPicture(myUserProfile.picFile,
				imageViewUserIcon, StaticDef.QUALITY_MEDIUM);
		

		// Gender code "1" maps to male and "2" to female, and any other string gives the unknown
		// icon. A null gender leaves the icon as it was.
		if (myUserProfile.gender != null) {
			if (myUserProfile.gender.equals("1")) {
				imageViewGenderIcon.setImageResource(R.drawable.avatar_male);
			} else if (myUserProfile.gender.equals("2")) {
				imageViewGenderIcon.setImageResource(R.drawable.avatar_female);
			} else
				imageViewGenderIcon.setImageResource(R.drawable.gender_unknown);
		}

		// A null or empty username falls back to the placeholder string.
		if (myUserProfile.username != null && !myUserProfile.username.equals("")) {
			textViewUsername.setText(myUserProfile.username);
		} else {
			textViewUsername.setText(myResourcesManager.getString(R.string.name_empty));
		}
		
		// show users age
		if (myUserProfile.age!= 0) {
			// A stored age wins. Without one, the age is the current year minus the birth year,
			// which ignores month and day and so reads one year high before the birthday. With
			// neither, a placeholder is shown.
			textViewUserAge.setText(new StringBuilder(String.valueOf(myUserProfile.age)).append(myResourcesManager.getString(R.string.age_suffix)).toString());
		} else { 
			if (myUserProfile.dateOfBirthYear!= 0) {
				textViewUserAge.setText(new StringBuilder(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)-myUserProfile.dateOfBirthYear)).append(myResourcesManager.getString(R.string.age_suffix)).toString());
			}else
				textViewUserAge.setText(myResourcesManager.getString(R.string.age_empty));
		}
		
		
		// show user level value and level gauge after a delay
		if (myUserProfile.level >= 0) {
			// The Handler posts to the thread running onResume, which is the UI thread, so the
			// animation call inside the Runnable touches views safely.
			Handler handler = new Handler();
			Runnable r = new Runnable() {
			     public void run() { 
			    	// The ceiling is fixed at 1000, so the gauge is full once levelIndex reaches
			    	// 1000.
			    	satrtDisplayUserLevel(myUserProfile.levelIndex,
			 				1000.0f);
			     }
			};
	
			// The gauge starts one second after display, and every onResume posts a fresh run.
			handler.postDelayed(r, 1000);
		}
		
		// Both counts come from the local database, not from the server.
		int playedDuels = dBProvider.fetchPlayedDuelQuantity();
		int picQuantity = dBProvider.fetchMyFavoritePicQuantity();
		int[] localUpdates = myUserProfile.getLocalUpdates(this);
		int newFollowers = localUpdates[0];
		// set values
		
		textViewPlayedDuels.setText(String.valueOf(playedDuels));
		
		textViewUploadedPic.setText(String.valueOf(picQuantity));
		


	}

	private void displayLogOutWaitingAnimation() {
	}

	private void stopLogOutWaitingAnimation() {
	}

	private void logOut() {
		
		// Steps run in this order: SNS sessions end, the profile is reset, the database is
		// cleared, and only then does navigation happen.
		snsController.logOut();
		
		// recreate my user
		myUserProfile.resetMyUserProfile(this);
		
		//clean up db
		dBProvider.reset();
		
		Toast.makeText(this, R.string.logOutMessageToast, Toast.LENGTH_LONG)
				.show();
        
		// start InitiateActivity and finish this one
		Intent myIntent = new Intent(this, InitiateActivity.class);
		startActivity(myIntent);
		// Finishing removes this screen, so Back from InitiateActivity cannot return to a profile
		// that no longer exists.
		finish();
	}

	
	private void requestLogOut() {
		
		// Only the positive button calls logOut. The negative button does nothing beyond the
		// dialog closing itself.
		Dialog logOutAlertDialog = new AlertDialog.Builder(this)
				.setMessage(myResourcesManager.getString(R.string.logOutMessage))
				.setPositiveButton(myResourcesManager.getString(R.string.logOutMessageConfirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						logOut();
					}
				})
				.setNegativeButton(myResourcesManager.getString(R.string.logOutMessageCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create();
		logOutAlertDialog.show();
	}

	public void onClick(View v) {
		Log.d(getClass().getSimpleName(), "onClick");
		// Dispatches on the view id, and ids not listed are ignored.
		switch (v.getId()) {

		case R.id.imageViewLevelVeil:
			Intent intent = new Intent(this, DisplayUserLevelActivity.class);
			startActivity(intent);
			break;

		case R.id.imageButtonUserSettings:
			Intent userSettings = new Intent(this, SettingsActivity.class);
			startActivity(userSettings);
			break;

		case R.id.imageButtonEditUserProfile:
			// unregistered users can't edit their profile
			if(myUserProfile.password.equals("")&&myUserProfile.token.equals("")){
				Toast.makeText(this, myResourcesManager.getString(R.string.unregistered_user), Toast.LENGTH_LONG).show();
			}else{
				Intent editUserProfile = new Intent(this, EditUserDataActivity.class);
				startActivity(editUserProfile);
			}
			break;

		
		case R.id.imageViewPlayedDuels:
			Intent pactParticipated = new Intent(this, PlayRecordActivity.class);
			startActivity(pactParticipated);
			break;
			
		case R.id.imageViewUploadedPic:
			Intent picsForHallOfFame = new Intent(this, PlayRecordActivity.class);
			// Same screen as played duels, told apart only by the STATUS extra MY_FAVOR.
			picsForHallOfFame.putExtra(PlayRecordActivity.STATUS, PlayRecordActivity.MY_FAVOR);
			startActivity(picsForHallOfFame);
			break;

		case R.id.buttonLogout:

			requestLogOut();

			break;

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only ACTION_UP starts an import, so one tap triggers it once and not on every down or
		// move event.
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
			
			switch(v.getId()){
			case R.id.viewGroupAddSinaFriends:
				Log.d(getClass().getSimpleName(), "on touch sina");
				snsController.addSinaFriends();
				break;
			case R.id.viewGroupAddRenrenFriends:
				Log.d(getClass().getSimpleName(), "on touch renren");
				snsController.addRenrenFriends();
				break;
			case R.id.viewGroupAddTencentFriends:
				Log.d(getClass().getSimpleName(), "on touch tencent");
				// No intent exists yet. The OAuth reply later reaches onActivityResult, which
				// calls this again with the returned data.
				snsController.addTencentFriends(null);
				break;
			}
			
			
			break;
		}
		// Whether the touch is consumed follows the activity's own onTouchEvent, not the import
		// call.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_profile);
		
		dBProvider = DBProvider.getInstance(this);

		// get references of views
		imageViewUserIcon = (ImageView) findViewById(R.id.imageViewUserIcon);

		imageViewGenderIcon = (ImageView) findViewById(R.id.imageViewGenderIcon);

		imageViewLevelProgress = (ImageView) findViewById(R.id.imageViewLevelProgress);

		textViewUsername = (TextView) findViewById(R.id.textViewUsername);

		textViewUserAge = (TextView) findViewById(R.id.textViewUserAge);

		textViewUserLevel = (TextView) findViewById(R.id.textViewUserLevel);
		
		textViewPlayedDuels = (TextView) findViewById(R.id.textViewPlayedDuels);

		textViewUploadedPic = (TextView) findViewById(R.id.textViewUploadedPic);
		
		viewStubFriendsAdded = (ViewStub) findViewById(R.id.viewStubFriendsAdded);
		
		buttonLogout = (Button) findViewById(R.id.buttonLogout);
		
		// The friend labels and rows live in the stub's layout, so it must be inflated before the
		// findViewById calls below, which would otherwise return null.
		viewStubFriendsAdded.inflate();
		
		textViewSina = (TextView) findViewById(R.id.textViewSina);
		
		textViewTencent = (TextView) findViewById(R.id.textViewTencent);
		
		textViewRenren = (TextView) findViewById(R.id.textViewRenren);
		
		viewGroupAddSinaFriends = (ViewGroup) findViewById(R.id.viewGroupAddSinaFriends);
		viewGroupAddTencentFriends = (ViewGroup) findViewById(R.id.viewGroupAddTencentFriends);
		viewGroupAddRenrenFriends = (ViewGroup) findViewById(R.id.viewGroupAddRenrenFriends);

		viewGroupAddSinaFriends.setOnTouchListener(this);
		viewGroupAddTencentFriends.setOnTouchListener(this);
		viewGroupAddRenrenFriends.setOnTouchListener(this); 
		//initialize the level gauge indicator to invisible
		imageViewLevelProgress.setVisibility(View.INVISIBLE);
		
		viewStubFriendsAdded.setVisibility(View.VISIBLE);
		
		addFriendsHandler = new CustomAddSNSFriendsHandler();
		// The handler must exist first because the controller is built with it.
		snsController = new SNSController(this, myUserProfile, addFriendsHandler);
		
		toolBarManager.constructToolBar(5, myUserProfile);
	}

	@Override
	public void onResume() {
		super.onResume();
		//get user profile from db
		myUserProfile = myUserProfile.getMySavedUserProfile(this);
		
		displayUserData();
	}

	@Override
	protected void onDestroy() {
	
		Log.w(getClass().getSimpleName(), "Activity detroyed");
		// dismissDialog() skips a finishing activity, so a dialog still showing is closed here.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
		// The toolbar is dismissed after super.onDestroy, once the dialog has been closed.
		toolBarManager.dismissToolBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a Tencent OAuth result with result code 2 resumes the import, and any other result
		// is ignored here.
		if(requestCode == TencentManager.REQUEST_OAUTH && resultCode == 2){
			snsController.addTencentFriends(data);
		}
	}
	
	class CustomAddSNSFriendsHandler extends AddSNSFriendsHandler{

		@Override
		public void handleResult(String snsType, int numOfFriends) {
			// The plural form is chosen from numOfFriends, so the label matches the count's
			// grammar.
			String s = myResourcesManager.getQuantityString(R.plurals.numOfSNSFriends, numOfFriends);
			// A count of zero leaves the label text and colour unchanged, but the success toast
			// below still appears.
			if( numOfFriends != 0 ) {
				// Calling equals on the constant means a null snsType matches no branch instead of
				// throwing.
				if(StaticDef.REGISTRATION_SINA_WEIBO.equals(snsType)){
					textViewSina.setText(s);
					textViewSina.setTextColor(myResourcesManager.getColor(R.color.grey));
				} else if(StaticDef.REGISTRATION_TENCENT_WEIBO.equals(snsType)){
					textViewTencent.setText(s);
					textViewTencent.setTextColor(myResourcesManager.getColor(R.color.grey));
				} else if(StaticDef.REGISTRATION_RENREN.equals(snsType)){
					textViewRenren.setText(s);
					textViewRenren.setTextColor(myResourcesManager.getColor(R.color.grey));
				}
			}
			
			Toast.makeText(
					MyUserProfileActivity.this,
					myResourcesManager
					.getString(R.string.friends_list_refreshed_successfully),
					Toast.LENGTH_SHORT).show();
	
			
		}

		@Override
		public void start() {
			// start and stop bracket the import, showing and hiding the same progress dialog.
			showDialog();
			
		}

		@Override
		public void stop() {
			dismissDialog();
			
		}
		
	}
}
