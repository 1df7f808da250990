/*
 * Keeps the signed-in user's profile, extending UserProfile with credentials, tokens, birth date,
 * location and duel counters. An instance is filled in one of three ways: from a JSONObject, from
 * a private SharedPreferences file through getMySavedUserProfile, or from a Parcel.
 * saveMyUserProfile writes the whole set back to that file. The narrower save and increase methods
 * rewrite single keys directly in storage and leave the in-memory fields as they were. The same
 * key constants name both JSON properties and preference entries, so renaming one changes both
 * formats at once.
 */
package com.sellanor.pengpenggou.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellanor.pengpenggou.R;

import org.json.JSONObject;

/** 
 * Saves the authenticated user's profile locally
 */

public class MyUserProfile extends UserProfile{
	
	/**
	 * Name of the preferences file every method here opens, always in MODE_PRIVATE, so all of them
	 * read and write one shared store.
	 */
	private static String MY_USER_PROFILE_PREFERENCES = "my_user_profile";
	private static String OPENID = "openid";
	private static String USERNAME = "username";
	// gender
	private static String GENDER = "gender";
	// level
	private static String LEVEL = "level";
	// city
	private static String CITY = "city";
	// picfile
	private static String PIC_FILE = "pic_file";
	
    private static String PASSWORD = "password";
    private static String TOKEN = "token";
    private static String TOKEN_USER = "token_user";
    private static String TOKEN_PASSWORD = "token_password";
    private static String TOKEN_SMS = "token_sms";
    /**
     * One key with two meanings: in JSON it holds a whole dash-separated birth date string, while
     * in preferences it holds only the day as an int.
     */
    private static String DATE_OF_BIRTH_DAY = "date_of_birth";
    private static String DATE_OF_BIRTH_MONTH = "date_of_birth_month";
    private static String DATE_OF_BIRTH_YEAR = "date_of_birth_year";
    private static String LATITUDE = "latitude";
    private static String LONGITUDE = "longitude";
    private static String DUELS_NUMBER = "duels_number";
    private static String WON_DUELS_NUMBER = "won_duels_number";
    private static String COMMENTS_NUMBER = "comments_number";
    private static String LEVEL_INDEX = "level_index";
    private static String DATE_OF_LAST_UPDATES = "date_of_last_updates";	
    private static String PLAYED_DUELS = "number_of_played_duels";
    private static String UPLOADED_PICTURES = "number_of_uploaded_pictures";	
    
    private static String HAS_A_SPONSOR = "has_a_sponsor";	
    
    /**
     * Written from the running context's package name on save and reset, never from the
     * packageName field.
     */
    private static String PACKAGE_NAME = "package_name";	
    
    private static String SNS_REGISTERED = "sns_registered";
    
    
    /**
     * Fields declared here are specific to the signed-in user; openid, username, gender, level,
     * city, picFile, playedDuels and uploadedPictures are inherited and are filled by the same
     * methods.
     */
    public String password;
    public String token;
    public String token_user;
    public String token_password;
    public String token_sms;
    public int dateOfBirthDay;
    public int dateOfBirthMonth;
    public int dateOfBirthYear;
    public String latitude;
    public String longitude;
    public int duelsNumber;
    public int wonDuelsNumber;
    public int commentsNumber;
    public int levelIndex;
    public String dateOfLastUpdates;
    public int hasASponsor;
    public String packageName;
    public boolean sns_registered;

	public MyUserProfile() {
		super();
	}

