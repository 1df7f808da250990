package com.sellanor.pengpenggou.models;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Polls the shared controller on the thread whose looper this handler uses: first after 15 s, then
 * 5 min after each message. Subclasses display the updates.
 */
public abstract class PicUpdatesHandler extends Handler {
	
	private PicUpdatesController picUpdateController;
    protected MyUserProfile myUserProfile;
	
	public PicUpdatesHandler(Context context, MyUserProfile myUserProfile) {
		picUpdateController = PicUpdatesController.getInstance(context,myUserProfile);
        this.myUserProfile = myUserProfile;
	}
	
	public void start() {
		sendEmptyMessageDelayed(0, 15000); //send message after 15s
	}

	public void stop() {
		// Only clears queued messages; a download that has already started keeps running.
		removeCallbacksAndMessages(null);
	}
	
	@Override
	public void handleMessage(Message msg) {
        Log.i(this.getClass().getSimpleName(), "Message received");
		if (picUpdateController == null) 
			removeCallbacksAndMessages(null);
		else { //picUpdateController is not null
			//get the last recent picupdates
            Log.d(this.getClass().getSimpleName(), "Requesting picUpdates to picUpdateController");
			PicUpdates picUpdates = picUpdateController.getUpdates();
			
			/*
			 * no picUpdates until a request has completed
			 */
			if(picUpdates !=null){
                Log.i(getClass().getSimpleName(),"Getting picUpdates, passed to displayPicUpdates");
				displayPicUpdates(picUpdates);
			}
			/*
			 * set the message 5 min later after the request arrived
			 */
            Log.d(this.getClass().getSimpleName(), "Resending message");
            // getUpdates returns at once, so updates from the download started by this message are
            // picked up only by the next message, 5 min later.
            sendEmptyMessageDelayed(0, 300000); //send message every 5 min
		}
	}
	
	public abstract void displayPicUpdates(PicUpdates picUpdates);

}
