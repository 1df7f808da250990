package com.sellanor.pengpenggou.config;

import android.app.Activity;

import com.sellanor.pengpenggou.models.MyUserProfile;

/** SKELETON: to be written (issue 5). */
public class ToolBarManager {
	public ToolBarManager(Activity activity) {}
	public void constructToolBar(int activeItem, MyUserProfile myUserProfile) {}
	public void dismissToolBar() {}
}
