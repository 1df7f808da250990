/*
 * Polls the server for picture updates in the background and hands each result to a caller once. A
 * single instance for the process is made on the first getInstance call. getUpdates starts an
 * AsyncTask download when none is running and returns what the previous finished download left in
 * mUpdates. On completion the task stores any returned pictures in the database, keeps the new
 * PicUpdates, and saves the server's date of last updates so that the next request sends that
 * date.
 */
package com.sellanor.pengpenggou.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellanor.pengpenggou.http.Seeker;

import java.util.ArrayList;

public class PicUpdatesController {
	private static PicUpdatesController picUpdatesController;
	private LocalDownloaderForPicUpdates mLocalDownloaderForPicUpdates;
	private Context mContext;

	private PicUpdates mUpdates;
	private MyUserProfile myUserProfile;

	private PicUpdatesController(Context context, MyUserProfile myUserProfile) {
		mContext = context;
		this.myUserProfile = myUserProfile;
	}

	/**
	 * Later calls return the existing instance and ignore their arguments.
	 */
	public static PicUpdatesController getInstance(Context context,MyUserProfile myUserProfile) {
		if (picUpdatesController == null)
			picUpdatesController = new PicUpdatesController(context,myUserProfile);
		return picUpdatesController;
	}

	/**
	 * A call returns data from an earlier download, not from the one it starts: the first call
	 * returns null, and a download that finishes later is handed out on the next call.
	 */
	public PicUpdates getUpdates() {
		if (mLocalDownloaderForPicUpdates == null || mLocalDownloaderForPicUpdates.getStatus() == AsyncTask.Status.FINISHED) {
            Log.i(getClass().getSimpleName(),"Requesting updates");
			// download the data if no downloader is running
			myUserProfile.getMySavedUserProfile(mContext); //in order to get the last updated date!
            // A new task is built each time because an AsyncTask instance can run only once.
            mLocalDownloaderForPicUpdates = new LocalDownloaderForPicUpdates(myUserProfile.dateOfLastUpdates);
			mLocalDownloaderForPicUpdates.execute();
		}
		// hand over the last received updates
		PicUpdates result = mUpdates;
		// make sure the same updates are not returned twice
		mUpdates = null;
        return result;
	}

	public void stops() {
		if (mLocalDownloaderForPicUpdates != null
				&& mLocalDownloaderForPicUpdates.getStatus() != AsyncTask.Status.FINISHED) {
			// Passing true may interrupt the background thread; a cancelled task skips
			// onPostExecute, so mUpdates and the saved date stay unchanged.
			mLocalDownloaderForPicUpdates.cancel(true);
		}
	}

	private class LocalDownloaderForPicUpdates extends AsyncTask<Void, Integer, FullPicUpdates> {
		private Context context;
        private String dateOfLastUpdates;

        public LocalDownloaderForPicUpdates(String dateOfLastUpdates){
            this.dateOfLastUpdates=dateOfLastUpdates;
        }

		@Override
		protected FullPicUpdates doInBackground(Void... params) {
            Log.i(getClass().getSimpleName(),"launching the request for updates");
			Seeker seeker = new Seeker(myUserProfile);
			return seeker.getPicUpdates(dateOfLastUpdates);
		}

		@Override
		protected void onPostExecute(FullPicUpdates fullPicUpdates) {
			// A null result leaves mUpdates and the stored date untouched, so the next request
			// sends the same date again.
			if (fullPicUpdates == null){
				Log.w(getClass().getSimpleName(),"Error occured: the result is null");
			}
			else {
                if(fullPicUpdates.getArrayPic() != null){//if the fullPicUpdates contains new pics
                    ArrayList<Pic> arrayUpdatedPic = fullPicUpdates.getArrayPic();
                    DBProvider.getInstance(mContext).insertOrUpdateArrayPic(arrayUpdatedPic); //update the corresponding pics in DB
                }
                // The new date is stored only after the pictures have been written to the
                // database.
                mUpdates = fullPicUpdates.getPicUpdates(); //set the PicUpdate field
                myUserProfile.dateOfLastUpdates = fullPicUpdates.getDateOfLastUpdates();
                myUserProfile.saveDateOfLastUpdates(mContext); //update the date of last updates in the file
			}
		}
	}
}
