/*
 * Typed getters and setters over one private SharedPreferences file named by
 * StaticDef.CONTACT_PREFERENCES. Every setter writes through the single shared editor and commits
 * at once, returning whether the commit succeeded. Getters fall back to a default when the key is
 * absent.
 */
package com.sellanor.pengpenggou.config;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferencesManager {

	public static final String CURRENT_GAME = "current_game";
	/**
	 * Returned by getCurrentCategoryId when no category id has been stored.
	 */
	public static final int DEFAULT_CATEGORY = 20110;
	public static int CURRENT_GAME_DUEL = 0;
	
	private SharedPreferences mPreferences;
	/**
	 * Created once in the constructor and reused by all setters. Each setter puts one value and
	 * calls commit, which writes synchronously before returning its result.
	 */
	private SharedPreferences.Editor mEditor;

	public MyPreferencesManager(Context context) {
		mPreferences = context.getSharedPreferences(StaticDef.CONTACT_PREFERENCES,
				Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}

	public int getCurrentCategoryId() {
		return mPreferences.getInt(StaticDef.CURRENT_CATEGORY_ID,
				DEFAULT_CATEGORY);
	}

	public boolean setCurrentCategoryId(int currentCategoryId) {
		mEditor.putInt(StaticDef.CURRENT_CATEGORY_ID, currentCategoryId);
		return mEditor.commit();
	}
	
	public boolean setCurrentCategoryName(String currentCategoryName) {
		mEditor.putString(StaticDef.CURRENT_CATEGORY_NAME, currentCategoryName);
		return mEditor.commit();
	}

	/**
	 * False until setInitiated(true) has been committed.
	 */
	public boolean isInitiated() {
		return mPreferences.getBoolean(StaticDef.INITIATED, false);
	}
	
	public boolean setInitiated(boolean b) {
		mEditor.putBoolean(StaticDef.INITIATED, b);
		return mEditor.commit();
	}
	
	/**
	 * Defaults to true, so a fresh install reports updates as installed until
	 * setUpdatesInstalled(false) is stored.
	 */
	public boolean isUpdatesInstalled() {
		return mPreferences.getBoolean(StaticDef.UPDATES_INSTALLED, true);
	}

	public boolean setUpdatesInstalled(boolean updatesInstalled) {
		mEditor.putBoolean(StaticDef.UPDATES_INSTALLED, updatesInstalled);
		return mEditor.commit();
	}

	/**
	 * Returns StaticDef.DEFAULT_APK_NAME until a file name is stored.
	 */
	public String getUpdatesFile() {
		return mPreferences.getString(StaticDef.UPDATES_FILE,
				StaticDef.DEFAULT_APK_NAME);
	}

	public boolean setUpdatesFile(String file) {
		mEditor.putString(StaticDef.UPDATES_FILE, file);
		return mEditor.commit();
	}

	/**
	 * Unset string values such as username, password, token and coordinates come back as an empty
	 * string.
	 */
	public String getUsername() {
		return mPreferences.getString(StaticDef.USERNAME, "");
	}
	
	public boolean setUsername(String string) {
		mEditor.putString(StaticDef.USERNAME, string);
		return mEditor.commit();
	}
	
	public String getPassword() {
		return mPreferences.getString(StaticDef.PASSWORD, "");
	}
	
	public boolean setPassword(String string) {
		mEditor.putString(StaticDef.PASSWORD, string);
		return mEditor.commit();
	}
	
	public String getToken() {
		return mPreferences.getString(StaticDef.TOKEN, "");
	}
	
	public boolean setToken(String string) {
		mEditor.putString(StaticDef.TOKEN, string);
		return mEditor.commit();
	}
	
	public String getLongitude() {
		return mPreferences.getString(StaticDef.LONGITUDE, "");
	}
	
	public boolean setLongitude(String string) {
		mEditor.putString(StaticDef.LONGITUDE, string);
		return mEditor.commit();
	}
	
	public String getLatitude() {
		return mPreferences.getString(StaticDef.LATITUDE, "");
	}
	
	public boolean setLatitude(String string) {
		mEditor.putString(StaticDef.LATITUDE, string);
		return mEditor.commit();
	}
	
	/**
	 * Defaults to 1 when nothing is stored under CURRENT_GAME, a key that, unlike the others, is
	 * defined in this class.
	 */
	public int getCurrentGame() {
		return mPreferences.getInt(CURRENT_GAME, 1);
	}
	
	public boolean setCurrentGame(int game) {
		mEditor.putInt(CURRENT_GAME, game);
		return mEditor.commit();
	}
	
}
