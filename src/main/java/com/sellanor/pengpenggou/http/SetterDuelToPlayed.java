/*
 * Records which of a duel's two pics the user chose. The choice is applied to the local duel
 * object and the local store first. A background task then sends the winner's file name and the
 * duel id to the server through Seeker. The profile and the dBProvider used here come from Getter.
 */
package com.sellanor.pengpenggou.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.MyUserProfile;

public class SetterDuelToPlayed extends Getter
{

    public SetterDuelToPlayed(Context context)
    {
        super(context);
    }


    /**
     * pic selects the winner: 1 means pic1, and any other value (0, 2 or -1) means pic2. A null
     * duel is ignored, with no local or remote change.
     */
    public void set(Duel duel, int pic)
    {
        if (duel != null)
        {
            if (pic == 1)
            {
                duel.getPic1().setWonDuels(duel.getPic1().getWonDuels() + 1);
                duel.setPicWinner(duel.getPic1());
            } else
            {
                duel.getPic2().setWonDuels(duel.getPic2().getWonDuels() + 1);
                duel.setPicWinner(duel.getPic2());
            }
            duel.setDuelPlayed(true);
            // The local record is written before the remote call starts. The stored duel therefore
            // already shows the winner even if the background request fails.
            dBProvider.setSelectionToDuel(duel);
            // A new task is built on each call because an AsyncTask instance can be executed only
            // once. The field holds only the most recent one.
            localAsyncTask = new LocalAsyncTask(myUserProfile, duel);
            localAsyncTask.execute();
        }
    }

    private LocalAsyncTask localAsyncTask;

    public class LocalAsyncTask extends AsyncTask<Void, Void, Duel>
    {
        private MyUserProfile myUserProfile;
        public Duel pDuel;


        public LocalAsyncTask(MyUserProfile myUserProfile, Duel pDuel)
        {
            this.myUserProfile = myUserProfile;
            this.pDuel = pDuel;
        }

        @Override
        protected Duel doInBackground(Void... urls)
        {
            // This reads getPicWinner(), which set() always assigns before executing the task.
            Log.d(getClass().getSimpleName(), "launching selection of duels, with params, duel_id: " + pDuel.getDuelId() + ", pic_winner: " + pDuel.getPicWinner().getPicFileName());
            Seeker seeker = new Seeker(myUserProfile);
            return seeker.setWinnerToDuel(pDuel.getDuelId(), pDuel.getPicWinner().getPicFileName());
        }


    }

}
