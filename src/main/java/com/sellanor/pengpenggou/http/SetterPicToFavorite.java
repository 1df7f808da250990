/*
 * Marks a pic as favored or not, first in the local store and then on the server through a
 * background Seeker call. The profile and the dBProvider come from Getter.
 */
package com.sellanor.pengpenggou.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;

public class SetterPicToFavorite extends Getter
{

    public SetterPicToFavorite(Context context)
    {
        super(context);
    }


    /**
     * A null pic is ignored. Otherwise the flag is stored locally through insertOrUpdatePic before
     * the network request begins, so the local copy changes even if the request fails.
     */
    public void set(Pic pic, boolean favored)
    {
        if (pic != null)
        {
            pic.setFavored(favored);
            dBProvider.insertOrUpdatePic(pic);
            localAsyncTask = new LocalAsyncTask(myUserProfile, pic);
            localAsyncTask.execute();
        }
    }

    private LocalAsyncTask localAsyncTask;

    public class LocalAsyncTask extends AsyncTask<Void, Void, Pic>
    {
        private MyUserProfile myUserProfile;
        public Pic pPic;


        public LocalAsyncTask(MyUserProfile myUserProfile, Pic pPic)
        {
            this.myUserProfile = myUserProfile;
            this.pPic = pPic;
        }

        @Override
        protected Pic doInBackground(Void... urls)
        {
            Log.d(getClass().getSimpleName(), "launching setting to favorites, with params: " + pPic.getPicFileName());
            Seeker seeker = new Seeker(myUserProfile);
            seeker.setFavoriteToPic(pPic);
            // The task's result is a new empty Pic, not anything returned by setFavoriteToPic.
            return new Pic();
        }

    }

}