	/**
	 * Only keys present in the JSON are copied, so absent ones keep Java defaults (null or 0), and
	 * latitude, longitude, packageName and sns_registered are never read here.
	 */
	public MyUserProfile(JSONObject myUserProfileJson) {
		super(myUserProfileJson);
		
		// A single try covers every read, so one wrongly typed value, such as a non-numeric level,
		// stops all reads after it and leaves those fields at their defaults.
		try{
			if(myUserProfileJson.has(PASSWORD)){
				password = myUserProfileJson.getString(PASSWORD);
			}
			if(myUserProfileJson.has(TOKEN)){
			    token = myUserProfileJson.getString(TOKEN);
			}
			if(myUserProfileJson.has(TOKEN_USER)){
			    token_user = myUserProfileJson.getString(TOKEN_USER);
			}
			if(myUserProfileJson.has(TOKEN_PASSWORD)){
			    token_password = myUserProfileJson.getString(TOKEN_PASSWORD);
			}
			if(myUserProfileJson.has(TOKEN_SMS)){
			    token_sms = myUserProfileJson.getString(TOKEN_SMS);
			}
			if(myUserProfileJson.has(DATE_OF_BIRTH_DAY)){
			    // The string is split on dashes as year-month-day, so "1990-05-17" gives year
			    // 1990, month 5 and day 17; any other number of parts leaves all three fields
			    // unchanged.
			    String[] birth = myUserProfileJson.getString(DATE_OF_BIRTH_DAY).split("-");
			    if(birth.length == 3){
			    	try{
				    dateOfBirthYear = Integer.parseInt(birth[0]);
				    dateOfBirthMonth = Integer.parseInt(birth[1]);
				    dateOfBirthDay = Integer.parseInt(birth[2]);
			    	} catch(Exception e){
				    dateOfBirthYear = 0;
				    dateOfBirthMonth = 0;
				    dateOfBirthDay = 0;
			    	}
			    }
			}
			if(myUserProfileJson.has(OPENID)){
				openid = myUserProfileJson.getString(OPENID);
			}
			if(myUserProfileJson.has(USERNAME)){
			    username = myUserProfileJson.getString(USERNAME);
			}
			if(myUserProfileJson.has(GENDER)){
		        gender = myUserProfileJson.getString(GENDER);
			}
			if(myUserProfileJson.has(LEVEL)){
			    level = myUserProfileJson.getInt(LEVEL);
			}
			if(myUserProfileJson.has(CITY)){
			    city = myUserProfileJson.getString(CITY);
			}
			if(myUserProfileJson.has(PIC_FILE)){
			    picFile = myUserProfileJson.getString(PIC_FILE);
			}
			if(myUserProfileJson.has(DUELS_NUMBER)){
			    duelsNumber = myUserProfileJson.getInt(DUELS_NUMBER);
			}
			if(myUserProfileJson.has(WON_DUELS_NUMBER)){
			    wonDuelsNumber = myUserProfileJson.getInt(WON_DUELS_NUMBER);
			}
			if(myUserProfileJson.has(COMMENTS_NUMBER)){
			    commentsNumber = myUserProfileJson.getInt(COMMENTS_NUMBER);
			}
			if(myUserProfileJson.has(LEVEL_INDEX)){
			    levelIndex = myUserProfileJson.getInt(LEVEL_INDEX);
			}
			if(myUserProfileJson.has(DATE_OF_LAST_UPDATES)){
			    dateOfLastUpdates = myUserProfileJson.getString(DATE_OF_LAST_UPDATES);
			}
			if(myUserProfileJson.has(PLAYED_DUELS)){
				playedDuels = myUserProfileJson.getInt(PLAYED_DUELS);
			}
			if(myUserProfileJson.has(UPLOADED_PICTURES)){
				uploadedPictures = myUserProfileJson.getInt(UPLOADED_PICTURES);
			}
			if(myUserProfileJson.has(HAS_A_SPONSOR)){
				hasASponsor = myUserProfileJson.getInt(HAS_A_SPONSOR);
			}
		} catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Overwrites this object's fields from storage and returns this, so it is used as new
	 * MyUserProfile().getMySavedUserProfile(context). Missing keys yield "" for strings, 0 for
	 * ints and false for sns_registered.
	 */
	public MyUserProfile getMySavedUserProfile(Context context){
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);	
		
		password = mPreferences.getString(PASSWORD, "");
		token = mPreferences.getString(TOKEN, "");
		token_user = mPreferences.getString(TOKEN_USER, "");
		token_password = mPreferences.getString(TOKEN_PASSWORD, "");
		token_sms = mPreferences.getString(TOKEN_SMS, "");
		dateOfBirthDay = mPreferences.getInt(DATE_OF_BIRTH_DAY, 0);
		dateOfBirthMonth = mPreferences.getInt(DATE_OF_BIRTH_MONTH, 0);
		dateOfBirthYear = mPreferences.getInt(DATE_OF_BIRTH_YEAR, 0);
		latitude = mPreferences.getString(LATITUDE, "");
		longitude = mPreferences.getString(LONGITUDE, "");

		openid = mPreferences.getString(OPENID, "");
		username = mPreferences.getString(USERNAME, "");
		gender = mPreferences.getString(GENDER, "");
		level = mPreferences.getInt(LEVEL, 0);
		city = mPreferences.getString(CITY, "");
		picFile = mPreferences.getString(PIC_FILE, "");

		duelsNumber = mPreferences.getInt(DUELS_NUMBER, 0);
		wonDuelsNumber = mPreferences.getInt(WON_DUELS_NUMBER, 0);
		commentsNumber = mPreferences.getInt(COMMENTS_NUMBER, 0);
		levelIndex = mPreferences.getInt(LEVEL_INDEX, 0);
		dateOfLastUpdates = mPreferences.getString(DATE_OF_LAST_UPDATES, "");
		
		playedDuels =  mPreferences.getInt(PLAYED_DUELS, 0);
		uploadedPictures = mPreferences.getInt(UPLOADED_PICTURES, 0);
		
		hasASponsor = mPreferences.getInt(HAS_A_SPONSOR, 0);
		
		sns_registered = mPreferences.getBoolean(SNS_REGISTERED, false);
		
		// With no stored package name, the context's own package name is used as the default.
		packageName = mPreferences.getString(PACKAGE_NAME, context.getPackageName());
		
		return this;
	}

