/*
 * Parses a batch of pic updates from a server JSON object. The batch holds a last-update date
 * string, a nested PicUpdates object and a list of updated pics. Absent keys leave fields null,
 * and the setters allow a batch to be assembled by hand.
 */
package com.sellanor.pengpenggou.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullPicUpdates
{

    private String dateOfLastUpdates;
    private PicUpdates picUpdates;
    private ArrayList<Pic> arrayUpdatedPic;

    public FullPicUpdates(JSONObject fullPicUpdatesJson)
    {
        try
        {
            if (fullPicUpdatesJson.has("date_of_last_updates"))
            {
                dateOfLastUpdates = fullPicUpdatesJson.getString("date_of_last_updates");
            }
            if (fullPicUpdatesJson.has("pic_updates"))
            {

                picUpdates = new PicUpdates(fullPicUpdatesJson.getJSONObject("pic_updates"));
            }

            // The list stays null when "updated_pics" is missing, but becomes an empty list when
            // the array is present and empty. Callers of getArrayPic must handle both cases.
            if (fullPicUpdatesJson.has("updated_pics"))
            {
                JSONArray jsonArray = fullPicUpdatesJson.getJSONArray("updated_pics");
                arrayUpdatedPic = new ArrayList<Pic>();

                // If element i is not an object, the JSONException ends the loop and leaves a
                // partial list holding elements 0 to i-1.
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject picJson = jsonArray.getJSONObject(i);
                    Pic pic = new Pic(picJson);
                    arrayUpdatedPic.add(pic);
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    public FullPicUpdates()
    {
    }

    public String getDateOfLastUpdates()
    {
        return dateOfLastUpdates;
    }

    public PicUpdates getPicUpdates()
    {
        return picUpdates;
    }

    /**
     * The stored list itself is returned, so a caller's changes to it also change this object.
     */
    public ArrayList<Pic> getArrayPic()
    {
        return arrayUpdatedPic;
    }


    public FullPicUpdates setDateOfLastUpdates(String dateOfLastUpdates)
    {
        this.dateOfLastUpdates = dateOfLastUpdates;
        return this;
    }

    public FullPicUpdates setPicUpdates(PicUpdates picUpdates)
    {
        this.picUpdates = picUpdates;
        return this;
    }

    public FullPicUpdates setArrayPic(ArrayList<Pic> arrayPic)
    {
        this.arrayUpdatedPic = arrayPic;
        return this;
    }




}
