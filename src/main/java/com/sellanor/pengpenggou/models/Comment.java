/*
 * Models a picture comment that is built either from the server's JSON or from a Parcel.
 * writeToParcel writes the text, date and profile in that order, and readFromParcel reads them
 * back in the same order, so the two methods must change together. Setters return this so that
 * calls can be chained.
 */
package com.sellanor.pengpenggou.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellanor.pengpenggou.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a picture: its text, when it was written and who wrote it.
 */
public class Comment implements Parcelable {
	private String comment;
	private Date creationDate;
	private UserProfile userProfile;

	public Comment() {
	}

	public Comment(Parcel in) {
		readFromParcel(in);
	}

	// constructor from a JSONObject
	public Comment(JSONObject commentJson) {
		// A missing key leaves its field at null.
		try {
			if (commentJson.has("comment") == true)
				this.comment = commentJson.getString("comment");
			if (commentJson.has("creation_date") == true)
				this.creationDate = Utils.parseStringToDate(
						commentJson.getString("creation_date"), true);
			if (commentJson.has("user_profile") == true)
				this.userProfile = new UserProfile(
						commentJson.getJSONObject("user_profile"));
		} catch (JSONException e) {
			// The exception is only printed, and the constructor still returns a Comment: if
			// "user_profile" is not an object, the text and date already read stay set and the
			// profile stays null.
			e.printStackTrace();
		}
	}

	public String getComment() {return comment;}

	public Date getCreationDate() {return creationDate;}

	public UserProfile getUserProfile() {return userProfile;}

	public Comment setComment(String comment) {this.comment = comment;return this;}

	public Comment setCreationDate(Date creationDate) {this.creationDate = creationDate;return this;}

	public Comment setUserProfile(UserProfile userProfile) {this.userProfile = userProfile;return this;}

	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(comment);
		// writeValue tags the Date as a Serializable value and accepts null, so a comment without
		// a date still round-trips through readValue.
		dest.writeValue(creationDate);
		// writeParcelable records the class name, which is why readParcelable needs a class loader
		// that can find UserProfile.
		dest.writeParcelable(userProfile, flags);
	}

	private void readFromParcel(Parcel in) {
		comment = in.readString();
		creationDate = (Date) in.readValue(Date.class.getClassLoader());
		userProfile = in.readParcelable(UserProfile.class.getClassLoader());
	}

	/**
	 * Parcel looks up this static field by name to rebuild Comments, so it must stay public and
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {return new Comment(in);}
		public Comment[] newArray(int size) {return new Comment[size];}
	};
}
