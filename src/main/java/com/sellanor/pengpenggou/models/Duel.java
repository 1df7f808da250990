/*
 * Holds a duel between two pics, along with its winner, prize, owner profile and question. A duel
 * is built from a server JSON object or rebuilt from a Parcel, and it can be changed through
 * chaining setters. writeToParcel and readFromParcel must handle the fields in the same order so
 * that a duel can be passed between Android components.
 */
package com.sellanor.pengpenggou.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellanor.pengpenggou.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Duel implements Parcelable
{

    private String duelId = null;
    private int picCategoryId = 0;
    private UserProfile userProfile = null;
    public Pic pic1 = null;
    public Pic pic2 = null;
    public String pic1Campaign = null;
    public String pic2Campaign = null;
    public Pic picWinner = null;
    public DuelPrize duelPrize = null;
    private Date creationDate = null;
    /**
     * Never set from JSON. This value only travels through the parcel and through direct
     * assignment.
     */
    public long localCreationDate;
    /**
     * Not read from JSON, so it starts as false until setDuelPlayed is called.
     */
    private boolean duelPlayed;
    public String question;


    /**
     * Every key is optional, and a missing key leaves the field's default. A single try wraps all
     * the keys, so one JSONException stops the parsing of the keys after it. For example, if
     * "pic1" is not an object, pic2 and every later field stay null.
     */
    public Duel(JSONObject duelJson)
    {
        try
        {
            if (duelJson.has("duel_id"))
                duelId = duelJson.getString("duel_id");
            if (duelJson.has("pic_category_id"))
                picCategoryId = duelJson.getInt("pic_category_id");
            if (duelJson.has("user_profile"))
                userProfile = new UserProfile(duelJson.getJSONObject("user_profile"));
            if (duelJson.has("pic1"))
                pic1 = new Pic(duelJson.getJSONObject("pic1"));
            if (duelJson.has("pic2"))
                pic2 = new Pic(duelJson.getJSONObject("pic2"));
            if (duelJson.has("pic1_campaign"))
                pic1Campaign = duelJson.getString("pic1_campaign");
            if (duelJson.has("pic2_campaign"))
                pic2Campaign = duelJson.getString("pic2_campaign");
            if (duelJson.has("pic_winner"))
                picWinner = new Pic(duelJson.getJSONObject("pic_winner"));
            if (duelJson.has("duel_prize"))
                duelPrize = new DuelPrize(duelJson.getJSONObject("duel_prize"));
            if (duelJson.has("creation_date"))
                creationDate = Utils.parseStringToDate(duelJson.getString("creation_date"), true);
            if (duelJson.has("question"))
            {
                try
                {
                    // The question arrives URL-encoded and is decoded as UTF-8, so "Which+one%3F"
                    // becomes "Which one?". If decoding throws, question stays null.
                    question = URLDecoder.decode(duelJson.getString("question"), "utf-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getDuelId()
    {
        return duelId;
    }

    public int getCategoryId()
    {
        return picCategoryId;
    }

    public UserProfile getUserProfile()
    {
        return userProfile;
    }

    public Pic getPic1()
    {
        return pic1;
    }

    public Pic getPic2()
    {
        return pic2;
    }

    public String getPic1Campaign()
    {
        return pic1Campaign;
    }

    public String getPic2Campaign()
    {
        return pic2Campaign;
    }

    public Pic getPicWinner()
    {
        return picWinner;
    }

    public DuelPrize getDuelPrize()
    {
        return duelPrize;
    }

    public boolean isDuelPlayed()
    {
        return duelPlayed;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public Duel setDuelId(String duelId)
    {
        this.duelId = duelId;
        return this;
    }

    public Duel setPicCategoryId(int picCategoryId)
    {
        this.picCategoryId = picCategoryId;
        return this;
    }

    public Duel setUserProfile(UserProfile userProfile)
    {
        this.userProfile = userProfile;
        return this;
    }

    public Duel setPic1(Pic pic1)
    {
        this.pic1 = pic1;
        return this;
    }

    public Duel setPic2(Pic pic2)
    {
        this.pic2 = pic2;
        return this;
    }

    public Duel setPic1Campaign(String pic1Campaign)
    {
        this.pic1Campaign = pic1Campaign;
        return this;
    }

    public Duel setPic2Campaign(String pic2Campaign)
    {
        this.pic2Campaign = pic2Campaign;
        return this;
    }

    public Duel setPicWinner(Pic picWinner)
    {
        this.picWinner = picWinner;
        return this;
    }

    public Duel setDuelPrize(DuelPrize duelPrize)
    {
        this.duelPrize = duelPrize;
        return this;
    }

    public Duel setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
        return this;
    }

    /**
     * Unlike the other setters, this one returns void, so it cannot be chained.
     */
    public void setDuelPlayed(boolean duelPlayed)
    {
        this.duelPlayed = duelPlayed;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match readFromParcel exactly, because a Parcel is read back by
        // position.
        dest.writeString(duelId);
        dest.writeInt(picCategoryId);
        dest.writeParcelable(userProfile, flags);
        dest.writeParcelable(pic1, flags);
        dest.writeParcelable(pic2, flags);
        dest.writeString(pic1Campaign);
        dest.writeString(pic2Campaign);
        dest.writeParcelable(picWinner, flags);
        dest.writeParcelable(duelPrize, flags);
        // writeValue accepts null, so a duel with no creation date still round-trips.
        dest.writeValue(creationDate);
        dest.writeLong(localCreationDate);
        dest.writeString(question);
        // The primitive is boxed to Boolean by writeValue, so the read side can cast it back.
        dest.writeValue(duelPlayed);
    }

    public Duel()
    {
    }

    public Duel(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Parcelable requires a static CREATOR, which builds a duel through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator()
    {
        public Duel createFromParcel(Parcel in)
        {
            return new Duel(in);
        }

        public Duel[] newArray(int size)
        {
            return new Duel[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        duelId = in.readString();
        picCategoryId = in.readInt();
        userProfile = in.readParcelable(UserProfile.class.getClassLoader());
        pic1 = in.readParcelable(Pic.class.getClassLoader());
        pic2 = in.readParcelable(Pic.class.getClassLoader());
        pic1Campaign = in.readString();
        pic2Campaign = in.readString();
        picWinner = in.readParcelable(Pic.class.getClassLoader());
        duelPrize = in.readParcelable(DuelPrize.class.getClassLoader());
        creationDate = (Date) in.readValue(Date.class.getClassLoader());
        localCreationDate = in.readLong();
        question = in.readString();
        // Unboxing here cannot meet null, because writeToParcel always writes a boxed primitive.
        duelPlayed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }


}
