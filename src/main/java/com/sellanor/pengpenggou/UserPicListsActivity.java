/*
 * Shows the current user's own pictures from the local DBProvider store in a grid, and marks in
 * red any duel or comment count that differs from the count last seen. The list is reloaded on
 * every onResume. A LocalPicUpdatesHandler is started there and stopped in onPause, so update
 * banners only appear while this screen is in front. Tapping a cell copies the current counts into
 * the "displayed" fields, saves the user profile, writes the picture back to the store and opens
 * FocusPictureActivity for it, so the red marks clear on the next reload.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.models.PicUpdates;
import com.sellanor.pengpenggou.models.PicUpdatesHandler;

import java.util.ArrayList;

public class UserPicListsActivity extends BaseBaseActivity {

	private TextView textViewNewDuels;
	private TextView textViewEmptyAlbum;
	private GridView gridView;
	private PicAdapter picAdapter;
	private DBProvider dBProvider;
	private LocalPicUpdatesHandler localPicUpdatesHandler;

	/**
	 * Handles a tap on a grid cell. The tapped view must carry the ViewHolder that getView stored
	 * as the row's tag. A view without a tag, or a holder whose pic was never set, does nothing.
	 */
	public void goFocusPicActivity(View v) {
		ViewHolder viewHolder = (ViewHolder) v.getTag();

		Log.d(getClass().getSimpleName(), "go focus pic    viewHolder: "
				+ viewHolder);

		if (viewHolder != null && viewHolder.pic != null) {
			
			Pic tempPic = viewHolder.pic;
			// Marks every count as seen by copying it into its displayed twin. getView compares
			// the two, so a picture with 5 played duels but 3 displayed shows red until this line
			// sets displayed to 5.
			tempPic.setWonDuelsDisplayed(tempPic.getWonDuels());
			tempPic.setPlayedDuelsDisplayed(tempPic.getPlayedDuels());
			tempPic.setNCommentsDisplayed(tempPic.getNComments());


			// store the new level for the user profile
			myUserProfile.level = myUserProfile.getLevel(myUserProfile.levelIndex);
			// The profile is persisted before the picture is written, and it is set on the picture
			// so insertOrUpdatePic receives the picture with the current profile attached.
			myUserProfile.saveMyUserProfile(this);

			tempPic.setUserProfile(myUserProfile);
			dBProvider.insertOrUpdatePic(tempPic);
		
			Intent intent = new Intent(this, FocusPictureActivity.class);
			// The same Pic object, with its updated displayed counts, is passed as the extra, so
			// the focus screen starts from the seen state.
			intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, viewHolder.pic);
			startActivity(intent);
		}
	}

	public void onClickUploadPicture(View view) {
		startActivity(new Intent(this, CreatePictureActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_pic_lists);

		// remind user of that new duels have been count
		textViewNewDuels = (TextView) findViewById(R.id.textViewNewDuels);
		textViewEmptyAlbum = (TextView) findViewById(R.id.textViewEmptyAlbum);
		gridView = (GridView) findViewById(R.id.gridViewPicLists);
		localPicUpdatesHandler = new LocalPicUpdatesHandler(this, myUserProfile);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The store is looked up here rather than in onCreate. goFocusPicActivity relies on this
		// field being set, which holds once the activity has resumed.
		dBProvider = DBProvider.getInstance(this);
		
		// A new adapter is built from a fresh query on every resume, so counts that changed while
		// another screen was on top are picked up.
		ArrayList<Pic> arrayPic = dBProvider.fetchMyPics(myUserProfile, 0, 20);

		picAdapter = new PicAdapter(this, R.layout.user_pic_lists_item,
				arrayPic);
		Log.d(getClass().getSimpleName(), "getting pictures from database: "
				+ String.valueOf(picAdapter.getCount()));
		gridView.setAdapter(picAdapter);

		// The empty-album hint is only hidden here. With no pictures it keeps the visibility the
		// layout gives it.
		if (arrayPic.size() > 0) {
			textViewEmptyAlbum.setVisibility(View.GONE);
		}
		picAdapter.notifyDataSetChanged();
		// Started on each resume and stopped in onPause, so the two calls stay paired.
		localPicUpdatesHandler.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		localPicUpdatesHandler.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hooks this screen into PicUpdatesHandler. The super call always receives the enclosing
	 * activity, not the context argument.
	 */
	public class LocalPicUpdatesHandler extends PicUpdatesHandler {

		public LocalPicUpdatesHandler(Context context,
				MyUserProfile myUserProfile) {
			super(UserPicListsActivity.this, myUserProfile);
		}

		@Override
		public void displayPicUpdates(PicUpdates nPicUpdates) {
			// Slides the new-duels banner in, then schedules a message 2000 ms later whose handler
			// plays the slide-out animation.
			textViewNewDuels.setVisibility(View.VISIBLE);
			textViewNewDuels.startAnimation(AnimationUtils.loadAnimation(
					UserPicListsActivity.this, R.anim.top_in));
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					textViewNewDuels.startAnimation(AnimationUtils
							.loadAnimation(UserPicListsActivity.this,
									R.anim.top_out));
				}
			};

			handler.sendEmptyMessageDelayed(0, 2000);

		}

	}

	/**
	 * Keeps its own reference to the backing list so getView can read each Pic by position.
	 */
	public class PicAdapter extends ArrayAdapter<Pic> {

		private ArrayList<Pic> arrayPics;
		private LayoutInflater vi;

		public PicAdapter(Activity activity, int textViewResourceId,
				ArrayList<Pic> arrayList) {
			super(activity, textViewResourceId, arrayList);
			this.arrayPics = arrayList;

			vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled. A null convertView inflates a new row and caches its child views
			// in a ViewHolder set as the tag; otherwise the cached holder is reused.
			View rowView = convertView;
			ViewHolder viewHolder;
			// text color
			int red = myResourcesManager.getColor(R.color.red);
			int grey = myResourcesManager
					.getColor(android.R.color.secondary_text_dark);

			if (convertView == null) {

				rowView = vi.inflate(R.layout.user_pic_lists_item, null);
				viewHolder = new ViewHolder();

				viewHolder.playedDuels = (TextView) rowView
						.findViewById(R.id.user_pic_lists_item_played_duels);
				viewHolder.wonDuels = (TextView) rowView
						.findViewById(R.id.user_pic_lists_item_won_duels);
				viewHolder.nComments = (TextView) rowView
						.findViewById(R.id.user_pic_lists_item_n_comments);
				viewHolder.picImage = (ImageView) rowView
						.findViewById(R.id.user_pic_lists_pic);

				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			Pic pic = arrayPics.get(position);
			if (pic != null) {
				// Storing the Pic on the holder is what lets goFocusPicActivity find the picture
				// from the tapped view's tag.
				viewHolder.pic = pic;

				viewHolder.playedDuels.setText(
						String.valueOf(pic.getPlayedDuels()));
				viewHolder.wonDuels.setText(String.valueOf(pic.getWonDuels()));
				viewHolder.nComments.setText(String
						.valueOf(pic.getNComments()));

				// use red text to remind user
				if (pic.getPlayedDuels() != pic.getPlayedDuelsDisplayed()) {
					viewHolder.playedDuels.setTextColor(red);

				} else {
					viewHolder.playedDuels.setTextColor(grey);
				}

				if (pic.getWonDuels() != pic.getWonDuelsDisplayed()) {
					viewHolder.wonDuels.setTextColor(red);
				} else {
					viewHolder.wonDuels.setTextColor(grey);
				}

				if (pic.getNComments() != pic.getNCommentsDisplayed()) {
					viewHolder.nComments.setTextColor(red);
				} else {
					viewHolder.nComments.setTextColor(grey);
				}

				// Loads the picture file into the cell at medium quality through the shared image
				// loader.
				imageLoader2.displayImage(pic.getPicFileName(),
						viewHolder.picImage, StaticDef.QUALITY_MEDIUM);
			}
			return rowView;
		}

	}

	private class ViewHolder {
		public Pic pic;
		public TextView playedDuels;
		public TextView wonDuels;
		public TextView nComments;
		public ImageView picImage;
	}
}
