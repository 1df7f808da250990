/*
 * Describes a duel's prize: an id, a description, an identification number and a picture file
 * name. A prize can be parsed from server JSON, rebuilt from a Parcel, or filled in field by field
 * through chaining setters, which is how DuelPrizeProvider builds one from a database row.
 */
package com.sellanor.pengpenggou.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DuelPrize implements Parcelable
{
    private String duelPrizeId;
    private String description;
    private String identificationNumber;
    private String picFile;


    public String getDuelPrizeId()
    {
        return duelPrizeId;
    }

    public String getDescription()
    {
        return description;
    }

    public String getIdentificationNumber()
    {
        return identificationNumber;
    }

    public String getPicFile()
    {
        return picFile;
    }

    public DuelPrize setDuelPrizeId(String duelPrizeId)
    {
        this.duelPrizeId = duelPrizeId;
        return this;
    }

    public DuelPrize setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public DuelPrize setIdentificationNumber(String identificationNumber)
    {
        this.identificationNumber = identificationNumber;
        return this;
    }

    public DuelPrize setPicFile(String picFile)
    {
        this.picFile = picFile;
        return this;
    }

    /**
     * Each key is optional, and a missing one leaves its field null. A JSONException on one key
     * skips the keys after it, because one try covers them all.
     */
    public DuelPrize(JSONObject duelPrizeJson)
    {
        try
        {
            if (duelPrizeJson.has("duel_prize_id"))
                duelPrizeId = duelPrizeJson.getString("duel_prize_id");
            if (duelPrizeJson.has("description"))
                description = duelPrizeJson.getString("description");
            if (duelPrizeJson.has("identification_number"))
                identificationNumber = duelPrizeJson.getString("identification_number");
            if (duelPrizeJson.has("pic_file"))
                picFile = duelPrizeJson.getString("pic_file");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Used by DuelPrizeProvider, which fills the fields from a cursor row with the setters.
     */
    public DuelPrize()
    {
    }


    public DuelPrize(Parcel in)
    {
        readFromParcel(in);
    }

    /******************************
     * Parcelable
     * ***************************/


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The four strings are written in the order that readFromParcel reads them back.
        // Reordering either method would swap fields after a round trip.
        dest.writeString(duelPrizeId);
        dest.writeString(description);
        dest.writeString(identificationNumber);
        dest.writeString(picFile);
    }

    public static final Creator CREATOR = new Creator()
    {
        public DuelPrize createFromParcel(Parcel in)
        {
            return new DuelPrize(in);
        }

        public DuelPrize[] newArray(int size)
        {
            return new DuelPrize[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        duelPrizeId = in.readString();
        description = in.readString();
        identificationNumber = in.readString();
        picFile = in.readString();
    }
}
