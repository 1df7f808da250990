/*
 * Searches for users by name and lets the user add them as followees from the results list. A
 * search from the button or the Enter key runs AsyncFriendsLoader, which asks the Seeker built in
 * onCreate for matches from offset 0 and refills the shared FriendsAdapter on the UI thread. Each
 * row's add button starts AsyncAddFriends with a one-element list; it shows the shared
 * progressDialog, calls Seeker.addFolloweeList, and on a nonzero count updates that row's hint and
 * hides its button. onCreate must run first, since both tasks use the fields it sets.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseBaseListActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.UserProfile;

import java.util.ArrayList;

public class FindFriendsByNameActivity extends BaseBaseListActivity{

	private EditText editTextName;
	private ProgressBar progressBarWaitingAnim;

	private Seeker seeker;
	
	private FriendsAdapter friendsAdapter;
	private ProgressDialog progressDialog;

	/**
	 * Reads the name field and shows a toast instead of querying when it is empty. Each call
	 * starts a new loader without cancelling earlier ones, so whichever finishes last decides the
	 * list contents.
	 */
	private void search(){
		String name = editTextName.getText().toString();

		if(name != null && !"".equals(name)){
			new AsyncFriendsLoader(name, 0).execute();
		}else{
			Toast.makeText(this, myResourcesManager.getString(R.string.friend_name_empty), Toast.LENGTH_SHORT).show();
		}

	}

	//--------------------------------------------------------------------
	// OnClick
	//--------------------------------------------------------------------
	public void onClick(View v) { 
		// Dispatches on the clicked view's id; any other id is ignored.
		switch(v.getId()){
		case R.id.buttonBack:
			this.finish();
			break;
		case R.id.imageButtonSearch:
			search();
			break;
		}
	}

	//--------------------------------------------------------------------
	// OnKeyDown
	//--------------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Finishes on Back, then still passes the event to the base class so its handling also
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);  
	}

	//--------------------------------------------------------------------
	// OnCreate
	//--------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friend_by_name);
		
		// Built from the inherited myUserProfile and shared by both the search and the add tasks.
		seeker = new Seeker(myUserProfile);

		editTextName = (EditText) findViewById(R.id.editTextName);
		progressBarWaitingAnim = (ProgressBar) findViewById(R.id.progressBarWaitingAnim);

		// The adapter starts empty and is backed by this list; the loader later clears and refills
		// it through the adapter.
		ArrayList<UserProfile> friends = new ArrayList<UserProfile>();
		friendsAdapter = new FriendsAdapter(this, R.layout.friends_item, friends);
		getListView().setAdapter(friendsAdapter);
		
		// The spinner stays hidden until a search starts and is hidden again when it ends.
		progressBarWaitingAnim.setVisibility(View.GONE);
		
		// One dialog instance is reused by every add task.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(myResourcesManager.getString(R.string.adding_friend));
		
		editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {				
				// soft keyboard actions deliver no key event
				if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()){
					search();
				}

				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});
	}

	//--------------------------------------------------------------------
	// AsyncFriendsLoader
	//--------------------------------------------------------------------
	private class AsyncFriendsLoader extends AsyncTask<Void, Void, ArrayList<UserProfile>> {
		private String name;
		/**
		 * Offset passed through to the seeker; search always starts at 0.
		 */
		private int first;
		
		public AsyncFriendsLoader(String name, int first){
			this.name = name;
			this.first = first;
		}
		
		@Override  
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressBarWaitingAnim.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<UserProfile> doInBackground(Void... urls) {
			// Runs off the UI thread; a null result is handled in onPostExecute by clearing the
			// list without a toast.
			return seeker.findNewFolloweesByName(name, first);
		}

		@Override  
		protected void onPostExecute(ArrayList<UserProfile> result) {
			progressBarWaitingAnim.setVisibility(View.GONE);
			
			// Only an empty, non-null result shows the no-match toast; a null result skips the
			// toast but still empties the list below.
			if(result != null && result.size() == 0){
				Toast.makeText(FindFriendsByNameActivity.this, myResourcesManager.getString(R.string.no_friends_found), Toast.LENGTH_SHORT).show();
			}
			
			// Clearing through the adapter also empties the backing list that getView reads by
			// position.
			friendsAdapter.clear();
			for(int i = 0; result != null && i < result.size(); i++){
				friendsAdapter.add(result.get(i));
			}
			friendsAdapter.notifyDataSetChanged();
		}
	}
	
	//--------------------------------------------------------------------
	// FriendsAdapter
	//--------------------------------------------------------------------
	public class FriendsAdapter extends ArrayAdapter<UserProfile> {
		/**
		 * Same list handed to the superclass, so friends.get(position) sees every add and clear
		 * made through the adapter.
		 */
		private ArrayList<UserProfile> friends;
		private LayoutInflater vi;
		
		public FriendsAdapter(Activity a, int textViewResourceId, ArrayList<UserProfile> friends){
			super(a, textViewResourceId, friends);

			this.friends = friends;
			this.vi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder vh;
			// Child lookups run once per inflated row and are cached in the tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				convertView = vi.inflate(R.layout.friends_item, null);

				vh = new ViewHolder();  
				vh.imageViewUserPic = (ImageView) convertView.findViewById(R.id.imageViewUserPic);
				vh.imageViewUserLevel = (ImageView) convertView.findViewById(R.id.imageViewUserLevel);
				vh.textViewUsername = (TextView) convertView.findViewById(R.id.textViewUsername);
				vh.textViewUserLevel = (TextView) convertView.findViewById(R.id.textViewUserLevel);
	    		vh.textViewHint = (TextView) convertView.findViewById(R.id.textViewHint);
	    		vh.textViewPercent = (TextView) convertView.findViewById(R.id.textViewPercent);
	    		vh.imageButtonAdd = (ImageButton) convertView.findViewById(R.id.imageButtonAdd);
	    		vh.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

				convertView.setTag(vh); 
			} else {
				vh = (ViewHolder) convertView.getTag(); 
			} 

	    	// Listeners are rebound on every call because a recycled row may still hold listeners
	    	// for a different user.
	    	final UserProfile friend = friends.get(position);
	        if (friend != null) {
	        	imageLoader2.displayImageForUserIconPicture(friend.picFile, vh.imageViewUserPic, StaticDef.QUALITY_MEDIUM);
	        	
	        	//Click on avatar
	        	vh.imageViewUserPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FindFriendsByNameActivity.this, UserProfileActivity.class);
						intent.putExtra(UserProfileActivity.USER_PROFILE, friend);
						startActivity(intent);
					}
				});
	        	
	        	//proximity
	        	int proximity = (int)(friend.viewCorr * 100f);
	        	vh.textViewPercent.setText(proximity + "%");
	        	vh.progressBar.setProgress(proximity);
	        	
	        	// The level drives both the image's drawable level and the text label.
	        	vh.imageViewUserLevel.setImageLevel(friend.level);
	            vh.textViewUsername.setText(friend.username);
	            vh.textViewUserLevel.setText(String.valueOf(friend.level));
	            
	    		//relationship
	    		if(friend.followee && friend.follower){
					vh.textViewHint.setText(myResourcesManager.getString(R.string.both_followed));
					vh.textViewHint.setVisibility(View.VISIBLE);
				} else if(friend.followee){
					vh.textViewHint.setText(myResourcesManager.getString(R.string.is_my_followee));
					vh.textViewHint.setVisibility(View.VISIBLE);
				}else if(friend.follower){
					vh.textViewHint.setText(myResourcesManager.getString(R.string.is_my_follower));
					vh.textViewHint.setVisibility(View.VISIBLE);
				}else{
					// INVISIBLE keeps the row's layout space; the reset is needed because a
					// recycled row may still show an earlier hint.
					vh.textViewHint.setVisibility(View.INVISIBLE);
				}

	    		//button
	    		vh.imageButtonAdd.setBackgroundResource(R.drawable.selector_add_one);
	    		vh.imageButtonAdd.setVisibility(View.VISIBLE);

	    		// Final copy so the anonymous listener can hand this row's views to the task.
	    		final ViewHolder finalHolder = vh;
				vh.imageButtonAdd.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						ArrayList<UserProfile> friendsList = new ArrayList<UserProfile>();
						friendsList.add(friend);
						
						// The task receives the clicked row's own views, so its result updates
						// that row only.
						new AsyncAddFriends(finalHolder.textViewHint, 
											finalHolder.imageButtonAdd, 
											friendsList).execute();
					}
				});
	        }
	        return convertView;
	    }

	    //--------------------------------------------------------------------
		// ViewHolder
		//--------------------------------------------------------------------
	    private class ViewHolder {  
	    	public ImageView imageViewUserPic;
	    	public ImageView imageViewUserLevel;
	    	public TextView textViewUsername;
	    	public TextView textViewUserLevel;
	    	public TextView textViewHint;
	    	public TextView textViewPercent;  
	    	public ImageButton imageButtonAdd;
	    	public ProgressBar progressBar;
	    }  
	}

	//--------------------------------------------------------------------
	// AsyncAddFriends
	//--------------------------------------------------------------------
	private class AsyncAddFriends extends AsyncTask<Void, Void, Integer> {
		/**
		 * Views of the row that started the task, updated when the add succeeds.
		 */
		private TextView textViewHint;
		private ImageButton imageButtonAdd;
		private ArrayList<UserProfile> friendsList;

		
		public AsyncAddFriends(TextView textViewHint,
							   ImageButton imageButtonAdd,
							   ArrayList<UserProfile> friendsList){
			this.textViewHint = textViewHint;
			this.imageButtonAdd = imageButtonAdd;
			this.friendsList = friendsList;
		}
		
		@Override  
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... urls) {
			// The returned count decides in onPostExecute whether the row is marked as added.
			return seeker.addFolloweeList(friendsList);
		}

		@Override  
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progressDialog.dismiss();	 
			// A count of 0 or null means nothing was added: only the failure toast is shown.
			if (result == null || result == 0) {
				Toast.makeText(FindFriendsByNameActivity.this, myResourcesManager.getString(R.string.failed), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(FindFriendsByNameActivity.this, 
					   	   myResourcesManager.getString(R.string.add_friend_succeed), 
					   	   Toast.LENGTH_SHORT).show();
			// Marks the row as added and hides its button; getView shows the button again the next
			// time this row is bound.
			textViewHint.setText(myResourcesManager.getString(R.string.added_with_success));
			textViewHint.setVisibility(View.VISIBLE);
			imageButtonAdd.setVisibility(View.INVISIBLE);
		}
	}
}
