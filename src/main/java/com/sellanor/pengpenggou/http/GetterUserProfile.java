/*
 * Looks up a user profile by openid, first in the local database and from the server only when
 * none is stored. A stored profile is delivered at once through onGetReturn and is never
 * refreshed. Otherwise LocalAsyncTask fetches the profile, saves it and delivers it, or reports
 * ERROR_RESULT_NULL when the fetch returns nothing.
 */
package com.sellanor.pengpenggou.http;

import android.content.Context;
import android.os.AsyncTask;

import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.UserProfile;

public class GetterUserProfile extends Getter {
	
	protected LocalAsyncTask localAsyncTask;
	private UserProfile returnObject;
	
	public class LocalAsyncTask extends AsyncTask<Void, Void, UserProfile> {
		
		private MyUserProfile myUserProfile;
		public String openid;
		
		public LocalAsyncTask(MyUserProfile myUserProfile, String openid){
			this.myUserProfile = myUserProfile;
			this.openid = openid;
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			onStartWaiting();
		}
		
        @Override
        protected UserProfile doInBackground(Void... urls) {
        	return new Seeker(myUserProfile).getUserProfile(openid);
        }
        
        @Override
        protected void onPostExecute(UserProfile result) {
        	onStopWaiting();
        	if (result == null){
				onErrorReturn(ERROR_RESULT_NULL);
        	} else {
        		dBProvider.insertOrUpdateUserProfile(result);
        		returnObject = result;
            	onGetReturn(returnObject);
        	}
        }
	};
	
	
	private void launchAsyncTask(String openid) {
	
		if (localAsyncTask != null && !localAsyncTask.isCancelled() && localAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
			// A request still running for the same openid is kept; one for another openid is
			// cancelled, so only the latest lookup can deliver.
			if (localAsyncTask.openid.equals(openid)){
				return;
			} else {
				localAsyncTask.cancel(true);
			}
		} 
		localAsyncTask = new LocalAsyncTask(myUserProfile, openid);
		localAsyncTask.execute();
	}

	public GetterUserProfile(Context context){
		super(context);
	}
	
	public void get(String openid){
 		returnObject = dBProvider.fetchUserProfileByOpenid(openid);
 		if (returnObject != null){
 			onGetReturn(returnObject);
 		} else {
 			launchAsyncTask(openid);
 		}
	}
	

	/**
	 * A cancelled task skips onPostExecute, so neither onStopWaiting nor a result hook follows
	 * this call.
	 */
	public void cancel(){
		if (localAsyncTask != null){
			localAsyncTask.cancel(true);	
		}
	}
	
	public void onGetReturn(UserProfile returnObject){};

}
