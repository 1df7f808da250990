/*
 * Serves the next unplayed duel for a picture category from the local database and keeps a small
 * stock topped up from the server. get() answers at once from storage when it can, and starts a
 * background fetch when fewer than BUFFER duels remain. When storage is empty, get() signals
 * waiting, returns false, and the answer arrives later through onGetReturn. A caller can therefore
 * receive onGetReturn twice for one get(): once immediately and again when a refill finishes.
 */
package com.sellanor.pengpenggou.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellanor.pengpenggou.cachepicture.ImageLoaderSingleton;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.utils.Utils;
import com.webimageloader.ImageLoader;

import java.util.ArrayList;

public class GetterUnplayedDuel extends Getter {
	
	private static int BUFFER = 3;
	private Duel returnObject;
	/**
	 * Set only when get() found storage empty. It is cleared on the first error report, so a
	 * waiting caller hears of a failure once.
	 */
	private boolean displayErrorMessage = false;
	private LocalAsyncTask localAsyncTask;
	private ImageLoader imageLoader;
	
	public class LocalAsyncTask extends AsyncTask<Void, Void, ArrayList<Duel>> {
		
		private MyUserProfile myUserProfile;
		public int picCategory;
		
		
		public LocalAsyncTask(MyUserProfile myUserProfile, int picCategory){
			this.myUserProfile = myUserProfile;
			this.picCategory = picCategory;
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
		}
		
        @Override
        protected ArrayList<Duel> doInBackground(Void... urls) {
        	// Runs off the UI thread. A task cancelled before it finishes gets onCancelled instead
        	// of onPostExecute, so no hook fires for it.
        	return new Seeker(myUserProfile).getNewDuels(0, 0, picCategory);
        }
        
        @Override
        protected void onPostExecute(ArrayList<Duel> result) {
        	onStopWaiting();
        	if (result == null){
				Log.i(this.getClass().getSimpleName(), "Error: " + String.valueOf(ERROR_RESULT_NULL));
				// A failed refill stays silent while stored duels remain; the error reaches only a
				// caller that was left waiting with nothing.
				if (displayErrorMessage && dBProvider.fetchUnplayedDuelQuantity(picCategory) == 0){
					displayErrorMessage = false;
					onErrorReturn(ERROR_RESULT_NULL);
				}
        	} else if (result.size() == 0){
        		Log.i(this.getClass().getSimpleName(), "Error: " + String.valueOf(ERROR_RESULT_EMPTY));
				if (displayErrorMessage && dBProvider.fetchUnplayedDuelQuantity(picCategory) == 0){
					displayErrorMessage = false;
					onErrorReturn(ERROR_RESULT_EMPTY);
				}
        	} else {
        		Log.i(this.getClass().getSimpleName(), "Size: " + String.valueOf(result.size()));
        		dBProvider.insertOrUpdateDuels(result);
        		for (Duel duel : result){
        			if (duel.pic1 != null && duel.pic1.getPicFileName() != null){
        				imageLoader.preload(Utils.getPicUrl(duel.pic1.getPicFileName(), StaticDef.QUALITY_HIGH));
        			}
        			if (duel.pic2 != null && duel.pic2.getPicFileName() != null){
        				imageLoader.preload(Utils.getPicUrl(duel.pic2.getPicFileName(), StaticDef.QUALITY_HIGH));
        			}
        		}
        		// Reads the duel back from storage instead of taking it from result, so the choice
        		// follows the same rule as get().
        		returnObject = dBProvider.fetchLastUnplayedDuelForCategory(picCategory, null);
        		prepareOnGetReturn(returnObject);
        	}
        }
	};
	
	private void prepareOnGetReturn(Duel returnObject) {
		if (returnObject == null){
			// fall back to the last known duel
			onGetReturn(dBProvider.fetchLastDuel());
		} else {
			onGetReturn(returnObject);
		}
	}
	
	private void launchAsyncTask(int picCategory) {
		// At most one fetch runs. A live task for the same category is reused, and one for another
		// category is cancelled before the new one starts.
		if (localAsyncTask != null && !localAsyncTask.isCancelled() && localAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
			if (localAsyncTask.picCategory == picCategory){
				return;
			} else {
				localAsyncTask.cancel(true);
			}
		} 
		localAsyncTask = new LocalAsyncTask(myUserProfile, picCategory);
		localAsyncTask.execute();
	}

	public GetterUnplayedDuel(Context context){
		super(context);
		imageLoader = ImageLoaderSingleton.getSingleton(context);
	}
	
	public boolean get(int picCategory){
		boolean mResult = true;
		onStart();
		returnObject = dBProvider.fetchLastUnplayedDuelForCategory(picCategory, null);
		if (returnObject != null){
 			// For example, with two stored duels, 2 < 3, so a refill starts while the stored duel
 			// is still returned now.
 			if (dBProvider.fetchUnplayedDuelQuantity(picCategory) < BUFFER){
 				launchAsyncTask(picCategory);
 			}
 			prepareOnGetReturn(returnObject);
		} else {
			onStartWaiting();
			displayErrorMessage = true;
			launchAsyncTask(picCategory);
			mResult = false;
		}
		return mResult;
	}
	
	public void cancel(){
		onStopWaiting();
		if (localAsyncTask != null){
			localAsyncTask.cancel(true);	
		}
	}
	
	public void onStart(){};
	public void onGetReturn(Duel returnObject){};
	

}
