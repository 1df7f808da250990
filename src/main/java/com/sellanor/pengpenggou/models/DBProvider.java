/*
 * Keeps the app's local SQLite store of user profiles, pictures, picture categories and duels
 * behind one shared instance obtained through getInstance. The inner helper opens the database
 * file; on first creation it builds the four tables and seeds the category table from a bundled
 * asset, and on a version increase it drops and rebuilds them all. Writes follow one pattern: look
 * the row up by its key, then either update it with only the fields the model object has set, or
 * insert it with blanks filling every NOT NULL column. Reads turn cursor rows back into model
 * objects, and pics and duels resolve their linked profile and pic rows through further lookups,
 * so one duel read costs several queries.
 */
package com.sellanor.pengpenggou.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellanor.pengpenggou.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class DBProvider {
	// Database information
	public static final String DATABASE_NAME = "DuelStar.db";

	/**
	 * Table names. Duel rows refer to pic rows by pic file name, and pic rows refer to user
	 * profiles by openid; no foreign keys are declared, so the links are only resolved by lookups
	 * when reading.
	 */
	public static final String TABLE_NAME_USER_PROFILE = "user_profile";
	public static final String TABLE_NAME_PIC = "pic";
	public static final String TABLE_NAME_PIC_CATEGORY = "pic_categories";
	public static final String TABLE_NAME_DUEL = "duel";

	/**
	 * Column names are shared across tables: OPENID and PIC_FILE appear in both user_profile and
	 * pic, and LEVEL in both user_profile and pic_categories, so one constant can name a column in
	 * more than one schema.
	 */
	public static final String OPENID = "openid";
	public static final String USERNAME = "username";
	public static final String GENDER = "gender";
	public static final String AGE = "age";
	public static final String LEVEL = "level";
	public static final String CITY = "city";
	
	public static final String MARKETING_URL = "marketing_url";			
	public static final String PIC_FILE = "pic_file";
	public static final String PIC_COMMENT = "pic_comment";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String CREATION_DATE = "creation_date";
	/**
	 * Written from a boolean into a varchar column, so SQLite text affinity stores true as the
	 * text "1", which is what the favourite queries and the pic readers compare against.
	 */
	public static final String FAVORED = "favored";
	public static final String VIEWED = "viewed";
	public static final String PRICE = "price";	
	public static final String PLAYED_DUELS = "played_duels";
	public static final String WON_DUELS = "won_duels";
	public static final String N_COMMENTS = "n_comments";
	public static final String PLAYED_DUELS_DISPLAYED = "played_duels_displayed";
	public static final String WON_DUELS_DISPLAYED = "won_duels_displayed";
	public static final String N_COMMENTS_DISPLAYED = "n_comments_displayed";
	public static final String SNS_WON_DUELS = "sns_won_duels";
	public static final String SNS_LOST_DUELS = "sns_lost_duels";		
	public static final String PIC_CATEGORY_ID = "pic_category_id";
	public static final String FOLLOWEE = "followee";
	public static final String FOLLOWER = "follower";
	public static final String VIEW_CORR = "view_corr";
	
	/**
	 * Column names of pic_categories; its key column is called plain id.
	 */
	public static final String CATEGORY_ID = "id";
	public static final String CATEGORY_NAME = "name";
	public static final String CATEGORY_PIC = "picture";
	public static final String PARENT_ID = "parent_id";
	public static final String QUESTION = "question";
		
	/**
	 * Set from the device clock on every duel write and used as the newest-first sort key of every
	 * duel read.
	 */
	public static final String LOCAL_CREATION_DATE = "duel_time_stamp";	
	public static final String PIC1_PIC_FILE = "pic1_pic_file";
	public static final String PIC2_PIC_FILE = "pic2_pic_file";
	public static final String PIC_WINNER_PIC_FILE = "pic_winner_pic_file";
	public static final String DUEL_PRIZE_ID = "duel_prize_id";
	public static final String DUEL_QUESTION = "duel_question";
	public static final String DUEL_ID = "duel_id";
	/**
	 * Written from a boolean into a varchar column, so it holds the text "1" or "0"; the = 1 and =
	 * 0 filters still match because the untyped numeric literal takes the column's text affinity
	 * before comparing.
	 */
	public static final String DUEL_PLAYED = "duel_played";
	
	/**
	 * Parent id that marks a top-level category: rows whose parent_id equals this value form the
	 * first level.
	 */
	public static final int ROOT_PIC_CATEGORY = 20000;
	
	/**
	 * Non-static so that onCreate can reach mContext through the enclosing instance while seeding
	 * the categories; SQLiteOpenHelper calls onCreate or onUpgrade from inside
	 * getWritableDatabase.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{
		
		public DatabaseHelper(Context context, int databaseVersion){
			super(context, DATABASE_NAME, null, databaseVersion);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db){
			Log.d(getClass().getSimpleName(), "create table.");
			
			// Categories are seeded right after their table exists and before the duel table is
			// made; the seed goes through the db handed in, since mSQLiteDatabase is not yet
			// assigned while getWritableDatabase is still running.
			db.execSQL(DB_CREATE_USER_PROFILE);
			db.execSQL(DB_CREATE_PIC);
			db.execSQL(DB_CREATE_PIC_CATEGORY);
			
			initializeDBForPicCategories(db);			
			
			db.execSQL(DB_CREATE_DUEL);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			// On a version increase all four tables are dropped, so every stored profile, pic and
			// duel is lost, and onCreate then rebuilds them and seeds the categories again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USER_PROFILE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PIC);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PIC_CATEGORY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DUEL);
			onCreate(db);
		}
	}
	
	/**
	 * Every column is NOT NULL with no default, so an insert must supply each one; this is why
	 * insertOrUpdateUserProfile fills blanks before inserting. The follow flags and view_corr are
	 * kept as text.
	 */
	private static final String DB_CREATE_USER_PROFILE = "CREATE TABLE IF NOT EXISTS " + DBProvider.TABLE_NAME_USER_PROFILE + " ("
			+ DBProvider.OPENID + " varchar(255) PRIMARY KEY NOT NULL, " 
			+ DBProvider.USERNAME + " varchar(255) NOT NULL, " 
			+ DBProvider.GENDER + " varchar(255) NOT NULL, " 
			+ DBProvider.AGE + " int(11) NOT NULL, " 
			+ DBProvider.LEVEL + " int(11) NOT NULL, "
			+ DBProvider.CITY + " varchar(255) NOT NULL, "
			+ DBProvider.PIC_FILE + " varchar(255) NOT NULL, " 
			+ DBProvider.FOLLOWEE + " varchar(255) NOT NULL, " 
			+ DBProvider.FOLLOWER + " varchar(255) NOT NULL, " 
			+ DBProvider.VIEW_CORR + " varchar(255) NOT NULL  )";
	
	/**
	 * Keyed by pic_file, the name used everywhere to refer to a pic; creation_date holds the text
	 * produced by Utils.parseDateToString.
	 */
	private static final String DB_CREATE_PIC = "CREATE TABLE IF NOT EXISTS " + DBProvider.TABLE_NAME_PIC + " ("
			+ DBProvider.PIC_CATEGORY_ID + " int(11) NOT NULL, " 
			+ DBProvider.OPENID + " varchar(255) NOT NULL, "
			+ DBProvider.CREATION_DATE + " varchar(255) NOT NULL,"
			+ DBProvider.PIC_FILE + " varchar(255) PRIMARY KEY NOT NULL, " 
			+ DBProvider.PIC_COMMENT + " varchar(255) NOT NULL, " 
			+ DBProvider.MARKETING_URL +  " text NOT NULL, "
			+ DBProvider.LATITUDE + " varchar(255) NOT NULL, "
			+ DBProvider.LONGITUDE + " varchar(255) NOT NULL, "
			+ DBProvider.PLAYED_DUELS + " int(11) NOT NULL, "
			+ DBProvider.WON_DUELS + " int(11) NOT NULL, "
			+ DBProvider.N_COMMENTS + " int(11) NOT NULL, "
			+ DBProvider.PLAYED_DUELS_DISPLAYED + " int(11) NOT NULL, "
			+ DBProvider.WON_DUELS_DISPLAYED + " int(11) NOT NULL, "
			+ DBProvider.N_COMMENTS_DISPLAYED + " int(11) NOT NULL, "
			+ DBProvider.SNS_WON_DUELS + " int(11) NOT NULL, "
			+ DBProvider.SNS_LOST_DUELS + " int(11) NOT NULL, "
			+ DBProvider.VIEWED + " int8 NOT NULL, "
			+ DBProvider.FAVORED + " varchar(255) NOT NULL, "
			+ DBProvider.PRICE + " varchar(255) NOT NULL  )";

	/**
	 * Keyed by id; parent_id links each category to its parent, with ROOT_PIC_CATEGORY as the
	 * parent of the top level.
	 */
	private static final String DB_CREATE_PIC_CATEGORY = "CREATE TABLE IF NOT EXISTS " + DBProvider.TABLE_NAME_PIC_CATEGORY + " ("
			+ DBProvider.CATEGORY_ID + " int(11) PRIMARY KEY NOT NULL, " 
			+ DBProvider.CATEGORY_NAME + " varchar(255) NOT NULL, " 
			+ DBProvider.CATEGORY_PIC + " varchar(255) NOT NULL, " 
			+ DBProvider.PARENT_ID + " int(11) NOT NULL, "
			+ DBProvider.QUESTION + " varchar(255) NOT NULL, "
			+ DBProvider.LEVEL + " int(11) NOT NULL)";
	
	/**
	 * Keyed by duel_id; the two pics and the winner are stored as pic file names and resolved
	 * against the pic table when a duel is read.
	 */
	private static final String DB_CREATE_DUEL = "CREATE TABLE IF NOT EXISTS " + DBProvider.TABLE_NAME_DUEL + " ("
			+ DBProvider.DUEL_ID + " varchar(255) PRIMARY KEY NOT NULL, "
			+ DBProvider.PIC_CATEGORY_ID + " int(11) NOT NULL, " 
			+ DBProvider.PIC1_PIC_FILE + " varchar(255) NOT NULL, " 
			+ DBProvider.PIC2_PIC_FILE + " varchar(255) NOT NULL, " 
			+ DBProvider.PIC_WINNER_PIC_FILE + " varchar(255) NOT NULL, "
			+ DBProvider.DUEL_PRIZE_ID + " int(11) NOT NULL, "
			+ DBProvider.DUEL_QUESTION + " varchar(255) NOT NULL, "
			+ DBProvider.CREATION_DATE + " varchar(255) NOT NULL, "
			+ DBProvider.LOCAL_CREATION_DATE + " long NOT NULL, "
			+ DBProvider.DUEL_PLAYED + " varchar(255) NOT NULL " + " )";

	/**
	 * The single shared instance, created lazily by getInstance and not replaced afterwards.
	 */
	private static DBProvider dBProvider = null;

	/**
	 * Needed for asset access when onCreate seeds the categories.
	 */
	private Context mContext = null;
	private SQLiteDatabase mSQLiteDatabase = null;
	private DatabaseHelper mDatabaseHelper = null;

	/**
	 * Read only when the instance is built, so changing it after the first getInstance call has no
	 * effect on the open database; a higher value at first open triggers onUpgrade and wipes all
	 * tables.
	 */
	public static int DATABASE_VERSION = 1;

	/**
	 * mContext must be set before getWritableDatabase, because opening a fresh database runs
	 * onCreate, which reads the category asset through mContext. On a new instance both fields
	 * start null, so both null checks pass.
	 */
	private DBProvider(Context context) {
		Log.d(this.getClass().getSimpleName(), "Open DBProvider");
		mContext = context;

		if (mDatabaseHelper == null) {
			mDatabaseHelper = new DatabaseHelper(mContext,
					DATABASE_VERSION);
		}

		if (mSQLiteDatabase == null) {
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		}
	}

	/**
	 * Synchronized so two threads cannot both build an instance. Only the context of the first
	 * call is kept; contexts passed later are ignored.
	 */
	public static synchronized DBProvider getInstance(Context context) {
		if (dBProvider == null) {
			dBProvider = new DBProvider(context);
		}
		return dBProvider;
	}

	/**
	 * Clears duels, pics and profiles but keeps the seeded category table, so the category tree
	 * survives a reset.
	 */
	public synchronized void reset() {	
		mSQLiteDatabase.delete(TABLE_NAME_DUEL, null, null);
		mSQLiteDatabase.delete(TABLE_NAME_PIC, null, null);
		mSQLiteDatabase.delete(TABLE_NAME_USER_PROFILE, null, null);
	}

	// ***************************************************************
	// User Profile table
	// ***************************************************************
	private synchronized boolean queryUserProfileById(String openid) {
		// Reports whether a profile row with this openid exists; a null id counts as absent.
		// sqlEscapeString wraps the value in quotes and doubles any embedded quote, so the id is
		// matched as a literal string.
		if (openid == null) {
			return false;
		}
		Log.i(this.getClass().getSimpleName(), "query userprofile by id");

		// List the conditions of columns and their values.
		String selection = DBProvider.OPENID + " = " + DatabaseUtils.sqlEscapeString(openid);
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_USER_PROFILE, null,
				selection, null, null, null, null);
		boolean isContained = mCursor.moveToFirst();
		mCursor.close();

		return isContained;
	}

	/**
	 * Returns the number of rows updated when the profile exists, the new row id when it is
	 * inserted, and -1 when the profile or its openid is null or the write fails. Null strings and
	 * a zero age or level count as not given: an update leaves those stored columns as they are,
	 * while an insert writes empty text or 0.
	 */
	public synchronized long insertOrUpdateUserProfile(UserProfile userProfile) {
		Log.i(this.getClass().getSimpleName(), "insert or update userprofile");
		long result = -1;
		// The primary key can not be null.
		if (userProfile == null || userProfile.openid == null) {
			return result;
		}

		ContentValues values = new ContentValues();

		values.put(OPENID, userProfile.openid);
		if (userProfile.username != null) {
			values.put(USERNAME, userProfile.username);
		}
		if (userProfile.gender != null) {
			values.put(GENDER, userProfile.gender);
		}
		if (userProfile.age != 0) {
			values.put(AGE, userProfile.age);
		}
		if (userProfile.level != 0) {
			values.put(LEVEL, userProfile.level);
		}
		if (userProfile.city != null) {
			values.put(CITY, userProfile.city);
		}
		if (userProfile.picFile != null) {
			values.put(PIC_FILE, userProfile.picFile);
		}
		
		// The follow flags and view_corr are written on every call as text, so an update always
		// overwrites them; the followee and follower text is what the followee and follower
		// queries below match.
		values.put(FOLLOWEE, String.valueOf(userProfile.followee));
		values.put(FOLLOWER, String.valueOf(userProfile.follower));
		
		values.put(VIEW_CORR, String.valueOf(userProfile.viewCorr));

		// The existence check picks between update and insert; since this method holds the
		// instance lock across both steps, another thread writing through this class cannot add
		// the same row in between.
		Boolean isContained = queryUserProfileById(userProfile.openid);

		if (isContained) {
			try {
				String constrain = OPENID + " = "
						+ DatabaseUtils.sqlEscapeString(userProfile.openid);
				// update returns the count of rows changed, at most 1 here because openid is the
				// key.
				result = mSQLiteDatabase.update(TABLE_NAME_USER_PROFILE,
						values, constrain, null);
			} catch (SQLException e) {
				Log.e(DATABASE_NAME, "SQLException for update");
				result = -1;
			}
		} else {
			try {
				// Blanks are needed only on insert, since the NOT NULL columns have no defaults;
				// the AGE and LEVEL puts write the same 0 the profile holds, but make sure the
				// column is present in the insert.
				if (userProfile.username == null) {
					values.put(USERNAME, "");
				}
				if (userProfile.gender == null) {
					values.put(GENDER, "");
				}
				if (userProfile.age == 0) {
					values.put(AGE, 0);
				}
				if (userProfile.level == 0) {
					values.put(LEVEL, 0);
				}
				if (userProfile.city == null) {
					values.put(CITY, "");
				}
				if (userProfile.picFile == null) {
					values.put(PIC_FILE, "");
				}
				// insert reports a failed write, such as a constraint violation, by returning -1
				// rather than throwing.
				result = mSQLiteDatabase.insert(TABLE_NAME_USER_PROFILE, null,
						values);
			} catch (SQLException e) {
				Log.e(DATABASE_NAME, "SQLException for insert");
				result = -1;
			}
		}

		return result;
	}

	/**
	 * Uses the selection text as the raw WHERE clause, so callers must escape values themselves; a
	 * null selection returns every profile. Rows come back sorted by openid descending, and no
	 * match yields an empty list rather than null.
	 */
	private synchronized ArrayList<UserProfile> fetchUserProfileBySelection(
			String selection) {
		Log.i(this.getClass().getSimpleName(),
				"fetch user profile by selection");
		ArrayList<UserProfile> userProfileList = new ArrayList<UserProfile>();

		String[] columns = new String[] { OPENID, USERNAME, GENDER, AGE, LEVEL, CITY, PIC_FILE, FOLLOWEE, FOLLOWER, VIEW_CORR };
		String orderBy = OPENID + " DESC";

		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_USER_PROFILE, columns,
				selection, null, null, null, orderBy);
		
		Log.d(getClass().getSimpleName(), "cursor: " + mCursor);
		
		if (mCursor.moveToFirst()) {
			Log.d(this.getClass().getSimpleName(), "Move to First.");
			do {
				UserProfile userProfile = new UserProfile();

				userProfile.openid = mCursor.getString(mCursor
						.getColumnIndex(OPENID));
				userProfile.username = mCursor.getString(mCursor
						.getColumnIndex(USERNAME));
				userProfile.gender = mCursor.getString(mCursor
						.getColumnIndex(GENDER));
				userProfile.age = mCursor.getInt(mCursor
						.getColumnIndex(AGE));
				userProfile.level = mCursor.getInt(mCursor
						.getColumnIndex(LEVEL));
				userProfile.city = mCursor.getString(mCursor
						.getColumnIndex(CITY));
				userProfile.picFile = mCursor.getString(mCursor
						.getColumnIndex(PIC_FILE));
				
				// An empty or null flag leaves the profile's own default in place; otherwise
				// Boolean.parseBoolean gives true only for the text "true", ignoring case.
				String followee = mCursor.getString(mCursor.getColumnIndex(FOLLOWEE));
				if ((followee != null) && (!followee.equals(""))) {
					userProfile.followee = Boolean.parseBoolean(followee);
				}
				String follower = mCursor.getString(mCursor.getColumnIndex(FOLLOWER));
				if ((follower != null) && (!follower.equals(""))) {
					userProfile.follower = Boolean.parseBoolean(follower);
				}
				
				// view_corr is stored as text but read with getFloat, which has SQLite convert the
				// stored text to a number.
				userProfile.viewCorr = mCursor.getFloat(mCursor
						.getColumnIndex(VIEW_CORR));
				
				userProfileList.add(userProfile);
			} while (mCursor.moveToNext() == true);
		}

		mCursor.close();
		return userProfileList;
	}

	/**
	 * Returns null both for a null id and when no row matches: the empty list makes get(0) throw
	 * IndexOutOfBoundsException, which is caught and leaves the result null.
	 */
	public UserProfile fetchUserProfileByOpenid(String openid) {
		if (openid == null) {
			return null;
		}
		Log.i(this.getClass().getSimpleName(), "fetch user profile by open id");

		String selection = DBProvider.OPENID + " = " + DatabaseUtils.sqlEscapeString(openid);
		UserProfile userProfile = null;
		try {
			userProfile = fetchUserProfileBySelection(selection).get(0);
		} catch (IndexOutOfBoundsException e) {

		}

		return userProfile;
	}

	public ArrayList<UserProfile> fetchUserProfileAsMyFollowees() {
		Log.i(this.getClass().getSimpleName(),
				"fetch user profile as my followees");
	
		// Matches the text "true" that insertOrUpdateUserProfile writes for a set followee flag.
		String selection = FOLLOWEE + " = '" + "true" + "'";
		return fetchUserProfileBySelection(selection);		
	}
	
	public ArrayList<UserProfile> fetchUserProfileAsMyFollowers() {
		Log.i(this.getClass().getSimpleName(),
				"fetch user profile as my follewers");
	
		String selection = FOLLOWER + " = '" + "true" + "'";
		return fetchUserProfileBySelection(selection);		
	}
	
	/**
	 * Upserts each profile in list order; a null list is ignored, and a null element or one
	 * without an openid makes insertOrUpdateUserProfile return -1 and is passed over.
	 */
	public void insertOrUpdateFriends(ArrayList<UserProfile> friendsArray) {
		Log.i(this.getClass().getSimpleName(),
				"insert or update array friend");
		
		if (friendsArray != null) {		
			for (int i = 0; i < friendsArray.size(); i++) {
				UserProfile userProfile = friendsArray.get(i);
				insertOrUpdateUserProfile(userProfile);
			}		
		}
	}

	// ***************************************************************
	// Pic table
	// ***************************************************************
	private synchronized boolean queryPicByPicFile(String picFile) {
		// String.valueOf turns a null name into the text "null", so the query still runs and
		// matches only a pic stored under that text.
		Log.i(this.getClass().getSimpleName(), "query pic by pic file");

		String selection = PIC_FILE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(picFile));
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC, null, selection,
				null, null, null, null);
		boolean isContained = mCursor.moveToFirst();
		mCursor.close();

		return isContained;
	}

	/**
	 * Does nothing for a null pic or one without a file name, which is the table key. The owner's
	 * profile is upserted first so that the openid stored on the pic has a profile row for
	 * fetchPicsBySelection to resolve.
	 */
	public synchronized void insertOrUpdatePic(Pic pic) {
		Log.i(this.getClass().getSimpleName(), "insert or update pic");
		if ((pic == null) || (pic.getPicFileName() == null)) {
			return;
		}

		// The UserProfile should be exist.
		if (pic.getUserProfile() != null) {
			insertOrUpdateUserProfile(pic.getUserProfile());
		}

		ContentValues values = new ContentValues();

		// The primary key should not be null
		values.put(PIC_FILE, pic.getPicFileName());

		// As with profiles, a zero count or null text counts as not given: on update the stored
		// column is kept, on insert the blanks below fill it. So through this method an update can
		// change a counter but cannot set it back to 0.
		if (pic.getPicCategoryId() != 0) {
			values.put(PIC_CATEGORY_ID, pic.getPicCategoryId());
		}
		if ((pic.getUserProfile() != null)
				&& (pic.getUserProfile().openid != null)) {
			values.put(OPENID, pic.getUserProfile().openid);
		}
		if (pic.getCreationDate() != null) {
			values.put(CREATION_DATE, Utils.parseDateToString(pic.getCreationDate()));
		}
		if (pic.getPicComment() != null) {
			values.put(PIC_COMMENT, pic.getPicComment());
		}
		if (pic.getMarketingUrl() != null) {
			values.put(MARKETING_URL, pic.getMarketingUrl());
		}
		if (pic.getLatitude() != null) {
			values.put(LATITUDE, pic.getLatitude());
		}
		if (pic.getLongitude() != null) {
			values.put(LONGITUDE, pic.getLongitude());
		}
		if (pic.getPlayedDuels() != 0) {
			values.put(PLAYED_DUELS, pic.getPlayedDuels());
		}
		if (pic.getWonDuels() != 0) {
			values.put(WON_DUELS, pic.getWonDuels());
		}		
		if (pic.getNComments() != 0) {
			values.put(N_COMMENTS, pic.getNComments());
		}
		if (pic.getPlayedDuelsDisplayed() != 0) {
			values.put(PLAYED_DUELS_DISPLAYED, pic.getPlayedDuelsDisplayed());
		}
		if (pic.getWonDuelsDisplayed() != 0) {
			values.put(WON_DUELS_DISPLAYED, pic.getWonDuelsDisplayed());
		}
		if (pic.getNCommentsDisplayed() != 0) {
			values.put(N_COMMENTS_DISPLAYED, pic.getNCommentsDisplayed());
		}
		if (pic.getSnsWonDuels() != 0) {
			values.put(SNS_WON_DUELS, pic.getSnsWonDuels());
		}
		if (pic.getSnsLostDuels() != 0) {
			values.put(SNS_LOST_DUELS, pic.getSnsLostDuels());
		}
		if (pic.getViewed() != 0) {
			values.put(VIEWED, pic.getViewed());
		}
		// The favourite flag is written on every call, so an update always replaces the stored
		// flag with the pic's current value.
		values.put(FAVORED, pic.isFavored());
		if (pic.getPrice() != 0) {
			values.put(PRICE, pic.getPrice());
		}		

		// The key lookup decides between update and insert, under the same lock as the write.
		Boolean isContained = queryPicByPicFile(pic.getPicFileName());
		long result = -1;
		if (isContained) {
			try {
				String constrain = PIC_FILE + " = " + DatabaseUtils.sqlEscapeString(pic.getPicFileName());
				result = mSQLiteDatabase.update(TABLE_NAME_PIC, values,
						constrain, null);
			} catch (SQLException e) {
				Log.e(DATABASE_NAME, "SQLException for update");
			}
		} else {
			try {
				// Each NOT NULL column the pic left unset gets a blank here so the insert can
				// succeed; a pic without an owner is stored with an empty openid, which later
				// resolves to a profile only if one is stored under an empty openid.
				if (pic.getPicCategoryId() == 0) {
					values.put(PIC_CATEGORY_ID, 0);
				}
				if ((pic.getUserProfile() == null)
						|| (pic.getUserProfile().openid == null)) {
					values.put(OPENID, "");
				}
				if (pic.getCreationDate() == null) {
					values.put(CREATION_DATE, "");
				}
				if (pic.getPicFileName() == null) {
					values.put(PIC_FILE, "");
				}
				if (pic.getPicComment() == null) {
					values.put(PIC_COMMENT, "");
				}
				if (pic.getMarketingUrl() == null) {
					values.put(MARKETING_URL, "");
				}
				if (pic.getLatitude() == null) {
					values.put(LATITUDE, "");
				}
				if (pic.getLongitude() == null) {
					values.put(LONGITUDE, "");
				}
				if (pic.getPlayedDuels() == 0) {
					values.put(PLAYED_DUELS, 0);
				}
				if (pic.getWonDuels() == 0) {
					values.put(WON_DUELS, 0);
				}
				if (pic.getNComments() == 0) {
					values.put(N_COMMENTS, 0);
				}				
				if (pic.getPlayedDuelsDisplayed() == 0) {
					values.put(PLAYED_DUELS_DISPLAYED, 0);
				}
				if (pic.getWonDuelsDisplayed() == 0) {
					values.put(WON_DUELS_DISPLAYED, 0);
				}
				if (pic.getNCommentsDisplayed() == 0) {
					values.put(N_COMMENTS_DISPLAYED, 0);
				}
				if (pic.getSnsWonDuels() == 0) {
					values.put(SNS_WON_DUELS, 0);
				}
				if (pic.getSnsLostDuels()  == 0) {
					values.put(SNS_LOST_DUELS, 0);
				}
				if (pic.getViewed() == 0) {
					values.put(VIEWED, 0);
				}	
				if (pic.isFavored() == false) {
					values.put(FAVORED, "false");
				}
				if (pic.getPrice() ==  0) {
					values.put(PRICE, 0L);
				}					
				result = mSQLiteDatabase.insert(TABLE_NAME_PIC, null, values);				
			} catch (SQLException e) {
				Log.e(DATABASE_NAME, "SQLException for insert");
			}
		}

	}
	
	/**
	 * Upserts each pic in list order; a null list is ignored and a null element is passed over by
	 * insertOrUpdatePic.
	 */
	public void insertOrUpdateArrayPic(ArrayList<Pic> arrayUpdatedPic) {
		Log.i(this.getClass().getSimpleName(), "insert or update array pic");
		
		if (arrayUpdatedPic != null) {
			for (int i = 0; i < arrayUpdatedPic.size(); i++) {
				Pic pic = arrayUpdatedPic.get(i);
				insertOrUpdatePic(pic);
			}
		}
	}

	/**
	 * Uses the selection as the raw WHERE clause with no ordering, so callers must escape values
	 * themselves and should not rely on row order. For each row it also looks up the owner's
	 * profile, one extra query per pic; the nested call takes the same monitor, which Java allows
	 * because the lock is reentrant.
	 */
	public synchronized ArrayList<Pic> fetchPicsBySelection(String selection) {
		Log.i(this.getClass().getSimpleName(), "fetch pics by selection");
		ArrayList<Pic> picList = new ArrayList<Pic>();

		String[] columns = new String[] { PIC_CATEGORY_ID, OPENID,
				CREATION_DATE, PIC_FILE, PIC_COMMENT, MARKETING_URL,
				PLAYED_DUELS, LATITUDE, LONGITUDE, PLAYED_DUELS, WON_DUELS, N_COMMENTS,
				PLAYED_DUELS_DISPLAYED, WON_DUELS_DISPLAYED, N_COMMENTS_DISPLAYED,
				SNS_WON_DUELS, SNS_LOST_DUELS, VIEWED, FAVORED, PRICE };
	
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC, columns,
				selection, null, null, null, null);

		if (mCursor.moveToFirst()) {
			do {
				Pic pic = new Pic();

				pic.setPicCategoryId(mCursor.getInt(mCursor
						.getColumnIndex(PIC_CATEGORY_ID)));

				UserProfile up = fetchUserProfileByOpenid(mCursor
						.getString(mCursor.getColumnIndex(OPENID)));

				pic.setUserProfile(up);

				pic.setCreationDate(Utils.parseStringToDate(mCursor.getString(mCursor
						.getColumnIndex(CREATION_DATE)),false));

				pic.setPicFileName(mCursor.getString(mCursor
						.getColumnIndex(PIC_FILE)));
				pic.setPicComment(mCursor.getString(mCursor
						.getColumnIndex(PIC_COMMENT)));
				pic.setMarketingUrl(mCursor.getString(mCursor
						.getColumnIndex(MARKETING_URL)));
				pic.setLatitude(mCursor.getString(mCursor
						.getColumnIndex(LATITUDE)));
				pic.setLongitude(mCursor.getString(mCursor
						.getColumnIndex(LONGITUDE)));
				pic.setPlayedDuels(mCursor.getInt(mCursor
						.getColumnIndex(PLAYED_DUELS)));
				pic.setWonDuels(mCursor.getInt(mCursor
						.getColumnIndex(WON_DUELS)));
				pic.setNComments(mCursor.getInt(mCursor
						.getColumnIndex(N_COMMENTS)));
				pic.setPlayedDuelsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(PLAYED_DUELS_DISPLAYED)));
				pic.setWonDuelsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(WON_DUELS_DISPLAYED)));
				pic.setNCommentsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(N_COMMENTS_DISPLAYED)));
				pic.setSnsWonDuels(mCursor.getInt(mCursor
						.getColumnIndex(SNS_WON_DUELS)));
				pic.setSnsLostDuels(mCursor.getInt(mCursor
						.getColumnIndex(SNS_LOST_DUELS)));
				pic.setViewed(mCursor.getLong(mCursor
						.getColumnIndex(VIEWED)));
				// Only the stored text "1", which a true flag becomes in this text column, marks
				// the pic as favoured; any other value leaves the Pic at its default.
				if ("1".equals(mCursor.getString(mCursor
						.getColumnIndex(FAVORED))))
					pic.setFavored(true);
				pic.setPrice(mCursor.getDouble(mCursor
						.getColumnIndex(PRICE)));
				
				picList.add(pic);
			} while (mCursor.moveToNext() == true);

		}
		mCursor.close();
		return picList;
	}

	/**
	 * Returns the page of matching pics from row position offset up to, but not including,
	 * position totalSize, ordered by viewed value descending. For example offset 40 and totalSize
	 * 60 read positions 40 through 59, at most 20 pics, and fewer when the matches run out.
	 */
	private synchronized ArrayList<Pic> fetchPicsBySelectionWithLimit(String selection, String limit, int offset,
			int totalSize){
		Log.i(this.getClass().getSimpleName(), "fetch duel by fetchDuelBySelectionWithLimit");

		ArrayList<Pic> picList = new ArrayList<Pic>();

		String[] columns = new String[] { PIC_CATEGORY_ID, OPENID,
				CREATION_DATE, PIC_FILE, PIC_COMMENT, MARKETING_URL,
				PLAYED_DUELS, LATITUDE, LONGITUDE, PLAYED_DUELS, WON_DUELS, N_COMMENTS,				
				PLAYED_DUELS_DISPLAYED, WON_DUELS_DISPLAYED, N_COMMENTS_DISPLAYED,
				SNS_WON_DUELS, SNS_LOST_DUELS, VIEWED, FAVORED, PRICE };
		String orderBy = VIEWED + " DESC";

		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC, columns, selection,
				null, null, null, orderBy, limit);

		// count follows the cursor position; because the loop body runs before the check, the row
		// at offset is read even when totalSize is not larger than offset.
		int count = offset;
		// With limit null, the query returns every matching row. Paging is done by moving the cursor
		// to offset and counting rows from there up to totalSize; an offset past the end yields an
		// empty list.
		if (mCursor.moveToPosition(offset)) {
			do {
				Pic pic = new Pic();

				pic.setPicCategoryId(mCursor.getInt(mCursor
						.getColumnIndex(PIC_CATEGORY_ID)));

				UserProfile up = fetchUserProfileByOpenid(mCursor
						.getString(mCursor.getColumnIndex(OPENID)));

				pic.setUserProfile(up);

				pic.setCreationDate(Utils.parseStringToDate(mCursor.getString(mCursor
						.getColumnIndex(CREATION_DATE)),false));

				pic.setPicFileName(mCursor.getString(mCursor
						.getColumnIndex(PIC_FILE)));
				pic.setPicComment(mCursor.getString(mCursor
						.getColumnIndex(PIC_COMMENT)));
				pic.setMarketingUrl(mCursor.getString(mCursor
						.getColumnIndex(MARKETING_URL)));
				pic.setLatitude(mCursor.getString(mCursor
						.getColumnIndex(LATITUDE)));
				pic.setLongitude(mCursor.getString(mCursor
						.getColumnIndex(LONGITUDE)));
				pic.setPlayedDuels(mCursor.getInt(mCursor
						.getColumnIndex(PLAYED_DUELS)));
				pic.setWonDuels(mCursor.getInt(mCursor
						.getColumnIndex(WON_DUELS)));
				pic.setNComments(mCursor.getInt(mCursor
						.getColumnIndex(N_COMMENTS)));				
				pic.setPlayedDuelsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(PLAYED_DUELS_DISPLAYED)));
				pic.setWonDuelsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(WON_DUELS_DISPLAYED)));
				pic.setNCommentsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(N_COMMENTS_DISPLAYED)));
				pic.setSnsWonDuels(mCursor.getInt(mCursor
						.getColumnIndex(SNS_WON_DUELS)));
				pic.setSnsLostDuels(mCursor.getInt(mCursor
						.getColumnIndex(SNS_LOST_DUELS)));
				pic.setViewed(mCursor.getLong(mCursor
						.getColumnIndex(VIEWED)));
				if ("1".equals(mCursor.getString(mCursor
						.getColumnIndex(FAVORED))))
					pic.setFavored(true);
				pic.setPrice(mCursor.getDouble(mCursor
						.getColumnIndex(PRICE)));
				
				picList.add(pic);

				count++;
			} while (mCursor.moveToNext() == true && count < totalSize);

		}
		mCursor.close();
		return picList;
	}
	
	/**
	 * Returns the single pic stored under this file name, or null when there is none, by taking
	 * the first element of fetchPicsBySelection and catching the IndexOutOfBoundsException an
	 * empty list throws. Duel reads rely on this null to leave a missing pic or winner unset.
	 */
	public synchronized Pic fetchDataByPicFile(String picFile) {
		Log.i(this.getClass().getSimpleName(), "fetch pic by pic file");
		String selection = PIC_FILE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(picFile));
		Pic pic = null;
		try{	
			pic = fetchPicsBySelection(selection).get(0);
		}
		catch(IndexOutOfBoundsException e)
		{
			
		}

		return pic;
	}

	/**
	 * Takes the first unviewed pic in the category, or null with a log line when there is none;
	 * fetchPicsBySelection sets no order, so which unviewed pic comes first is up to SQLite.
	 */
	public synchronized Pic fetchUnviewedPic(int categoryId) {
		Pic pic = null;
		try{
			pic = fetchUnviewedPicFiles(categoryId).get(0);
			
		} catch(IndexOutOfBoundsException e){
			Log.i(this.getClass().getSimpleName(), "No picture");
		}
		return pic;
	}
	
	public synchronized ArrayList<Pic> fetchUnviewedPicFiles(int categoryId) {
		Log.i(this.getClass().getSimpleName(),
				"fetch unviewed pic files by category id");

		// The category id is quoted as text but still matches, because pic_category_id has integer
		// affinity and SQLite converts the text operand to a number before comparing; viewed = 0
		// keeps pics never marked as viewed.
		String selection = "( " + PIC_CATEGORY_ID + " = '" + categoryId + "' ) and ( " + VIEWED + " = 0 )";
		return fetchPicsBySelection(selection);
	}
	
	public synchronized int fetchUnviewedPicQuantity(int categoryId) {
		Log.i(this.getClass().getSimpleName(), "fetch duel quantity");
		
		// Counts the same rows fetchUnviewedPicFiles returns; counting pic_category_id counts
		// every row because that column is NOT NULL. An aggregate query returns exactly one row
		// even with no match, so moveToFirst needs no check.
		Cursor mCount = mSQLiteDatabase.rawQuery("select count(" +PIC_CATEGORY_ID+ ") from " + TABLE_NAME_PIC + " where "+ PIC_CATEGORY_ID + " =" + categoryId +" and ("+VIEWED+" = 0)", null);
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		
		return count;
	}
	
	/**
	 * Pages through the unviewed pics of a category: snippet is the page size and offset the first
	 * position, so the end position passed on is snippet + offset, and snippet 10 with offset 20
	 * returns positions 20 to 29. Every row here has viewed 0, so the viewed ordering does not fix
	 * their order.
	 */
	public synchronized ArrayList<Pic> fetchUnviewedPicsByLimits(int categoryId, int snippet, int offset){
		Log.i(this.getClass().getSimpleName(), "fetch unviewed pics by limits");
		
		String selection = "( " + PIC_CATEGORY_ID + " = '" + categoryId + "' ) and ( " + VIEWED + " = 0 )";		
			
		return fetchPicsBySelectionWithLimit(selection, null, offset, snippet + offset);
	}
	
	/**
	 * Same paging over the category's pics with a non-zero viewed value; '0' is compared as a
	 * number because viewed has integer affinity, and the viewed descending order puts the most
	 * viewed first.
	 */
	public synchronized ArrayList<Pic> fetchViewedPicsByLimits(int categoryId, int snippet, int offset){
		Log.i(this.getClass().getSimpleName(), "fetch unviewed pics by limits");
		
		String selection = "( " + PIC_CATEGORY_ID + " = '" + categoryId + "' ) and ( " + VIEWED + " != '0' )";		
			
		return fetchPicsBySelectionWithLimit(selection, null, offset, snippet + offset);
	}
	
	public synchronized ArrayList<Pic> fetchMyFavoritePics() {
		Log.i(this.getClass().getSimpleName(),
				"fetch unviewed pic files by category id");

		// Matches the text "1" that a true favourite flag becomes in the varchar column.
		String selection = FAVORED + " = '1'";
		return fetchPicsBySelection(selection);
	}
	
	public synchronized int fetchMyFavoritePicQuantity() {
		Log.i(this.getClass().getSimpleName(), "fetch my favorite pics' quantity");
		
		// Counts the rows fetchMyFavoritePics returns, using the same "1" match; the aggregate
		// always yields one row.
		Cursor mCount = mSQLiteDatabase.rawQuery("select count(" +PIC_CATEGORY_ID+ ") from " + TABLE_NAME_PIC + " where "+ FAVORED + " = '1'", null);
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		
		return count;
	}	
	
	/**
	 * Returns null when there is no profile or openid, otherwise a possibly empty list of the pics
	 * owned by that openid. first is the starting row position and totalToRetrieved the number of
	 * pics to return, unlike the other paged reads, where the second number is an end position:
	 * first 10 with totalToRetrieved 5 reads positions 10 through 14. These pics carry no user
	 * profile.
	 */
	public synchronized ArrayList<Pic> fetchMyPics(MyUserProfile myUserProfile, int first, int totalToRetrieved) {
		Log.i(this.getClass().getSimpleName(), "fetch my pictures");
		if ((myUserProfile == null) || (myUserProfile.openid == null)) {
			return null;
		}
		
		ArrayList<Pic> picList = new ArrayList<Pic>();
		
		String selection = OPENID + " = " + DatabaseUtils.sqlEscapeString(myUserProfile.openid);
		String[] columns = new String[] { PIC_CATEGORY_ID, OPENID,
				CREATION_DATE, PIC_FILE, PIC_COMMENT, MARKETING_URL,
				PLAYED_DUELS, LATITUDE, LONGITUDE, PLAYED_DUELS, WON_DUELS, N_COMMENTS,
				PLAYED_DUELS_DISPLAYED, WON_DUELS_DISPLAYED, N_COMMENTS_DISPLAYED,
				SNS_WON_DUELS, SNS_LOST_DUELS, VIEWED, FAVORED, PRICE };
		// No ordering is given, so the positions that first counts are in whatever order SQLite
		// returns the rows.
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC, columns,
				selection, null, null, null, null);

		int count = 0;
		// A fresh cursor sits before the first row at position -1, so moving first + 1 rows lands
		// on position first; move returns false when that is past the end, which gives an empty
		// list.
		if (mCursor.move(first+1)) {
			do {
				// previousCount exceeds count only if the increment wraps past Integer.MAX_VALUE,
				// which ends the loop.
				int previousCount = count++;
				if (previousCount > count)
					break;

				Pic pic = new Pic();

				pic.setPicCategoryId(mCursor.getInt(mCursor
						.getColumnIndex(PIC_CATEGORY_ID)));

				pic.setCreationDate(Utils.parseStringToDate(mCursor.getString(mCursor
						.getColumnIndex(CREATION_DATE)),false));

				pic.setPicFileName(mCursor.getString(mCursor
						.getColumnIndex(PIC_FILE)));
				pic.setPicComment(mCursor.getString(mCursor
						.getColumnIndex(PIC_COMMENT)));
				pic.setMarketingUrl(mCursor.getString(mCursor
						.getColumnIndex(MARKETING_URL)));
				pic.setLatitude(mCursor.getString(mCursor
						.getColumnIndex(LATITUDE)));
				pic.setLongitude(mCursor.getString(mCursor
						.getColumnIndex(LONGITUDE)));
				pic.setPlayedDuels(mCursor.getInt(mCursor
						.getColumnIndex(PLAYED_DUELS)));
				pic.setWonDuels(mCursor.getInt(mCursor
						.getColumnIndex(WON_DUELS)));
				pic.setNComments(mCursor.getInt(mCursor
						.getColumnIndex(N_COMMENTS)));
				pic.setPlayedDuelsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(PLAYED_DUELS_DISPLAYED)));
				pic.setWonDuelsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(WON_DUELS_DISPLAYED)));
				pic.setNCommentsDisplayed(mCursor.getInt(mCursor
						.getColumnIndex(N_COMMENTS_DISPLAYED)));
				pic.setSnsWonDuels(mCursor.getInt(mCursor
						.getColumnIndex(SNS_WON_DUELS)));
				pic.setSnsLostDuels(mCursor.getInt(mCursor
						.getColumnIndex(SNS_LOST_DUELS)));
				pic.setViewed(mCursor.getLong(mCursor
						.getColumnIndex(VIEWED)));
				if ("1".equals(mCursor.getString(mCursor
						.getColumnIndex(FAVORED))))
					pic.setFavored(true);
				pic.setPrice(mCursor.getDouble(mCursor
						.getColumnIndex(PRICE)));
				
				picList.add(pic);
			} while (mCursor.moveToNext() == true && count < totalToRetrieved);

		}
		mCursor.close();
		return picList;
	}

	// ***************************************************************
	// Pic Category table
	// ***************************************************************
	private void initializeDBForPicCategories(SQLiteDatabase db) {
		// Seeds pic_categories from the asset pic_categories.txt, one category per line, writing
		// through the db handed in by onCreate. An IOException, such as a missing asset, is
		// printed and leaves the table empty or partly filled; a malformed number or a short line
		// throws NumberFormatException or NoSuchElementException, which this method does not
		// catch.
		Log.i(this.getClass().getSimpleName(),
				"initialize db for pic categories");

		try {
			AssetManager assetManager = mContext.getResources().getAssets();
			InputStreamReader inputReader = new InputStreamReader(assetManager
					.open("pic_categories.txt"));
			BufferedReader br = new BufferedReader(inputReader);
			String line;
			StringTokenizer st;
			ContentValues values = new ContentValues();

			while ((line = br.readLine()) != null) {
				// Both the apostrophe and the comma split tokens, so no field may contain either;
				// the first token of each line is skipped, and the next six are read as id, name,
				// picture, parent id, question and level in that order.
				st = new StringTokenizer(line, "',");

				// One ContentValues is reused for every line, so it is cleared so that each row
				// starts empty.
				values.clear();

				st.nextToken();
				values.put(CATEGORY_ID, Integer.parseInt(st.nextToken()));
				// All whitespace is removed from the name, including spaces inside it.
				values.put(CATEGORY_NAME, st.nextToken()
						.replaceAll("\\s", ""));
				values.put(CATEGORY_PIC, st.nextToken());
				values.put(PARENT_ID, Integer.parseInt(st.nextToken()));
				values.put(QUESTION, st.nextToken());
				values.put(LEVEL, Integer.parseInt(st.nextToken()));
				// A duplicate id breaks the primary key; insert then returns -1 and the loop goes
				// on with the next line.
				db.insert(TABLE_NAME_PIC_CATEGORY, null, values);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void upgradeDBFromServerForPicCategories() {
		Log.i(this.getClass().getSimpleName(),
				"upgrade db from server for pic categories");

		ArrayList<PicCategory> newPicCategoriesFromServer = null;
		insertPicCategoryList(newPicCategoriesFromServer);
	}

	/**
	 * Inserts each category in list order; a null list is ignored. Rows are only ever inserted, so
	 * an id already present is rejected by the primary key and that category is passed over.
	 */
	public synchronized void insertPicCategoryList(
			ArrayList<PicCategory> picCategories) {
		Log.i(this.getClass().getSimpleName(),
				"insert pic category list");

		if (picCategories != null) {
			int size = picCategories.size();
			for (int i = 0; i < size; i++) {
				insertCategory(picCategories.get(i));
			}
		}
	}

	/**
	 * Inserts one category row and returns its row id, or -1 when the insert fails, for example on
	 * a duplicate id.
	 */
	public synchronized long insertValues(int id, String name, String pic,
			int parentId, String question, int level) {
		Log.i(this.getClass().getSimpleName(), "insert values");

		ContentValues values = new ContentValues();
		values.put(CATEGORY_ID, id);
		values.put(CATEGORY_NAME, name);
		values.put(CATEGORY_PIC, pic);
		values.put(PARENT_ID, parentId);
		values.put(QUESTION, question);
		values.put(LEVEL, level);
		long rowId = mSQLiteDatabase.insert(TABLE_NAME_PIC_CATEGORY, null, values);
		return rowId;
	}

	/**
	 * Unpacks the category's fields into insertValues, which does the insert under the instance
	 * lock; the category must not be null.
	 */
	public long insertCategory(PicCategory picCategory) {
		Log.i(this.getClass().getSimpleName(), "insert pic category");

		return insertValues(picCategory.getCategoryId(), picCategory
				.getCategoryName(), picCategory.getCategoryPic(), picCategory
				.getParentId(), picCategory.getQuestion(), picCategory.getLevel());
	}

	/**
	 * Returns the direct children of parentId sorted by id ascending, or an empty list when there
	 * are none; the parent itself is not included.
	 */
	public synchronized ArrayList<PicCategory> fetchCategoriesByParentId(
			int parentId) {
		Log.i(this.getClass().getSimpleName(), "fetch categories by parent id");
		ArrayList<PicCategory> picCategories = new ArrayList<PicCategory>();

		String[] columns = new String[] { CATEGORY_ID, CATEGORY_NAME,
				CATEGORY_PIC, PARENT_ID, QUESTION, LEVEL };

		String selection = PARENT_ID + " = " + parentId;

		String orderBy = CATEGORY_ID + " ASC";

		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC_CATEGORY, columns,
				selection, null, null, null, orderBy);

		if (mCursor.moveToFirst()) {
			do {
				PicCategory picCategory = new PicCategory();

				picCategory.setCategoryId(mCursor.getInt(mCursor
						.getColumnIndex(CATEGORY_ID)));
				picCategory.setCategoryName(mCursor.getString(mCursor
						.getColumnIndex(CATEGORY_NAME)));
				picCategory.setCategoryPic(mCursor.getString(mCursor
						.getColumnIndex(CATEGORY_PIC)));
				picCategory.setParentId(mCursor.getInt(mCursor
						.getColumnIndex(PARENT_ID)));				
				picCategory.setQuestion(mCursor.getString(mCursor
						.getColumnIndex(QUESTION)));
				picCategory.setLevel(mCursor.getInt(mCursor
						.getColumnIndex(LEVEL)));

				picCategories.add(picCategory);
			} while (mCursor.moveToNext() == true);

		}
		mCursor.close();

		return picCategories;
	}

	/**
	 * Top-level categories are the children of ROOT_PIC_CATEGORY.
	 */
	public synchronized ArrayList<PicCategory> fetchLevel1Categories() {
		return fetchCategoriesByParentId(ROOT_PIC_CATEGORY);
	}
	
	/**
	 * Returns the direct children of the given category; the category must not be null.
	 */
	public synchronized ArrayList<PicCategory> fetchLevel2Categories(
			PicCategory picCategory) {		
		return fetchCategoriesByParentId(picCategory.getCategoryId());
	}
	
	/**
	 * Draws an index from 0 to size inclusive and maps the out-of-range value size onto the last
	 * child, so the last child is picked twice as often as each other one. With three children the
	 * index is 0, 1, 2 or 3, and both 2 and 3 return the third child. A parent without children
	 * gives index -1, and get throws an IndexOutOfBoundsException.
	 */
	public synchronized PicCategory fetchRandomChildCategory(int parentId){
		ArrayList<PicCategory> picCategories = fetchCategoriesByParentId(parentId);
		
		int index = (int)( Math.random() * (picCategories.size()+1) );
		
		if(index < picCategories.size())
			return picCategories.get(index);
		else
			return picCategories.get(picCategories.size()-1);
	}

	/**
	 * Returns the name of the category with this id, or an empty string when no row has that id.
	 */
	public synchronized String fetchCategoryNameById(int id) {
		Log.i(this.getClass().getSimpleName(), "fetch category name by id");

		String categoryName = "";

		String selection = CATEGORY_ID + " = " + id;
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC_CATEGORY, null, selection,
				null, null, null, null);

		if (mCursor.moveToFirst()) {
			categoryName = mCursor.getString(mCursor.getColumnIndex(CATEGORY_NAME));
		}
		mCursor.close();

		return categoryName;
	}

	/**
	 * Returns the question of the category with this id, or an empty string when no row has that
	 * id.
	 */
	public synchronized String fetchCategoryQuestionById(int id) {
		Log.i(this.getClass().getSimpleName(), "fetch category question by id");

		String categoryQuestion = "";

		String selection = CATEGORY_ID + " = " + id;
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC_CATEGORY, null, selection,
				null, null, null, null);

		if (mCursor.moveToFirst()) {
			categoryQuestion = mCursor.getString(mCursor.getColumnIndex(QUESTION));
		}
		mCursor.close();

		return categoryQuestion;
	}

	/**
	 * Returns the parent id of the category, or -1 when the id is unknown; top-level categories
	 * return ROOT_PIC_CATEGORY.
	 */
	public synchronized int fetchParentIdById(int id) {
		Log.i(this.getClass().getSimpleName(), "fetch parent category by id");

		int parentId = -1;

		String selection = CATEGORY_ID + " = " + id;
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC_CATEGORY, null, selection,
				null, null, null, null);

		if (mCursor.moveToFirst()) {
			parentId = mCursor.getInt(mCursor.getColumnIndex(PARENT_ID));
		}
		mCursor.close();

		return parentId;
	}

	/**
	 * Builds one map per top-level category holding its id, name and picture under the column-name
	 * keys, in the order the query returns them.
	 */
	public synchronized ArrayList<HashMap<String, Object>> fetchGroupData() {
		Log.i(this.getClass().getSimpleName(), "fetch parent category data");

		ArrayList<HashMap<String, Object>> groupData = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;

		String[] columns = new String[] { CATEGORY_ID, CATEGORY_NAME,
				CATEGORY_PIC, PARENT_ID };

		String selection = PARENT_ID + " = " + ROOT_PIC_CATEGORY;
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC_CATEGORY, columns, selection,
				null, null, null, null);

		if (mCursor.moveToFirst()) {
			do {
				map = new HashMap<String, Object>();
				map.put(CATEGORY_ID, mCursor.getInt(mCursor
						.getColumnIndex(CATEGORY_ID)));
				map.put(CATEGORY_NAME, mCursor.getString(mCursor
						.getColumnIndex(CATEGORY_NAME)));
				map.put(CATEGORY_PIC, mCursor.getString(mCursor
						.getColumnIndex(CATEGORY_PIC)));

				groupData.add(map);
			} while (mCursor.moveToNext() == true);

		}
		mCursor.close();

		return groupData;
	}

	/**
	 * Builds, for each top-level category, the list of maps for its direct children, with the same
	 * keys as fetchGroupData. A group without children still gets an empty list, so the outer list
	 * has one entry per top-level row in the order the outer cursor returns them; it runs one
	 * child query per group.
	 */
	public synchronized ArrayList<ArrayList<HashMap<String, Object>>> fetchChildData() {
		Log.i(this.getClass().getSimpleName(), "fetch child category data");

		ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();

		HashMap<String, Object> map;

		String[] columns = new String[] { CATEGORY_ID, CATEGORY_NAME,
				CATEGORY_PIC, PARENT_ID };

		String selection = PARENT_ID + " = " + ROOT_PIC_CATEGORY;
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_PIC_CATEGORY, columns, selection,
				null, null, null, null);

		if (mCursor.moveToFirst()) {
			do {
				ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();

				int chidrenPicCategoryId = mCursor.getInt(mCursor
						.getColumnIndex(CATEGORY_ID));

				String selectionChildren = PARENT_ID + " = "
						+ String.valueOf(chidrenPicCategoryId);
				// The child cursor is opened while the outer cursor is still open and is closed
				// once its rows are copied.
				Cursor mCursorChildren = mSQLiteDatabase.query(TABLE_NAME_PIC_CATEGORY,
						columns, selectionChildren, null, null, null, null);

				if (mCursorChildren.moveToFirst()) {
					do {
						map = new HashMap<String, Object>();
						map.put(CATEGORY_ID, mCursorChildren
								.getInt(mCursorChildren.getColumnIndex(CATEGORY_ID)));
						map.put(CATEGORY_NAME, mCursorChildren
								.getString(mCursorChildren
										.getColumnIndex(CATEGORY_NAME)));
						map.put(CATEGORY_PIC, mCursorChildren
								.getString(mCursorChildren
										.getColumnIndex(CATEGORY_PIC)));

						children.add(map);
					} while (mCursorChildren.moveToNext() == true);
				}
				childData.add(children);
				mCursorChildren.close();

			} while (mCursor.moveToNext() == true);
		}
		mCursor.close();

		return childData;
	}

	// ***************************************************************
	// Duel table
	// ***************************************************************	
	private synchronized boolean queryDuelById(String duelId) {
		// Reports whether a duel row with this id exists; a null id is queried as the text "null".
		Log.i(this.getClass().getSimpleName(), "query duel by id");		

		String selection = DBProvider.DUEL_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(duelId));
		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_DUEL, null,
				selection, null, null, null, null);

		boolean isContained = mCursor.moveToFirst();
		mCursor.close();

		return isContained;
	}

	/**
	 * Records the played flag and, when set, the winning pic's file name on a duel that is already
	 * stored. It never inserts, so for an unknown duel it returns -1, as it does for a null duel
	 * or id; on success it returns the number of rows updated.
	 */
	public synchronized long setSelectionToDuel(Duel duel) {
		Log.i(this.getClass().getSimpleName(), "setSelectionToDuel duel");
		long result = -1;

		if ((duel == null) || (duel.getDuelId() == null)) {
			return result;
		}

		ContentValues values = new ContentValues();

		// The played flag is always written, so calling this with an unplayed duel clears a stored
		// played mark.
		values.put(DUEL_PLAYED, duel.isDuelPlayed());

		if (duel.getPicWinner() != null) {
			//add pic winner	
			values.put(PIC_WINNER_PIC_FILE, duel.getPicWinner().getPicFileName());
		}
		Log.d("duel", "db--setSelectionToDuel: " + duel.getDuelId()
				+ "------------");


		Boolean isContained = queryDuelById(duel.getDuelId());

		if (isContained) {
			try {
				String constrain = DUEL_ID + " = " + DatabaseUtils.sqlEscapeString(duel.getDuelId());
				result = mSQLiteDatabase.update(TABLE_NAME_DUEL, values,
						constrain, null);				
			} catch (SQLException e) {
				Log.e(DATABASE_NAME, "SQLException for update");
				result = -1;
			}			
		} 
		return result;
	}

	/**
	 * Upserts a duel and returns the rows updated, the new row id, or -1 for a null duel, a null
	 * id or a failed write. Both pics are upserted first so the file names stored in the duel row
	 * can be resolved back into pics when the duel is read.
	 */
	public synchronized long insertOrUpdateDuel(Duel duel) {
		Log.i(this.getClass().getSimpleName(), "insert or update a duel");
		long result = -1;

		if ((duel == null) || (duel.getDuelId() == null)) {
			return result;
		}
	
		Pic pic1  = duel.getPic1();
		Pic pic2  = duel.getPic2();
		
		if(pic1!=null)
			insertOrUpdatePic(pic1);
		if(pic2!=null)
			insertOrUpdatePic(pic2);
		
		ContentValues values = new ContentValues();

		values.put(DUEL_ID, duel.getDuelId());
		// The category id is always written, on update as well as on insert.
		values.put(PIC_CATEGORY_ID, duel.getCategoryId());
		if(pic1!=null)
			values.put(PIC1_PIC_FILE, duel.getPic1().getPicFileName());
		if(pic2!=null)
			values.put(PIC2_PIC_FILE, duel.getPic2().getPicFileName());
		// The local time stamp is reset to the device time on every call, update included, so
		// writing a duel again moves it to the front of the newest-first duel reads and of
		// fetchLastDuel.
		values.put(LOCAL_CREATION_DATE, System.currentTimeMillis());
		
		if(duel.question!=null)		
			values.put(DUEL_QUESTION, duel.question);
		
		values.put(DUEL_PLAYED, duel.isDuelPlayed());
		
		if (duel.getPicWinner() != null) {
			//add pic winner
			values.put(PIC_WINNER_PIC_FILE, duel.getPicWinner().getPicFileName());
		}

		if (duel.getDuelPrize() != null) {
			values.put(DUEL_PRIZE_ID, duel.getDuelPrize().getDuelPrizeId());
		}
		if (duel.getCreationDate() != null) {
			values.put(CREATION_DATE, Utils.parseDateToString(duel.getCreationDate()));
		}		
		Log.d("duel", "db--------------" + duel.question + "------------");

		Boolean isContained = queryDuelById(duel.getDuelId());

		if (isContained) {
			try {
				String constrain = DUEL_ID + " = " + DatabaseUtils.sqlEscapeString(duel.getDuelId());
				result = mSQLiteDatabase.update(TABLE_NAME_DUEL, values,
						constrain, null);
			} catch (SQLException e) {
				Log.e(DATABASE_NAME, "SQLException for update");
				result = -1;
			}
		} else {
			try {
				// Defaults fill the NOT NULL columns the duel left unset. A missing winner is
				// stored as 0, which later resolves through fetchDataByPicFile to null unless a
				// pic is stored under the name "0". pic1 and pic2 get no default, so a duel
				// missing either pic leaves a NOT NULL column empty and insert returns -1.
				if (duel.getPicWinner() == null) {
					values.put(PIC_WINNER_PIC_FILE, 0);
				}
				if (duel.getDuelPrize() == null) {
					values.put(DUEL_PRIZE_ID, 0);
				}
				if (duel.getCreationDate() == null) {
					values.put(CREATION_DATE, "");
				}	
				if (duel.question == null) {
					values.put(DUEL_QUESTION, "");
				}				
				result = mSQLiteDatabase.insert(TABLE_NAME_DUEL, null, values);				
			} catch (SQLException e) {
				Log.e(DATABASE_NAME, "SQLException for insert");
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * Upserts each duel in list order; the list itself must not be null, since the for-each loop
	 * would throw.
	 */
	public synchronized void insertOrUpdateDuels(ArrayList<Duel> duels){
		for (Duel duel : duels)
			insertOrUpdateDuel(duel);
	}

	/**
	 * Reads duels matching the raw selection, newest local time stamp first, stopping after
	 * maximum rows: maximum 1 returns the latest match and maximum 50 up to fifty. The check comes
	 * after the first row, so a maximum of 0 or less still returns one duel when any match. Each
	 * row costs three further pic lookups.
	 */
	private synchronized ArrayList<Duel> fetchDuelBySelection(String selection,
			int maximum) {
		Log.i(this.getClass().getSimpleName(), "fetch duel by selection");

		ArrayList<Duel> duelList = new ArrayList<Duel>();

		String[] columns = new String[] { DUEL_ID, PIC_CATEGORY_ID, PIC1_PIC_FILE,
				PIC2_PIC_FILE, PIC_WINNER_PIC_FILE, DUEL_PRIZE_ID, CREATION_DATE, DUEL_QUESTION, DUEL_PLAYED, LOCAL_CREATION_DATE };
		String orderBy = LOCAL_CREATION_DATE + " DESC";

		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_DUEL, columns, selection,
				null, null, null, orderBy);

		int count = 0;

		if (mCursor.moveToFirst()) {
			do {
				Duel duel = new Duel();

				duel.setDuelId(mCursor.getString(mCursor
						.getColumnIndex(DUEL_ID)));
				duel.setPicCategoryId(mCursor.getInt(mCursor
						.getColumnIndex(PIC_CATEGORY_ID)));

				String pic1PicFile = mCursor.getString(mCursor
						.getColumnIndex(PIC1_PIC_FILE));
				String pic2PicFile = mCursor.getString(mCursor
						.getColumnIndex(PIC2_PIC_FILE));
				String picWinnerPicFile = mCursor.getString(mCursor
						.getColumnIndex(PIC_WINNER_PIC_FILE));			

				// Each file name, the winner's included, goes through fetchDataByPicFile, which
				// also fetches the owner's profile; a name with no stored pic leaves that field
				// null.
				duel.setPic1(fetchDataByPicFile(pic1PicFile));
				duel.setPic2(fetchDataByPicFile(pic2PicFile));
				duel.setPicWinner(fetchDataByPicFile(picWinnerPicFile));

				duel.localCreationDate = mCursor.getLong(mCursor.getColumnIndex(LOCAL_CREATION_DATE));
				
				String dateStr = mCursor.getString(mCursor
						.getColumnIndex(CREATION_DATE));
				
				duel.setCreationDate(Utils.parseStringToDate(dateStr,false));

				duel.question = mCursor.getString(mCursor
						.getColumnIndex(DUEL_QUESTION));
				Log.d("duel", "db--------------" + duel.question + "------------");
				
				// getInt reads the stored text "1" of a true flag as 1; any other stored value
				// counts as not played.
				duel.setDuelPlayed(mCursor
						.getInt(mCursor.getColumnIndex(DUEL_PLAYED)) == 1);	

				Log.d(this.getClass().getSimpleName(), dateStr+"");
				duelList.add(duel);
			} while (mCursor.moveToNext() == true && ++count < maximum);
		}

		mCursor.close();

		return duelList;
	}
	
	/**
	 * Same page rule as fetchPicsBySelectionWithLimit, but over duels ordered by newest local time
	 * stamp: rows from position offset up to, not including, totalSize, with the row at offset
	 * always read when it exists. For example offset 0 and totalSize 10 return the ten newest
	 * matches.
	 */
	private synchronized ArrayList<Duel> fetchDuelBySelectionWithLimit(String selection, 
			String limit, int offset, int totalSize){
		Log.i(this.getClass().getSimpleName(), "fetch duel by fetchDuelBySelectionWithLimit");

		ArrayList<Duel> duelList = new ArrayList<Duel>();

		String[] columns = new String[] { DUEL_ID, PIC_CATEGORY_ID, PIC1_PIC_FILE,
				PIC2_PIC_FILE, PIC_WINNER_PIC_FILE, DUEL_PRIZE_ID, CREATION_DATE, DUEL_QUESTION, DUEL_PLAYED, LOCAL_CREATION_DATE };
		String orderBy = LOCAL_CREATION_DATE + " DESC";

		Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME_DUEL, columns, selection,
				null, null, null, orderBy, limit);

		int count = offset;
		Log.i("limit duels", "size: "+mCursor.getCount() + " offset: " + offset + " total: " + totalSize);
		
		// With limit null the cursor holds every match, and moveToPosition fails when offset is at
		// or past the end, which returns an empty list.
		if (mCursor.moveToPosition(offset)) {
			do {
				Duel duel = new Duel();

				duel.setDuelId(mCursor.getString(mCursor
						.getColumnIndex(DUEL_ID)));
				duel.setPicCategoryId(mCursor.getInt(mCursor
						.getColumnIndex(PIC_CATEGORY_ID)));

				String pic1PicFile = mCursor.getString(mCursor
						.getColumnIndex(PIC1_PIC_FILE));
				String pic2PicFile = mCursor.getString(mCursor
						.getColumnIndex(PIC2_PIC_FILE));
				String picWinnerPicFile = mCursor.getString(mCursor
						.getColumnIndex(PIC_WINNER_PIC_FILE));	

				duel.setPic1(fetchDataByPicFile(pic1PicFile));
				duel.setPic2(fetchDataByPicFile(pic2PicFile));
				duel.setPicWinner(fetchDataByPicFile(picWinnerPicFile));

				duel.localCreationDate = mCursor.getLong(mCursor.getColumnIndex(LOCAL_CREATION_DATE));

				String dateStr = mCursor.getString(mCursor
						.getColumnIndex(CREATION_DATE));
				
				duel.setCreationDate(Utils.parseStringToDate(dateStr,false));
				duel.question = mCursor.getString(mCursor
						.getColumnIndex(DUEL_QUESTION));
				duel.setDuelPlayed(mCursor
						.getInt(mCursor.getColumnIndex(DUEL_PLAYED)) == 1);	

				Log.d(this.getClass().getSimpleName(), dateStr+"");
				duelList.add(duel);
			} while (mCursor.moveToNext() == true && ++count < totalSize);
		}

		mCursor.close();

		return duelList;
	}
	
	/**
	 * Counts all stored duels; an aggregate query always yields one row, so moveToFirst needs no
	 * check.
	 */
	public int fetchDuelQuantity() {
		Log.i(this.getClass().getSimpleName(), "fetch duel quantity");
		
		Cursor mCount = mSQLiteDatabase.rawQuery("select count(" +DUEL_ID+ ") from " + TABLE_NAME_DUEL, null);
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		
		return count;
	}
	
	/**
	 * Counts duels whose played flag is stored as true; the literal 1 takes the column's text
	 * affinity and matches the stored "1".
	 */
	public int fetchPlayedDuelQuantity() {
		Log.i(this.getClass().getSimpleName(), "fetch duel quantity");
		
		Cursor mCount = mSQLiteDatabase.rawQuery("select count(" +DUEL_ID+ ") from " + TABLE_NAME_DUEL + " where "+ DUEL_PLAYED + "=1", null);
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		
		return count;
	}
	
	/**
	 * Counts the unplayed duels of one category, the same rows fetchLastUnplayedDuelForCategory
	 * picks from.
	 */
	public int fetchUnplayedDuelQuantity(int picCategory) {
		Log.i(this.getClass().getSimpleName(), "fetch unplayed duel quantity");
		
		String where_clause = "( " + DUEL_PLAYED + " = 0 ) AND ( " + PIC_CATEGORY_ID + " = "
				+ picCategory+ " )";
		
		Cursor mCount = mSQLiteDatabase.rawQuery("select count(" +DUEL_ID+ ") from " + TABLE_NAME_DUEL + " where " + where_clause, null);
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		
		return count;
	}

	/**
	 * Returns the duel with this id, or null when there is none; a maximum of 1 ends the read
	 * after the only possible row.
	 */
	public Duel fetchDuelById(String duelId) {
		Log.i(this.getClass().getSimpleName(), "fetch duel by id");
		String selection = DUEL_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(duelId));
		Duel duel = null;
		try{
			duel = fetchDuelBySelection(selection, 1).get(0);
		}
		catch(IndexOutOfBoundsException e)
		{
		
		}
		return duel;
	}	

	/**
	 * Returns up to the 50 newest played duels of a category, ordered by local time stamp.
	 */
	public ArrayList<Duel> fetchPlayedDuelsByCategoryId(
			int categoryId) {
		Log.i(this.getClass().getSimpleName(), "fetch duels by category");

		String selection = PIC_CATEGORY_ID + " = " + categoryId + " AND " + DUEL_PLAYED + " = 1 ";

		return fetchDuelBySelection(selection, 50);
	}

	/**
	 * A null selection matches every duel, so this returns the one with the newest local time
	 * stamp, or null when the table is empty.
	 */
	public Duel fetchLastDuel() {
		Log.i(this.getClass().getSimpleName(), "fetch the last duel");
		Duel duel = null;
		try{
			duel = fetchDuelBySelection(null, 1).get(0);
		}
		catch(IndexOutOfBoundsException e)
		{
		}

		return duel;
	}

	/**
	 * Returns the newest unplayed duel in the category, leaving out the given duel when one is
	 * passed, or null when none is left; passing the duel just shown keeps it from coming back.
	 */
	public Duel fetchLastUnplayedDuelForCategory(int picCategory, Duel differentFromThisDuel) {
		Log.i(this.getClass().getSimpleName(), 
				"fetch the last unplayed duel with the specific category id");

		String selection = "( " + DUEL_PLAYED + " = 0 ) AND ( "
				+ PIC_CATEGORY_ID + " = " + picCategory + " )";
		
		if(differentFromThisDuel != null)
			selection = selection + " AND ( " + DUEL_ID + " != "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(differentFromThisDuel.getDuelId())) + " )";
		
		Duel duel = null;
		try {
						
			duel = fetchDuelBySelection(selection, 1).get(0);
		}
		catch(IndexOutOfBoundsException e)
		{
		}

		return duel;
	}	

	/**
	 * Pages through played duels across all categories: snippet is the page size and offset the
	 * first position, so offset 0 with snippet 10 returns the ten newest and offset 10 the next
	 * ten.
	 */
	public ArrayList<Duel> fetchPlayedDuelsBySnippet(int snippet, int offset){
		Log.i(this.getClass().getSimpleName(), "fetch duels by spinnet");		
		return fetchDuelBySelectionWithLimit(DUEL_PLAYED+"=1", null, offset, offset + snippet);
	}
	
	public synchronized int getNumberOfUninterruptedWins() {
		return 0;
	}
	
}
