/*
 * Holds one picture's data (owner profile, creation date, file name, optional decoded bitmap,
 * comment, coordinates, price and duel and comment counters), built from a server JSON object,
 * through chained setters, or from a Parcel. The JSON constructor fills only the keys that are
 * present, while the bitmap, the viewed count and the favored flag come only from setters or a
 * Parcel. writeToParcel and readFromParcel move every field in one fixed order, and CREATOR sends
 * unparcelling through the Parcel constructor so the object can pass between Android components.
 * The price getters turn the numeric price into display text.
 */
package com.sellanor.pengpenggou.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellanor.pengpenggou.utils.Utils;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic implements Parcelable {
	private int picCategoryId;
	private UserProfile userProfile;
	private Date creationDate;
	private String picFileName;
	private Bitmap picBitmap;
	private String picComment;
	/**
	 * Coordinates are kept as the strings received and are never parsed to numbers here.
	 */
	private String latitude, longitude;
    private double price;
	private int playedDuels;
	private int wonDuels;
	private int nComments;
	/**
	 * The Displayed counters are kept apart from the server counts and start at 0; the JSON
	 * constructor sets them to 0 again, so only setters or a Parcel change them.
	 */
	private int playedDuelsDisplayed = 0;
	private int wonDuelsDisplayed = 0;
	private int nCommentsDisplayed = 0;
	private int picBagdge;
	private String marketingUrl;
	private int snsWonDuels;
	private int snsLostDuels;
	private long viewed;
	private boolean favored;

	public Pic() {
	}

	public Pic(Parcel in) {
		readFromParcel(in);
	}

	// constructor from a JSONObject
	public Pic(JSONObject picJson) {
		// Each key is read only if present, so a missing key leaves its field at the default (0 or
		// null). A value that getInt or getDouble cannot convert throws JSONException, which is
		// printed and skips every later key, while fields set before it keep their values.
		try {
			if (picJson.has("pic_category_id") == true)
				this.picCategoryId = picJson.getInt("pic_category_id");
			if (picJson.has("user_profile") == true)
				this.userProfile = new UserProfile(
						picJson.getJSONObject("user_profile"));
			if (picJson.has("creation_date") == true)
				this.creationDate = Utils.parseStringToDate(
						picJson.getString("creation_date"), true);
			if (picJson.has("pic_file") == true)
				this.picFileName = picJson.getString("pic_file");
			if (picJson.has("pic_comment") == true)
				this.picComment = picJson.getString("pic_comment");
			if (picJson.has("latitude") == true)
				this.latitude = picJson.getString("latitude");
			if (picJson.has("longitude") == true)
				this.longitude = picJson.getString("longitude");
			if (picJson.has("played_duels") == true)
				this.playedDuels = picJson.getInt("played_duels");
			if (picJson.has("won_duels") == true)
				this.wonDuels = picJson.getInt("won_duels");
			if (picJson.has("n_comments") == true)
				this.nComments = picJson.getInt("n_comments");
			if (picJson.has("picBagdge") == true)
				this.picBagdge = picJson.getInt("picBagdge");
			if (picJson.has("marketing_url") == true)
				this.marketingUrl = picJson.getString("marketing_url");
			if (picJson.has("sns_won_duels") == true)
				this.snsWonDuels = picJson.getInt("sns_won_duels");
			if (picJson.has("sns_lost_duels") == true)
				this.snsLostDuels = picJson.getInt("sns_lost_duels");
			if (picJson.has("price") == true)
				this.price = picJson.getDouble("price");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // These run after the try block whether parsing finished or stopped early.
        this.playedDuelsDisplayed = 0;
        this.wonDuelsDisplayed = 0;
        this.nCommentsDisplayed = 0;
	}

	// getters/other methods
	public int getPicCategoryId() {return picCategoryId;}

	public UserProfile getUserProfile() {return userProfile;}

	public Date getCreationDate() {return creationDate;}

	public String getPicFileName() {return picFileName;}

	public Bitmap getPicBitmap() {return picBitmap;}

    /**
     * Encodes through Utils on every call; no byte copy is cached in this object.
     */
    public byte[] getPicBytes() {return Utils.bitmap2Bytes(picBitmap);}

	public String getPicComment() {return picComment;}

	public String getLatitude() {return latitude;}

	public String getLongitude() {return longitude;}

	public int getPlayedDuels() {return this.playedDuels;}

	public int getWonDuels() {return this.wonDuels;}

	public int getNComments() {return this.nComments;}

	public int getPlayedDuelsDisplayed() {return this.playedDuelsDisplayed;}

	public int getWonDuelsDisplayed() {return this.wonDuelsDisplayed;}

	public int getNCommentsDisplayed() {return this.nCommentsDisplayed;}

	public int getPicBagdge() {return this.picBagdge;}

	public String getMarketingUrl() {return this.marketingUrl;}

	public int getSnsWonDuels() {return this.snsWonDuels;}

	public int getSnsLostDuels() {return this.snsLostDuels;}

    public long getViewed() {return viewed;}

    public boolean isFavored() {return favored;}

    public double getPrice() {return this.price;}

    /**
     * Below 100 the full double text is kept, so 99.0 gives "99.0"; from 100 up DecimalFormat("#")
     * drops the fraction, so 120.0 gives "120".
     */
    public String getPriceToFormattedString(){
        String priceAsFormattedString = "";
        // The negated test also sends NaN to this branch, because NaN >= 100 is false.
        if(!(this.price >= 100)){
            priceAsFormattedString = String.valueOf(this.price);
        }
        else{
            // prices of 100 and more are shown without decimals
            DecimalFormat df = new DecimalFormat("#");
            priceAsFormattedString = df.format(this.price);
        }
        return priceAsFormattedString;
    }

    public String getPriceToFormattedStringWithY(){
        // Prefixes a fullwidth yen sign and a space, so a price of 120.0 gives "￥ 120".
        return "￥ " + getPriceToFormattedString();
    }

	public Pic setPicCategoryId(int picCategoryId) {this.picCategoryId = picCategoryId;return this;}

	public Pic setUserProfile(UserProfile userProfile) {this.userProfile = userProfile;return this;}

	public Pic setCreationDate(Date creationDate) {this.creationDate = creationDate;return this;}

	public Pic setPicFileName(String picFileName) {this.picFileName = picFileName;return this;}

	public Pic setPicBitmap(Bitmap picBitmap) {this.picBitmap = picBitmap;return this;}

    /**
     * Replaces any current bitmap with the one Utils decodes from the bytes.
     */
    public Pic setPicBitmapWithBytesArray(byte[] picBytes) {this.picBitmap = Utils.getPicFromBytes(picBytes);return this;}

	public Pic setPicComment(String picComment) {this.picComment = picComment;return this;}

	public Pic setLatitude(String latitude) {this.latitude = latitude;return this;}

	public Pic setLongitude(String longitude) {this.longitude = longitude;return this;}

	public Pic setPlayedDuels(int playedDuels) {this.playedDuels=playedDuels;return this;}

	public Pic setWonDuels(int wonDuels) {this.wonDuels=wonDuels;return this;}

	public Pic setNComments(int nComments) {this.nComments=nComments;return this;}

	public Pic setPlayedDuelsDisplayed(int playedDuelsDisplayed) {this.playedDuelsDisplayed=playedDuelsDisplayed;return this;}

	public Pic setWonDuelsDisplayed(int wonDuelsDisplayed) {this.wonDuelsDisplayed=wonDuelsDisplayed;return this;}

	public Pic setNCommentsDisplayed(int nCommentsDisplayed) {this.nCommentsDisplayed=nCommentsDisplayed;return this;}

	public Pic setPicBagdge(int picBagdge) {this.picBagdge=picBagdge;return this;}

	public Pic setMarketingUrl(String marketingUrl) {this.marketingUrl=marketingUrl;return this;}

	/**
	 * These four setters return void, unlike the ones above, so they cannot be chained.
	 */
	public void setSnsWonDuels(int snsWonDuels) {this.snsWonDuels=snsWonDuels;}

	public void setSnsLostDuels(int snsLostDuels) {this.snsLostDuels=snsLostDuels;}

    public void setViewed(long viewed) { this.viewed=viewed; }

    public void setFavored(boolean favored) { this.favored=favored; }

    public void setPrice(double price) { this.price=price; }

	public int describeContents() {return 0;}

@Override
public void writeToParcel(Parcel dest, int flags) {
    // A Parcel is read by position, so this order must match readFromParcel exactly; a new field
    // must go in at the same place in both methods.
    dest.writeInt(picCategoryId);
    dest.writeParcelable(userProfile, flags);
    // writeValue records the value's type, so both a null date and a Date round-trip, and the cast
    // in readFromParcel restores it.
    dest.writeValue(creationDate);
    dest.writeString(picFileName);
    dest.writeParcelable(picBitmap, flags);
    dest.writeString(picComment);
    dest.writeString(latitude);
    dest.writeString(longitude);
    dest.writeInt(playedDuels);
    dest.writeInt(wonDuels);
    dest.writeInt(nComments);
    dest.writeInt(playedDuelsDisplayed);
    dest.writeInt(wonDuelsDisplayed);
    dest.writeInt(nCommentsDisplayed);
    dest.writeInt(picBagdge);
    dest.writeString(marketingUrl);
    dest.writeInt(snsWonDuels);
    dest.writeInt(snsLostDuels);
    dest.writeLong(viewed);
    // The boolean is boxed by writeValue and unboxed after the Boolean cast when it is read back.
    dest.writeValue(favored);
    dest.writeDouble(price);
}

private void readFromParcel(Parcel in) {
    picCategoryId = in.readInt();
    userProfile = in.readParcelable(UserProfile.class.getClassLoader());
    creationDate = (Date) in.readValue(Date.class.getClassLoader());
    picFileName = in.readString();
    picBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    picComment = in.readString();
    latitude = in.readString();
    longitude = in.readString();
    playedDuels = in.readInt();
    wonDuels = in.readInt();
    nComments = in.readInt();
    playedDuelsDisplayed = in.readInt();
    wonDuelsDisplayed = in.readInt();
    nCommentsDisplayed = in.readInt();
    picBagdge = in.readInt();
    marketingUrl = in.readString();
    snsWonDuels = in.readInt();
    snsLostDuels = in.readInt();
    viewed = in.readLong();
    favored = (Boolean)in.readValue(Boolean.class.getClassLoader());
    price = in.readDouble();
}

/**
 * Android finds this static field by name to rebuild a Pic, including one nested in another
 * parcel.
 */
public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public Pic createFromParcel(Parcel in) {return new Pic(in);}
    public Pic[] newArray(int size) {return new Pic[size];}
};
}
