/*
 * Maps app values to display text and resource ids taken from the app's Resources. The string
 * formatters substitute a resource text when given an empty string, and the numeric ones show a
 * placeholder text for zero. Gender, tutorial, texture and range codes go through switches with a
 * fallback for unknown values.
 */
package com.sellanor.pengpenggou.config;

import android.content.Context;
import android.content.res.Resources;

import com.sellanor.pengpenggou.R;

public class MyResourcesManager {

	private Resources mResources;

	public MyResourcesManager(Context context) {
		mResources = context.getResources();
	}

	/**
	 * Only tutorials 1 and 2 have images. Any other number yields 0, which is not a valid resource
	 * id.
	 */
	public int getTutorialResourcesId(int tutorialNumber) {
		switch (tutorialNumber) {
		case 1:
			return R.drawable.tutorial_1;
		case 2:
			return R.drawable.tutorial_2;
		default:
			return 0;
		}
	}

	public String getString(int id) {
		return mResources.getString(id);
	}

	/**
	 * count both picks the plural form and fills the format placeholder; for example, count 3
	 * selects the form for 3 and formats it with 3.
	 */
	public String getQuantityString(int id, int count) {
		return mResources.getQuantityString(id, count, count);
	}

	public int getColor(int resid) {
		return mResources.getColor(resid);
	}
	
	public String formatName(String string) {
		// string must not be null, or equals throws NullPointerException. The same holds for every
		// format method below.
		if (string.equals("")) {
			return mResources.getString(R.string.name_empty);
		} else {
			return string;
		}
	}
	
	public String formatMyName(String string) {
		if (string.equals("")) {
			return mResources.getString(R.string.settings_name_default);
		} else {
			return string;
		}
	}

	public String formatMessage(String string) {
		if (string.equals("")) {
			return mResources.getString(R.string.message_empty);
		} else {
			return string;
		}
	}
	
	public String formatMyMessage(String string) {
		if (string.equals("")) {
			return mResources
					.getString(R.string.settings_message_default);
		} else {
			return string;
		}
	}

	public String formatHiddenMessage(String string) {
		if (string.equals("")) {
			return mResources.getString(R.string.hidden_message_empty);
		} else {
			return string;
		}
	}

	public String formatMyHiddenMessage(String string) {
		if (string.equals("")) {
			return mResources
					.getString(R.string.settings_hidden_message_default);
		} else {
			return string;
		}
	}

	public String getGenderToString(int gender) {
		// gender is used directly as an index into gender_options, so it must lie within that
		// array or an ArrayIndexOutOfBoundsException follows.
		String[] gender_options = mResources.getStringArray(R.array.gender_options);
		return gender_options[gender];
	}

	public int getGenderToDrawableResourcesId(int gender) {
		switch (gender) {
		case 1:
			return R.drawable.gender_male;
		case 2:
			return R.drawable.gender_female;
		default:
			return R.drawable.gender_unknown;
		}
	}

	/**
	 * For example, age 25 gives "25" followed by the age_suffix text, and age 0 gives the
	 * age_empty text.
	 */
	public String getAgeToString(int age) {
		if (age != 0) {
			StringBuffer stringBuffer = new StringBuffer(Integer.toString(age));
			stringBuffer.append(mResources.getString(R.string.age_suffix));
			return stringBuffer.toString();
		} else {
			return mResources.getString(R.string.age_empty);
		}
	}

	public String getDateOfBirthItemsToString(int day, int month, int year) {
		// Only day and year are checked for zero, and month is written as is. For example, 5, 3,
		// 1990 gives "1990", the year text, "3", the month text, "5", then the day text.
		if (day != 0 && year != 0) {
			StringBuffer dateInString = new StringBuffer();
			dateInString.append(Integer.toString(year));
			dateInString.append(mResources.getString(R.string.year));
			dateInString.append(Integer.toString(month));
			dateInString.append(mResources.getString(R.string.month));
			dateInString.append(Integer.toString(day));
			dateInString.append(mResources.getString(R.string.day));
			return dateInString.toString();
		} else {
			return mResources.getString(R.string.settings_birthday_default);
		}
	}
	
	/**
	 * Zero shows the settings default text, while getPopularityToString below prints 0 as "0".
	 */
	public String getMyPopularityToString(int popularity) {
		if (popularity != 0) {
			return Integer.toString(popularity);
		} else {
			return mResources.getString(R.string.settings_popularity_default);
		}
	}
	
	public String getPopularityToString(int popularity) {
		return Integer.toString(popularity);
	}

	public int getAvatarResourcesIdBasedOnGender(int gender) {
		switch (gender) {
		case 1:
			return R.drawable.avatar_male;
		case 2:
			return R.drawable.avatar_female;
		default:
			return R.drawable.avatar_unknow;
		}
	}

	public String[] getIconOptions() {
		return mResources.getStringArray(R.array.icon_options);
	}

	public String getIconOptionsSelection() {
		return mResources.getString(R.string.icon_options_selection);
	}

	public String getCropOptionsSelection() {
		return mResources.getString(R.string.crop_options_selection);
	}

	/**
	 * Static, so callers need no instance. Filter index 0 to 4 gives 500, 1000, 2000, 5000 and
	 * 20000 meters as strings, and any other index gives "0".
	 */
	public static String getRangeInMetersFromFilterRange(int filterRange) {
		switch (filterRange) {
		case 0:
			return "500";
		case 1:
			return "1000";
		case 2:
			return "2000";
		case 3:
			return "5000";
		case 4:
			return "20000";
		default:
			return "0";
		}
	}
	
	/**
	 * The mapping is not in id order: 5 gives texture 803, while 6 and 7 give textures 5 and 6. Id
	 * 1 and any unlisted id use the general texture.
	 */
	public int getDrawableResById(int id) {
		int res;
		switch (id) {
		case 2:
			res = R.drawable.bitmap_repeat_texture_2;
			break;
		case 3:
			res = R.drawable.bitmap_repeat_texture_3;
			break;
		case 4:
			res = R.drawable.bitmap_repeat_texture_4;
			break;
		case 6:
			res = R.drawable.bitmap_repeat_texture_5;
			break;
		case 7:
			res = R.drawable.bitmap_repeat_texture_6;
			break;
		case 5:
			res = R.drawable.bitmap_repeat_texture_803;
			break;
		default:
			res = R.drawable.bitmap_repeat_general_texture;
			break;
		}
		return res;
	}
}
