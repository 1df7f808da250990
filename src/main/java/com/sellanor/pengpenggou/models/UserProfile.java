/*
 * Carries another user's public profile (identity, gender, age, level, city, avatar file name,
 * activity counts, follow flags and a view correlation value), filled from a server JSON object or
 * from a Parcel. Its fields are public and are read directly. Pic nests this object in its own
 * parcel through writeParcelable, which calls writeToParcel here, and reads it back through
 * CREATOR.
 */
package com.sellanor.pengpenggou.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserProfile implements Parcelable {
	public String openid;
	public String username;
    public String gender;
	public int age;
	public int level;
	public String city;
	public String picFile;
    public int playedDuels;
    public int uploadedPictures;
    public boolean followee;
    public boolean follower;
    public float viewCorr;

	public UserProfile()
	{
	}

	// constructor from a JSONObject
	public UserProfile(JSONObject userProfileJson)
	{
		// Any exception, not only JSONException, is caught and printed; it ends parsing at the
		// failing key, while earlier fields keep their values. An absent key leaves 0, false or
		// null.
		try {
			if (userProfileJson.has("openid") == true)
				this.openid=userProfileJson.getString("openid");			
			if (userProfileJson.has("username") == true)
				this.username=userProfileJson.getString("username");
            if (userProfileJson.has("gender") == true)
                this.gender=userProfileJson.getString("gender");
            if (userProfileJson.has("age") == true)
                this.age=userProfileJson.getInt("age");
            if (userProfileJson.has("level") == true)
                this.level=userProfileJson.getInt("level");
            if (userProfileJson.has("city") == true)
                this.city=userProfileJson.getString("city");
            if (userProfileJson.has("pic_file") == true)
                this.picFile=userProfileJson.getString("pic_file");
            if (userProfileJson.has("number_of_played_duels") == true)
                this.playedDuels=userProfileJson.getInt("number_of_played_duels");
            if (userProfileJson.has("number_of_uploaded_pictures") == true)
                this.uploadedPictures=userProfileJson.getInt("number_of_uploaded_pictures");
            if (userProfileJson.has("followee") == true)
            	this.followee = userProfileJson.getBoolean("followee");
            if (userProfileJson.has("follower") == true)
            	this.follower = userProfileJson.getBoolean("follower");
            // The double from JSON is narrowed to float, so a value such as 0.123456789 keeps only
            // about seven significant digits.
            if (userProfileJson.has("view_corr") == true)
            	this.viewCorr = (float) userProfileJson.getDouble("view_corr");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public UserProfile(Parcel in) {
	       readFromParcel(in);
	}

	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags){
	    // This order must match readFromParcel field for field, because the Parcel is read back by
	    // position.
	    dest.writeString(openid);
	    dest.writeString(username);
        dest.writeString(gender);
        dest.writeInt(age);
        dest.writeInt(level);
        dest.writeString(city);
        dest.writeString(picFile);
        dest.writeInt(playedDuels);
        dest.writeInt(uploadedPictures);
        // The booleans are boxed by writeValue and cast back to Boolean on reading.
        dest.writeValue(followee);
        dest.writeValue(follower);
        dest.writeFloat(viewCorr);
	}

	protected void readFromParcel(Parcel in) {
		openid = in.readString();
		username = in.readString();
        gender = in.readString();
        age = in.readInt();
        level = in.readInt();
        city = in.readString();
        picFile = in.readString();
        playedDuels = in.readInt();
        uploadedPictures = in.readInt();
        followee = (Boolean)in.readValue(Boolean.class.getClassLoader());
        follower = (Boolean)in.readValue(Boolean.class.getClassLoader());
        viewCorr = in.readFloat();
	}

	/**
	 * Used by Pic's readParcelable, through the UserProfile class loader, to rebuild the nested
	 * profile.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public UserProfile createFromParcel(Parcel in) {return new UserProfile(in);}
		public UserProfile[] newArray(int size) {return new UserProfile[size];}
	};
}
