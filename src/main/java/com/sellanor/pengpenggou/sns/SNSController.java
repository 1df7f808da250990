package com.sellanor.pengpenggou.sns;

import android.app.Activity;
import android.content.Intent;

import com.sellanor.pengpenggou.models.MyUserProfile;

import java.io.File;

/** SKELETON: to be written (issue 9). */
public class SNSController {
	public SNSController(Activity activity, MyUserProfile myUserProfile, AddSNSFriendsHandler handler) {}
	public SNSController(Activity activity, MyUserProfile myUserProfile, OAuthV2Handler handler) {}
	public void setShareCommentsHandler(ShareCommentsHandler handler) {}
	public boolean isAuthorized(String type) {return false;}
	public void goOAuthForSina() {}
	public void goOAuthForTencent(Intent data) {}
	public void goOAuthForRenren() {}
	public void shareCommentsToSina(String file, String text) {}
	public void shareCommentsToTencent(String file, String text) {}
	public void shareCommentsToRenren(File file, String text) {}
	public void addSinaFriends() {}
	public void addTencentFriends(Intent data) {}
	public void addRenrenFriends() {}
	public void logOut() {}
}