	/**
	 * Writes every stored field in one editor and commits synchronously; commit's boolean result
	 * is ignored. A null String field is removed by putString, so the next load reads it back as
	 * "".
	 */
	public MyUserProfile saveMyUserProfile(Context context){
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		
		mEditor.putString(PASSWORD, password);
		mEditor.putString(TOKEN, token);
		mEditor.putString(TOKEN_USER, token_user);
		mEditor.putString(TOKEN_PASSWORD, token_password);
		mEditor.putString(TOKEN_SMS, token_sms);
		mEditor.putInt(DATE_OF_BIRTH_DAY, dateOfBirthDay);
		mEditor.putInt(DATE_OF_BIRTH_MONTH, dateOfBirthMonth);
		mEditor.putInt(DATE_OF_BIRTH_YEAR, dateOfBirthYear);
		mEditor.putString(LATITUDE, latitude);
		mEditor.putString(LONGITUDE, longitude);
		mEditor.putString(OPENID, openid);
		mEditor.putString(USERNAME, username);
		mEditor.putString(GENDER, gender);
		mEditor.putInt(LEVEL, level);
		mEditor.putString(CITY, city);
		mEditor.putString(PIC_FILE, picFile);
		mEditor.putInt(DUELS_NUMBER, duelsNumber);
		mEditor.putInt(WON_DUELS_NUMBER, wonDuelsNumber);
		mEditor.putInt(COMMENTS_NUMBER, commentsNumber);
		
		mEditor.putInt(LEVEL_INDEX, levelIndex);
		mEditor.putString(DATE_OF_LAST_UPDATES, dateOfLastUpdates);
		mEditor.putInt(PLAYED_DUELS, playedDuels);
		mEditor.putInt(UPLOADED_PICTURES, uploadedPictures);
		mEditor.putInt(HAS_A_SPONSOR, hasASponsor);
		mEditor.putString(PACKAGE_NAME, context.getPackageName());
		mEditor.putBoolean(SNS_REGISTERED, sns_registered);
		mEditor.commit();
		
		return this;
	}
	
	/**
	 * Clears storage only: each key gets "", 0 or false, while this object's fields keep their
	 * current values until getMySavedUserProfile is called again.
	 */
	public MyUserProfile resetMyUserProfile(Context context){
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		
		mEditor.putString(PASSWORD, "");
		mEditor.putString(TOKEN, "");
		mEditor.putString(TOKEN_USER, "");
		mEditor.putString(TOKEN_PASSWORD, "");
		mEditor.putString(TOKEN_SMS, "");
		mEditor.putInt(DATE_OF_BIRTH_DAY, 0);
		mEditor.putInt(DATE_OF_BIRTH_MONTH, 0);
		mEditor.putInt(DATE_OF_BIRTH_YEAR, 0);
		mEditor.putString(LATITUDE, "");
		mEditor.putString(LONGITUDE, "");
		mEditor.putString(OPENID, "");
		mEditor.putString(USERNAME, "");
		mEditor.putString(GENDER, "");
		mEditor.putInt(LEVEL, 0);
		mEditor.putString(CITY, "");
		mEditor.putString(PIC_FILE, "");
		mEditor.putInt(DUELS_NUMBER, 0);
		mEditor.putInt(WON_DUELS_NUMBER, 0);
		mEditor.putInt(COMMENTS_NUMBER, 0);
		mEditor.putInt(LEVEL_INDEX, 0);
		mEditor.putString(DATE_OF_LAST_UPDATES, "");
		mEditor.putInt(PLAYED_DUELS, 0);
		mEditor.putInt(UPLOADED_PICTURES, 0);
		mEditor.putInt(HAS_A_SPONSOR, 0);
		mEditor.putString(PACKAGE_NAME, context.getPackageName());
		mEditor.putBoolean(SNS_REGISTERED, false);
		
		mEditor.commit();
		
		return this;
	}

