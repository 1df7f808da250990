/*
 * Base for the loaders that read from the local database first and fetch from the server when
 * needed. The constructor loads the shared DBProvider and the saved user profile, and subclasses
 * call the empty hooks.
 */
package com.sellanor.pengpenggou.http;

import android.content.Context;

import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.MyUserProfile;

public class Getter {
	
	/**
	 * Error codes passed to onErrorReturn: NULL means the fetch returned nothing, and EMPTY means
	 * it returned an empty list.
	 */
	protected static final int ERROR_RESULT_NULL = 0;
	protected static final int ERROR_RESULT_EMPTY = 1;
	protected DBProvider dBProvider;
	protected MyUserProfile myUserProfile;
	protected String packageName;
	
	public Getter(Context context){
		dBProvider = DBProvider.getInstance(context);
		myUserProfile = new MyUserProfile();
		myUserProfile.getMySavedUserProfile(context);
		packageName = context.getPackageName();
	}
	
	public void onStartWaiting(){};
	public void onStopWaiting(){};
	public void onErrorReturn(int errorDescription){};

}
