package com.sellanor.pengpenggou.sns;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The access token and id a network granted, kept in that network's own preferences file under
 * ACCESS_TOKEN and the network's id key until cleared.
 */
class SnsTokens {

	static final String ACCESS_TOKEN = "access_token";

	/**
	 * Index 0 holds the access token and index 1 the id; null when no token is stored.
	 */
	static String[] read(Context context, String file, String idKey) {
		SharedPreferences preferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		String token = preferences.getString(ACCESS_TOKEN, null);
		if (token == null) {
			return null;
		}
		return new String[] {token, preferences.getString(idKey, null)};
	}

	static void save(Context context, String file, String idKey, String token, String id) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
				.putString(ACCESS_TOKEN, token).putString(idKey, id).commit();
	}

	static void clear(Context context, String file) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