	/*
	 * Saves token_sms
	 */
	public MyUserProfile saveTokenSms(Context context){
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		
		mEditor.putString(TOKEN_SMS, token_sms);
		mEditor.commit();
		
		return this;
	}
	
	/*
	 * Saves last date of updates
	 */
	public MyUserProfile saveDateOfLastUpdates(Context context){
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		
		mEditor.putString(DATE_OF_LAST_UPDATES, dateOfLastUpdates);
		mEditor.commit();
		
		return this;
	}
	
	/*
	 * Increase by 1 the levelIndex when a duel is played
	 */
	public MyUserProfile increaseLevelIndexAfterDuelPlayed(Context context){		
		// A played duel adds 1 to the stored level index through addToLevelIndex.
		return addToLevelIndex(context, 1);
	}
	
	/*
	 * Increase by 2 the levelIndex when a duel is won
	 */
	public MyUserProfile increaseLevelIndexAfterDuelWon(Context context){		
		// A won duel adds 2 through the same helper; callers decide whether a win also counts as a
		// played duel.
		return addToLevelIndex(context, 2);
	}
	
	/**
	 * Adds to the value already in storage, not to the levelIndex field, which stays stale until
	 * the profile is reloaded. For example, a stored 13 plus 2 becomes 15, which getLevel maps to
	 * level 2 instead of 1.
	 */
	private MyUserProfile addToLevelIndex(Context context, int addToLevelIndex){		
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		
		mEditor.putInt(LEVEL_INDEX, mPreferences.getInt(LEVEL_INDEX, 0) + addToLevelIndex);
		mEditor.commit();
		
		return this;
	}
	
	/*
	 * Returns the level corresponding to a levelIndex (level 0 : pas gradue)
	 */
	public int getLevel(int levelIndex) {
		// Thresholds are exclusive upper bounds checked in ascending order: 14 gives level 1, 15
		// gives level 2, and 44 gives 2 while 45 gives 3. Negative input gives 0, and 5000 or more
		// gives the top level 29.
		int userLevel = 0;
		if (levelIndex < 0) {
			userLevel = 0;
		} else if(levelIndex >= 0 && levelIndex < 15) {
			userLevel = 1;
		} else if (levelIndex < 45) {
			userLevel = 2;
		} else if (levelIndex < 90) {
			userLevel = 3;
		} else if (levelIndex < 140) {
			userLevel = 4;
		} else if (levelIndex < 190) {
			userLevel = 5;
		} else if (levelIndex < 260) {
			userLevel = 6;
		} else if (levelIndex < 330) {
			userLevel = 7;
		} else if (levelIndex < 410) {
			userLevel = 8;
		} else if (levelIndex < 490) {
			userLevel = 9;
		} else if (levelIndex < 580) {
			userLevel = 10;
		} else if (levelIndex < 670) {
			userLevel = 11;
		} else if (levelIndex < 770) {
			userLevel = 12;
		} else if (levelIndex < 870) {
			userLevel = 13;
		} else if (levelIndex < 980) {
			userLevel = 14;
		} else if (levelIndex < 1100) {
			userLevel = 15;
		} else if (levelIndex < 1250) {
			userLevel = 16;
		} else if (levelIndex < 1400) {
			userLevel = 17;
		} else if (levelIndex < 1550) {
			userLevel = 18;
		} else if (levelIndex < 1700) {
			userLevel = 19;
		} else if (levelIndex < 1900) {
			userLevel = 20;
		} else if (levelIndex < 2100) {
			userLevel = 21;
		} else if (levelIndex < 2300) {
			userLevel = 22;
		} else if (levelIndex < 2700) {
			userLevel = 23;
		} else if (levelIndex < 3100) {
			userLevel = 24;
		} else if (levelIndex < 3500) {
			userLevel = 25;
		} else if (levelIndex < 4000) {
			userLevel = 26;
		} else if (levelIndex < 4500) {
			userLevel = 27;
		} else if (levelIndex < 5000) {
			userLevel = 28;
		} else if (levelIndex >= 5000) {
			userLevel = 29;
		}		
						
		return userLevel;
	}
	
