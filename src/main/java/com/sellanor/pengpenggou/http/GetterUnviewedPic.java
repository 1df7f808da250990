/*
 * Hands out unviewed pictures of a category from the local database and refills it from the server
 * when fewer than BUFFER remain or none is stored. get() returns true after delivering a stored
 * picture at once. It returns false when the picture will come later from LocalAsyncTask, which
 * stores and preloads the fetched list and then delivers the next unviewed picture. Delivery
 * through the default onGetReturn stamps the picture as viewed and saves it.
 */
package com.sellanor.pengpenggou.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellanor.pengpenggou.cachepicture.ImageLoaderSingleton;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.utils.Utils;
import com.webimageloader.ImageLoader;

import java.util.ArrayList;

public class GetterUnviewedPic extends Getter {
	
	private static int BUFFER = 3;
	private Pic returnObject; 
	public LocalAsyncTask localAsyncTask;
	private ImageLoader imageLoader;

	
	public class LocalAsyncTask extends AsyncTask<Void, Void, ArrayList<Pic>> {
		
		private MyUserProfile myUserProfile;
		public int picCategory;
		
		public LocalAsyncTask(MyUserProfile myUserProfile, int picCategory){
			this.myUserProfile = myUserProfile;
			this.picCategory = picCategory;
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			// Fires for every launch, including a background refill started after a stored picture
			// was already delivered.
			onStartWaiting();
		}
		
        @Override
        protected ArrayList<Pic> doInBackground(Void... urls) {
        	return new Seeker(myUserProfile).getPicLists(picCategory);
        }
        
        @Override
        protected void onPostExecute(ArrayList<Pic> result) {
        	onStopWaiting();
        	if (result == null){
				Log.i(this.getClass().getSimpleName(), "Error: " + String.valueOf(ERROR_RESULT_NULL));
				// Errors are reported on every failed fetch, whether or not the caller is still
				// waiting for a picture.
				onErrorReturn(ERROR_RESULT_NULL);
        	} else if (result.size() == 0){
        		Log.i(this.getClass().getSimpleName(), "Error: " + String.valueOf(ERROR_RESULT_EMPTY));
				onErrorReturn(ERROR_RESULT_EMPTY);
        	} else {
        		Log.i(this.getClass().getSimpleName(), "Size: " + String.valueOf(result.size()));
        		dBProvider.insertOrUpdateArrayPic(result);
        		for (Pic pic : result){
        			if (pic.getPicFileName() != null){
        				imageLoader.preload(Utils.getPicUrl(pic.getPicFileName(), StaticDef.QUALITY_HIGH));
        			}
        		}
        		// If storage yields no picture, null is passed on, and the default onGetReturn
        		// only logs it.
        		returnObject = dBProvider.fetchUnviewedPic(picCategory);
            	onGetReturn(returnObject);
        	}
        }
	};
	
	
	private void launchAsyncTask(int picCategory) {
	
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

	public GetterUnviewedPic(Context context){
		super(context);
		imageLoader = ImageLoaderSingleton.getSingleton(context);
	}
	
	public boolean get(int picCategory){
 		returnObject = dBProvider.fetchUnviewedPic(picCategory);
 		boolean mResult = true;
 		if (returnObject != null){
 			// Below 3 stored unviewed pictures a refill starts, but the stored picture is still
 			// delivered first, so onGetReturn may fire again when the refill ends.
 			if (dBProvider.fetchUnviewedPicQuantity(picCategory) < BUFFER){
 				launchAsyncTask(picCategory);
 			}
 			onGetReturn(returnObject);
 		} else {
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
	
	/**
	 * Marks the picture viewed with the current time and saves it; an override that does not call
	 * super loses that stamp.
	 */
	public void onGetReturn(Pic returnObject){
		if (returnObject != null){
			Log.i(this.getClass().getSimpleName(), "returnObject" + returnObject.toString());
			returnObject.setViewed(System.currentTimeMillis());
			dBProvider.insertOrUpdatePic(returnObject);
		} else {
			Log.i(this.getClass().getSimpleName(), "returnObject is null");
		}
	}
}
