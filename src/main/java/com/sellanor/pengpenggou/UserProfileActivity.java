/*
 * Shows a user profile passed in through the USER_PROFILE extra. When it is not the current user's
 * own profile, it also lets the viewer follow or unfollow that user. onCreate builds the static
 * parts and the follow controls, while onResume fills the name, age, gender, level and counts from
 * the same profile each time the screen returns. The isFollowed flag ties the pieces together.
 * onClick uses it to choose between a confirm-then-remove dialog and an immediate add, and
 * AsyncAddOrRemoveFriends reads it to pick the Seeker call and the progress text. Its
 * onPostExecute flips the flag and the labels only when the server call reports a non-zero result.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.UserProfile;

import java.util.ArrayList;

public class UserProfileActivity extends BaseActivity {

	/**
	 * Extra key under which callers put the Parcelable UserProfile. onCreate finishes the activity
	 * when it is missing.
	 */
	public static String USER_PROFILE = "user_profile";

	private ViewStub viewStubProximity;
	
	private UserProfile userProfile;
	private ImageView imageViewUserIcon;
	private ImageView imageViewGenderIcon;
	private TextView textViewUsername;
	private TextView textViewUserAge;
	private ImageView imageViewLevelProgress;
	private TextView textViewUserLevel;
	private TextView textViewPlayedDuels;
	private TextView textViewUploadedPic;
	private TextView textViewCategoryName;
	private TextView textViewPlaceHolder;
	private ImageButton buttonBack;
	private ImageButton imageButtonUserSettings;
	private ImageButton imageButtonEditUserProfile;
	
	private TextView textViewRemoveOrAddFriend;
	private TextView textViewFollowHint;
	private ProgressDialog progressDialog;
	
	// this is a variable indicating that if we are friends,
	// means that true if we followed the user
	private boolean isFollowed;
	
	

	/**
	 * Builds a fresh dialog body on each call and wires its confirm and cancel buttons to the two
	 * listeners below.
	 */
	private View getAlertRemoveFriendDialog() {

		// get UI information from xml file
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(R.layout.alert_to_remove_friend, null);
		
		// remove confirm click listener
		dialogView.findViewById(R.id.imageButtonConfirmRemove).setOnClickListener(confirmListener);
		dialogView.findViewById(R.id.imageButtonCancelRemove).setOnClickListener(cancelListener);

		
		return dialogView;
	}
	
	
	
	/**
	 * Created once in onCreate and reused. onClick shows it and then swaps in the custom body.
	 */
	private AlertDialog confirmRemoveDialog;

	private View.OnClickListener cancelListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			confirmRemoveDialog.dismiss();
			
		}
		
	};
	
	/**
	 * Runs the removal. isFollowed is still true at this point, so the task calls
	 * removeFolloweeList. The dialog closes right away while the task's own progress dialog takes
	 * over.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			ArrayList<UserProfile> friends = new ArrayList<UserProfile>();
			friends.add(userProfile);
			new AsyncAddOrRemoveFriends(myUserProfile, friends).execute();
			confirmRemoveDialog.dismiss();
			
		}
		
	};
	
	
	public void onClick(View view){
		switch (view.getId()) {
			case R.id.buttonBack:
				finish();
				break;
				
			case R.id.textViewRemoveOrAddFriend:
			
				// Removing needs confirmation but adding does not. With isFollowed false, the add
				// task starts at once.
				if(isFollowed){
					confirmRemoveDialog.show();
					// show() comes first because AlertDialog sets up its own window content while
					// being shown, which would replace a view set earlier.
					confirmRemoveDialog.getWindow().setContentView(getAlertRemoveFriendDialog());
				}else{
					ArrayList<UserProfile> friends = new ArrayList<UserProfile>();
					friends.add(userProfile);
					new AsyncAddOrRemoveFriends(myUserProfile, friends).execute();
					
				}
				
			default:
				break;
		}
	}
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userProfile = bundle.getParcelable(USER_PROFILE);
		}

		// nothing to show without a profile
		if (userProfile == null) {
			finish();
			return;
		}

		setContentView(R.layout.user_profile);

		imageViewUserIcon = (ImageView) findViewById(R.id.imageViewUserIcon);
		imageViewGenderIcon = (ImageView) findViewById(R.id.imageViewGenderIcon);
		textViewUsername = (TextView) findViewById(R.id.textViewUsername);
		textViewUserAge = (TextView) findViewById(R.id.textViewUserAge);
		imageViewLevelProgress = (ImageView) findViewById(R.id.imageViewLevelProgress);
		textViewUserLevel = (TextView) findViewById(R.id.textViewUserLevel);
		textViewPlayedDuels = (TextView) findViewById(R.id.textViewPlayedDuels);
		textViewUploadedPic = (TextView) findViewById(R.id.textViewUploadedPic);
		textViewCategoryName = (TextView) findViewById(R.id.textViewCategoryName);
		textViewPlaceHolder = (TextView) findViewById(R.id.textViewPlaceHolder);
		buttonBack = (ImageButton) findViewById(R.id.buttonBack);
		imageButtonUserSettings = (ImageButton) findViewById(R.id.imageButtonUserSettings);
		imageButtonEditUserProfile = (ImageButton) findViewById(R.id.imageButtonEditUserProfile);
		viewStubProximity = (ViewStub) findViewById(R.id.viewStubFriendsAdded);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(myResourcesManager.getString(R.string.waiting_pls));
		
		confirmRemoveDialog = new AlertDialog.Builder(this).create();
		// The title feature must be requested before the dialog is first shown.
		confirmRemoveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		// unset some UIs
		imageViewLevelProgress.setVisibility(View.INVISIBLE);
		textViewPlaceHolder.setVisibility(View.GONE);
		
		// set some UIs
		buttonBack.setVisibility(View.VISIBLE);
		imageButtonUserSettings.setVisibility(View.GONE);
		imageButtonEditUserProfile.setVisibility(View.GONE);
		
		textViewCategoryName.setText(myResourcesManager.getString(R.string.user_profile_title));
		
		// Follow controls exist only for other users. For the current user's own profile the stub
		// stays uninflated, and textViewFollowHint and textViewRemoveOrAddFriend stay null.
		if (!userProfile.openid.equals(myUserProfile.openid)) {
			ViewStub viewStubFriendsIsFollowed = (ViewStub) findViewById(R.id.viewStubFriendsIsFollowed);
			viewStubFriendsIsFollowed.inflate();
			
			
			
			textViewFollowHint = (TextView) findViewById(R.id.textViewFollowHint);
			textViewRemoveOrAddFriend = (TextView) findViewById(R.id.textViewRemoveOrAddFriend);
			
			
			// There are three states. followee and follower both true shows both_followed;
			// followee alone shows already_followed; anything else shows not_followed_yet.
			// isFollowed depends only on followee, so a profile with follower true but followee
			// false gets the add button.
			if(userProfile.followee && userProfile.follower){
				textViewFollowHint.setText(myResourcesManager.getString(R.string.both_followed));
				textViewRemoveOrAddFriend.setText(myResourcesManager.getString(R.string.remove_followee));
				isFollowed = true;
			}
			else if(userProfile.followee){
				textViewFollowHint.setText(myResourcesManager.getString(R.string.already_followed));
				textViewRemoveOrAddFriend.setText(myResourcesManager.getString(R.string.remove_followee));
				isFollowed = true;
			}
			else {
				
				textViewFollowHint.setText(myResourcesManager.getString(R.string.not_followed_yet));
				textViewRemoveOrAddFriend.setText(myResourcesManager.getString(R.string.add_followee));
				isFollowed = false;
			}
		}
		

		
		// The layout resource has to be set before inflate(), which replaces the stub with that
		// layout.
		viewStubProximity.setLayoutResource(R.layout.viewstub_category_proximity_in_others_profile);
		viewStubProximity.inflate();


		// viewCorr is scaled to a percentage and truncated by the int cast. For example, 0.876
		// gives 87, which sets the bar's progress and is shown as "87%".
		int proximity = (int) (userProfile.viewCorr * 100);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setProgress(proximity);

		TextView textViewFriendProximity = (TextView) findViewById(R.id.textViewFriendProximity);
		textViewFriendProximity.setText(new StringBuilder(String.valueOf(proximity)).append("%").toString());

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any back key event sets RESULT_OK and finishes. The event never reaches
		// super.dispatchKeyEvent.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			
			setResult(Activity.RESULT_OK);
			finish();
			return false;

		} else {
			return super.dispatchKeyEvent(event);
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		// The visible fields are refilled from userProfile on every resume; the profile object
		// itself is not reloaded here.
		imageLoader2.displayImageForUserIconPicture(userProfile.picFile, imageViewUserIcon,
				StaticDef.QUALITY_MEDIUM);

		// Gender code "1" picks the male icon, "2" the female icon and any other value the unknown
		// icon. A null gender leaves the layout's image.
		if (userProfile.gender != null) {
			if (userProfile.gender.equals("1")) {
				imageViewGenderIcon.setImageResource(R.drawable.avatar_male);
			} else if (userProfile.gender.equals("2")) {
				imageViewGenderIcon.setImageResource(R.drawable.avatar_female);
			} else {
				imageViewGenderIcon.setImageResource(R.drawable.gender_unknown);
			}
		}

		// A null or empty name shows the name_empty text instead.
		if (userProfile.username != null && !userProfile.username.equals("")) {
			textViewUsername.setText(userProfile.username);
		} else {			
			textViewUsername.setText(myResourcesManager.getString(R.string.name_empty));
		}

		// An age of 0 counts as unset. Otherwise, for example, 25 becomes "25" followed by the
		// age_suffix string.
		if (userProfile.age != 0) {
			textViewUserAge.setText(
					new StringBuilder(String.valueOf(userProfile.age))
					.append(myResourcesManager.getString(R.string.age_suffix)).toString());
		} else {
			textViewUserAge.setText(myResourcesManager.getString(R.string.age_empty));
		}

		// get the user level
		if (userProfile.level >= 0) {
			// Negative levels leave the layout's text unchanged; level 3 shows "LV3".
			textViewUserLevel.setText("LV" + userProfile.level);
		}

		textViewPlayedDuels.setText(String.valueOf(userProfile.playedDuels));

		textViewUploadedPic.setText(String.valueOf(userProfile.uploadedPictures));
		
	}



	/**
	 * Follows or unfollows the given users through Seeker, choosing the direction from isFollowed.
	 * The outer progressDialog is shown before the call and dismissed after it.
	 */
	class AsyncAddOrRemoveFriends extends AsyncTask<Void, Void, Integer> {
		private MyUserProfile mUserProfile;
		private ArrayList<UserProfile> friends;

		public AsyncAddOrRemoveFriends(MyUserProfile nMyUserProfile, ArrayList<UserProfile> nfriends) {
			mUserProfile = nMyUserProfile;
			friends = nfriends;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The Seeker call's int is returned as is. onPostExecute treats 0 as failure and any
			// other value as success.
			int addedOrRemoved = 0;
			if(isFollowed){
				addedOrRemoved = new Seeker(mUserProfile).removeFolloweeList(friends);
			}
			else{
				addedOrRemoved = new Seeker(mUserProfile).addFolloweeList(friends);
			}
			
			
			return addedOrRemoved;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isFollowed){
				progressDialog.setMessage(myResourcesManager.getString(R.string.removing_friend));
			}
			else{
				progressDialog.setMessage(myResourcesManager.getString(R.string.adding_friend));	
			}
			progressDialog.show();

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// On success the state flips. After a removal the add label returns; after an add the
			// hint becomes already_followed, or both_followed when userProfile.follower is set. On
			// 0 the state is left as it was and a failure toast shows.
			if (result != null && result != 0) {
				if(isFollowed){
					textViewFollowHint.setText(myResourcesManager.getString(R.string.not_followed_yet));
					textViewRemoveOrAddFriend.setText(myResourcesManager.getString(R.string.add_followee));
					isFollowed = false;
				}
				else{
					textViewFollowHint.setText(myResourcesManager.getString(R.string.already_followed));
					textViewRemoveOrAddFriend.setText(myResourcesManager.getString(R.string.remove_followee));
					
					if(userProfile.follower){
						textViewFollowHint.setText(myResourcesManager.getString(R.string.both_followed));
					}
					isFollowed = true;
				}
				

			} else {
				Toast.makeText(UserProfileActivity.this, myResourcesManager.getString(R.string.failed), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