	/**
	 * Reads the level_array resource and subtracts the current index from the entry at the current
	 * level's position. For index 20, getLevel returns 2, so the result is the integer in entry 2
	 * minus 20. Returns 0 when the level is beyond the array, and throws if that entry is not an
	 * integer.
	 */
	public int getMinLevelIndex(Context context, int currentLvelIndex){
		final String[] levelArr = context.getResources().getStringArray(R.array.level_array);
		int currentLevel = getLevel(currentLvelIndex);
		
		return currentLevel < levelArr.length 
				? Integer.parseInt(levelArr[currentLevel]) - currentLvelIndex
				: 0;
	}
	
	/*
	 * returns the local updates for this user profile
	 */
	public int[] getLocalUpdates(Context context){
		// Fixed order: duels, won duels, comments, level index.
		int[] localUpdates = new int[4];
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		
		localUpdates[0] = mPreferences.getInt(DUELS_NUMBER, 0);
		localUpdates[1] = mPreferences.getInt(WON_DUELS_NUMBER, 0);
		localUpdates[2] = mPreferences.getInt(COMMENTS_NUMBER, 0);
		// Unlike every other read of this key, which defaults to 0, a missing level index here
		// defaults to 1.
		localUpdates[3] = mPreferences.getInt(LEVEL_INDEX, 1);

		return localUpdates;
	}
	
	/*
	 * saves updates for this user profile
	 */
	public MyUserProfile saveUpdates(Context context, PicUpdates picUpdates){
		// Replaces the stored counters with the values in picUpdates rather than adding to them,
		// and sets the stored level from getLevelUpdates. The in-memory fields are not changed.
		SharedPreferences mPreferences = context.getSharedPreferences(MY_USER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		
		mEditor.putInt(DUELS_NUMBER, picUpdates.getDuelsNumber());
		mEditor.putInt(WON_DUELS_NUMBER, picUpdates.getWonDuelsNumber());
		mEditor.putInt(COMMENTS_NUMBER, picUpdates.getCommentsNumber());
		mEditor.putInt(LEVEL_INDEX, picUpdates.getLevelIndex());
		mEditor.putInt(LEVEL, picUpdates.getLevelUpdates());
		
		mEditor.commit();
		
		return this;
	}	

	/**
	 * Parcelling part
	 */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MyUserProfile createFromParcel(Parcel in) {
            return new MyUserProfile(in);
        }

        @Override
        public MyUserProfile[] newArray(int size) {
            return new MyUserProfile[size];
        }
    };
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Add here the fields to be saved
		super.writeToParcel(dest, flags);
		// The superclass writes first, then these values in this exact order; readFromParcel must
		// consume them in the same sequence or every later field is misread. latitude, longitude
		// and packageName are not parcelled.
		dest.writeString(password);
		dest.writeString(token);
		dest.writeString(token_user);
		dest.writeString(token_password);
		dest.writeString(token_sms);
		dest.writeInt(dateOfBirthDay);
		dest.writeInt(dateOfBirthMonth);
		dest.writeInt(dateOfBirthYear);
		dest.writeInt(duelsNumber);
		dest.writeInt(wonDuelsNumber);
		dest.writeInt(commentsNumber);
		dest.writeInt(levelIndex);
		dest.writeString(dateOfLastUpdates);
		dest.writeInt(hasASponsor);
		// Written as a boxed Boolean through writeValue, so the read side must use readValue and
		// cast rather than a primitive read.
		dest.writeValue(sns_registered);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		// Add here the fields to be restored
		super.readFromParcel(in);
		password = in.readString();
		token = in.readString();
		token_user = in.readString();
		token_password = in.readString();
		token_sms = in.readString();
		dateOfBirthDay = in.readInt();
		dateOfBirthMonth = in.readInt();
		dateOfBirthYear = in.readInt();
		duelsNumber = in.readInt();
		wonDuelsNumber = in.readInt();
		commentsNumber = in.readInt();
		levelIndex = in.readInt();
		dateOfLastUpdates = in.readString();
		hasASponsor = in.readInt();
		// The cast matches the Boolean written by writeToParcel; a null here would fail when
		// unboxed into the primitive field.
		sns_registered = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	/**
	 * Relies on the implicit no-argument superclass constructor and then restores both the
	 * superclass fields and these fields through readFromParcel.
	 */
	public MyUserProfile(Parcel in) {
		readFromParcel(in);
	}

}
