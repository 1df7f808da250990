/*
 * Holds constants only, with no behavior. Most are literal strings and numbers. The server address
 * is read from a system property once, when the class is first initialized, and URL_BITUKE and
 * CHECK_UPDATES_URL are derived from it at that moment. Changing the property afterwards therefore
 * leaves all three unchanged for the rest of the process.
 */
package com.sellanor.pengpenggou.config;

/**
 * Names and values shared across the app: preference keys, intent extras, request parameters and
 * the server's request paths.
 */
public class StaticDef {

	/**
	 * The server's base address. It is a setting: the system property "pengpenggou.server", by
	 * default a server on this machine. Request paths are appended to it as they are.
	 */
	public static final String URL_SERVER = System.getProperty("pengpenggou.server", "http://127.0.0.1:8080/");
	/**
	 * Holds the same string as URL_SERVER, so anything built on it reaches the same server.
	 */
	public static final String URL_BITUKE = URL_SERVER;
	public static final String CHECK_UPDATES_URL = URL_SERVER + "check_updates";

	// request paths
	public static final String REQUEST_INITIATE = "initiate";
	/**
	 * Each path is appended to the base address as it stands, so none begins with a slash.
	 */
	public static final String REQUEST_SET_USER_DATA_AND_ICON = "set_user_data_and_icon";
	public static final String REQUEST_INSERT_COMMENT = "insert_comment";
	public static final String REQUEST_GET_COMMENTS = "get_comments";
	public static final String REQUEST_SET_FAVORITE_TO_PIC = "set_favorite_to_pic";
	public static final String REQUEST_SET_WINNER_TO_DUEL = "set_winner_to_duel";
	public static final String REQUEST_GET_NEW_DUEL = "get_new_duel";
	public static final String REQUEST_UPDATES_ON_MY_PICTURES = "updates_on_my_pictures";
	public static final String REQUEST_PICS_FOR_HALL_OF_FAME = "pics_for_hall_of_fame";
	public static final String REQUEST_USER_PROFILE = "user_profile";
	public static final String REQUEST_MY_FOLLOWER = "my_follower";
	public static final String REQUEST_MY_FOLLOWEE = "my_followee";
	public static final String REQUEST_FIND_FOLLOWEE_BY_NAME = "find_followee_by_name";
	public static final String REQUEST_MY_FOLLOWEES_FOR_PIC = "my_followees_for_pic";
	public static final String REQUEST_ADD_FOLLOWEE_LIST = "add_followee_list";
	public static final String REQUEST_REMOVE_FOLLOWEE_LIST = "remove_followee_list";
	public static final String REQUEST_ADD_FOLLOWEES_FROM_SNS = "add_followees_from_sns";
	public static final String REQUEST_PIC_LIST = "pic_list";
	public static final String REQUEST_SET_MY_SPONSOR = "set_my_sponsor";
	public static final String REQUEST_UPLOAD_PICTURE = "upload_picture";
	/**
	 * REQUEST_MARKETING and REQUEST_PIC end in a slash, unlike the other paths, so whatever is
	 * appended to them begins a new path segment.
	 */
	public static final String REQUEST_MARKETING = "marketing/";
	public static final String REQUEST_PIC = "pic/";

	// replies of the upload request that are errors
	public static final String RESPONSE_UPLOAD_PICTURE_ERROR_ONE = "1";
	/**
	 * These are strings, so a reply matches them only as text and not as a number.
	 */
	public static final String RESPONSE_UPLOAD_PICTURE_ERROR_TWO = "2";

	// request parameters, preference keys and intent extras
	public static final String TOKEN = "token";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String PACKAGE_NAME = "package_name";
	public static final String APP_TYPE = "app_type";
	public static final String PIC_DATA = "pic_data";
	public static final String PIC_FILE = "pic_file";
	public static final String PIC_BYTES = "pic_bytes";
	public static final String PIC_COMMENT = "pic_comment";
	/**
	 * The key's value is "pic_category", not "pic_category_id", so anything that reads it must use
	 * this constant rather than the name.
	 */
	public static final String PIC_CATEGORY_ID = "pic_category";
	public static final String UPDATES_INFO = "updates_info";

	/**
	 * SNSController compares types with equals against these values, so a type must be passed as
	 * one of these strings; a type outside the set makes isAuthorized return false.
	 */
	public static final String REGISTRATION_TYPE = "registration_type";
	public static final String REGISTRATION_DEBUG = "0";
	public static final String REGISTRATION_SINA_WEIBO = "1";
	public static final String REGISTRATION_TENCENT_WEIBO = "2";
	public static final String REGISTRATION_RENREN = "3";
	public static final String REGISTRATION_QZONE = "4";

	/**
	 * The name of the shared preferences file that holds keys such as CURRENT_CATEGORY_ID and
	 * INITIATED.
	 */
	public static final String CONTACT_PREFERENCES = "pengpenggou_preferences";
	public static final String CURRENT_CATEGORY_ID = "current_category_id";
	public static final String CURRENT_CATEGORY_NAME = "current_category_name";
	public static final String INITIATED = "initiated";
	public static final String UPDATES_INSTALLED = "updates_installed";
	public static final String UPDATES_FILE = "updates_file";

	/**
	 * Both actions are prefixed with the app's package name, so they do not collide with action
	 * strings from other apps.
	 */
	public static final String APPLICATION_EXIT_ACTION = "com.sellanor.pengpenggou.APPLICATION_EXIT";
	public static final String UPLOAD_PICTURE_ACTION = "com.sellanor.pengpenggou.UPLOAD_PICTURE";

	// picture sizes asked of the server
	public static final int QUALITY_MEDIUM = 1;
	public static final int QUALITY_HIGH = 2;

	// largest picture uploaded, in KB
	public static final int BITMAP_MAX_SIZE = 300;

	/**
	 * STORE_PATH_FOR_APK starts and ends with a slash, so it fits between a directory path without
	 * a trailing slash and a file name such as DEFAULT_APK_NAME.
	 */
	public static final String CACHE_FILE = "pengpenggou_cache.jpg";
	public static final String STORE_PATH_FOR_APK = "/pengpenggou/updates/";
	public static final String DEFAULT_APK_NAME = "pengpenggou.apk";
}
