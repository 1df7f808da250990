/*
 * ListActivity counterpart of BaseBaseActivity. Its onCreate sets up the same preferences, image
 * loader singleton, resource helper and saved user profile, so list screens share those fields.
 * Subclasses must call super.onCreate before using them.
 */
package com.sellanor.pengpenggou.config;

import android.app.ListActivity;
import android.os.Bundle;

import com.sellanor.pengpenggou.cachepicture.ImageLoader2;
import com.sellanor.pengpenggou.models.MyUserProfile;

public class BaseBaseListActivity extends ListActivity {
	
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
