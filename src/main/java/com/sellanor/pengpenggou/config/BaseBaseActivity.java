/*
 * Activity base that, in onCreate, builds the helpers its subclasses share: preferences, the image
 * loader singleton, resource lookups and a user profile filled from its saved copy. Subclasses
 * must call super.onCreate before touching these fields.
 */
package com.sellanor.pengpenggou.config;

import android.app.Activity;
import android.os.Bundle;

import com.sellanor.pengpenggou.cachepicture.ImageLoader2;
import com.sellanor.pengpenggou.models.MyUserProfile;

public class BaseBaseActivity extends Activity {
	
	protected MyPreferencesManager myPreferencesManager;
	protected ImageLoader2 imageLoader2;
	protected MyResourcesManager myResourcesManager;
	protected MyUserProfile myUserProfile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myPreferencesManager = new MyPreferencesManager(this);
		imageLoader2 = ImageLoader2.getSingleton(this);
		myResourcesManager = new MyResourcesManager(this);
		myUserProfile = new MyUserProfile();
		myUserProfile.getMySavedUserProfile(this);
	}
}
