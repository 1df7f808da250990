/*
 * Shows a scrolling feed of pictures for the current category: unviewed pictures fetched one at a
 * time are put at the top, and already viewed pictures read from the local database are added at
 * the bottom in pages. onCreate wires a pull-to-refresh list to a PicAdapter. The first load and
 * each pull go through LocalGetterUnviewedPic, whose onGetReturn inserts at position 0. Load-more
 * and the refresh button run AsyncLocalPicLoader, which uses the adapter's current row count as
 * the database offset. Opening a row stores currentPosition before FocusPictureActivity starts, so
 * onActivityResult can copy the returned favourite flag back into that row's Pic.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellanor.pengpenggou.cachepicture.ImageLoaderSingleton;
import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.GetterUnviewedPic;
import com.sellanor.pengpenggou.http.SetterPicToFavorite;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.ui.PullToRefreshListView;
import com.sellanor.pengpenggou.utils.Utils;
import com.webimageloader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Uses the myPreferencesManager, myResourcesManager, toolBarManager and myUserProfile members it
 * inherits from BaseActivity.
 */
public class PicListsActivity extends BaseActivity{

	protected static boolean EXIT_ON_KEYCODE_BACK = true;
	
	// Pic to update with Focus activity
	public static final String PIC_TO_UPDATE = "pic_to_update";
	
	// Pic adapter
	private PicAdapter picAdapter;
	/**
	 * Shown and dismissed only by an AsyncLocalPicLoader built with displayDialog true, which only
	 * the refresh button does.
	 */
	private ProgressDialog progressBarWaitingAnim; 
	
	// remember current pic position
	private int currentPosition = -1;
	/**
	 * The same request code is used for both the focus and share launches, so onActivityResult
	 * treats their results alike; currentPosition stays -1 until a row is opened.
	 */
	private static final int REQUEST_UPDATE_PIC = 1;
	/**
	 * Page size for viewed pictures: each load passes 5 as the limit and the adapter's current
	 * count as the offset, so with 12 rows shown the next query starts after those 12.
	 */
	private static final int PICS_ONCE_SIZE = 5;
	private LayoutInflater inflater;
	private TextView textViewCategoryName;
	private PullToRefreshListView pullDownView;
	private ImageLoader imageLoader;
	/**
	 * Every SetterPicToFavorite created by a favourite click is added here, so the activity keeps
	 * a reference to each one.
	 */
	private ArrayList<SetterPicToFavorite> setterPicToFavoriteList;
	private DBProvider dbProvider;
	/**
	 * One instance is reused for the first fetch and for every pull-to-refresh.
	 */
	private LocalGetterUnviewedPic localGetterUnviewedPic;
	
	/**
	 * Method Triggered when click widgets
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imageButtonGoHallOfFame:
			startActivity(new Intent(this,PicHallOfFameActivity.class));
			break;
		case R.id.imageButtonRefresh:
			// The refresh button does not fetch unviewed pictures. It appends the next page of
			// viewed ones and shows the progress dialog while doing so.
			new AsyncLocalPicLoader(myPreferencesManager.getCurrentCategoryId(),true).execute();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_pic_lists);
		imageLoader = ImageLoaderSingleton.getSingleton(this);	
		localGetterUnviewedPic = new LocalGetterUnviewedPic(this);
		setterPicToFavoriteList = new ArrayList<SetterPicToFavorite>();
		dbProvider = DBProvider.getInstance(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		textViewCategoryName = (TextView)findViewById(R.id.textViewCategoryName);
		pullDownView = (PullToRefreshListView)findViewById(R.id.pulldownview);
		// The header shows the category name looked up in the database by the id stored in
		// preferences.
		textViewCategoryName.setText(dbProvider.fetchCategoryNameById(myPreferencesManager.getCurrentCategoryId()));
		progressBarWaitingAnim = new ProgressDialog(this);
		progressBarWaitingAnim.setMessage(myResourcesManager.getString(R.string.refreshing));
		// The adapter starts empty. Rows arrive only through insert in onGetReturn and add in
		// AsyncLocalPicLoader.
		picAdapter = new PicAdapter(this, R.layout.new_pic_lists_item,new ArrayList<Pic>());
		
		pullDownView.setAdapter(picAdapter);
		pullDownView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View v,
					int position, long id) {
				// Item clicks only log; opening, favouriting and sharing are handled by listeners
				// on each row's child views.
				Log.d(this.getClass().getSimpleName(),"position : "+position);
			}
		});
		pullDownView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Asks for one unviewed picture; the result arrives in onGetReturn, or
				// onErrorReturn ends the refresh.
				localGetterUnviewedPic.get(myPreferencesManager.getCurrentCategoryId());
			}
		});
		pullDownView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				/**
				 * Get {PICS_ONCE_SIZE} more viewed pics from local database
				 */
				new AsyncLocalPicLoader(myPreferencesManager.getCurrentCategoryId(),false).execute();
			}
		});
		toolBarManager.constructToolBar(2, myUserProfile);
		// The first load brings only unviewed pictures; viewed ones appear only after load-more or
		// the refresh button.
		localGetterUnviewedPic.get(myPreferencesManager.getCurrentCategoryId());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		myPreferencesManager.setCurrentGame(1);
		// Redraws all rows so that changes made to Pic objects while away, such as the favourite
		// flag, are shown.
		picAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {	
		toolBarManager.dismissToolBar();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case REQUEST_UPDATE_PIC:
				Pic pic = data.getParcelableExtra(PIC_TO_UPDATE);
				// The returned pic is compared with the row remembered in currentPosition, and
				// only its favourite flag is copied back; its other fields are ignored.
				if(currentPosition != -1 && pic != null){
					Pic mPic = picAdapter.getItem(currentPosition);
					if (pic.isFavored() != mPic.isFavored()) {
						mPic.setFavored(pic.isFavored());
					}
					picAdapter.notifyDataSetChanged();
				}
				break;
		
			default:
				break;
			}
		}
	}
	/**
	 * Ui adapter
	 */
	class PicAdapter extends ArrayAdapter<Pic>{

		/**
		 * This is the same list handed to ArrayAdapter, so insert, add, getItem and arrPic.get all
		 * see the same data.
		 */
		private ArrayList<Pic> arrPic;
		private int resId;

		public PicAdapter(Context context, int textViewResourceId,ArrayList<Pic> arrPic) {
			super(context, textViewResourceId,arrPic);
			this.arrPic = arrPic;
			this.resId = textViewResourceId;
		}

		public ArrayList<Pic> getArrPic() {
			return arrPic;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated only when no recycled one is given; its child views are cached in
			// a ViewHolder stored as the tag, so recycled rows skip the findViewById calls.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(resId, null);
				holder.textViewComment = (TextView)convertView.findViewById(R.id.textViewComment);
				holder.viewGroupMore = (ViewGroup)convertView.findViewById(R.id.viewGroupMore);
				holder.viewGroupFavorite = (ViewGroup)convertView.findViewById(R.id.viewGroupFavorite);
				holder.viewGroupShare = (ViewGroup)convertView.findViewById(R.id.viewGroupShare);
				holder.textViewNComments = (TextView)convertView.findViewById(R.id.textViewNComments);
				holder.textViewWon = (TextView)convertView.findViewById(R.id.textViewWon);
				holder.textViewSnsWon = (TextView)convertView.findViewById(R.id.textViewSnsWon);
				holder.textViewCreationDate = (TextView)convertView.findViewById(R.id.textViewCreationDate);
				holder.textViewPrice = (TextView)convertView.findViewById(R.id.textViewPrice);
				holder.layoutPrice = convertView.findViewById(R.id.layoutPrice);
				holder.imageViewPic = (ImageView)convertView.findViewById(R.id.imageViewPic);
				holder.textViewFavoriteIcon = (TextView)convertView.findViewById(R.id.textViewFavoriteIcon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final Pic pic = arrPic.get(position);
			if(pic != null){
				// Set current time as viewed of this unviewed picture just now
				pic.setViewed(System.currentTimeMillis());
				
				// Update image view of favorite
				if(pic.isFavored()){
					holder.textViewFavoriteIcon.setBackgroundResource(R.drawable.save_as_favorite_selected);
				}else{
					holder.textViewFavoriteIcon.setBackgroundResource(R.drawable.save_as_favor);
				}
				
				// load the pic image
				imageLoader2.displayImage(pic.getPicFileName(), holder.imageViewPic,StaticDef.QUALITY_HIGH);
				// pic comment
				if("".equals(pic.getPicComment())){
					holder.textViewComment.setText(R.string.no_comment_on_pic);
				}else{
					holder.textViewComment.setText(pic.getPicComment());
				}
				holder.textViewNComments.setText(String.valueOf(pic.getNComments()));
				holder.textViewWon.setText(String.valueOf(pic.getWonDuels()));
				holder.textViewSnsWon.setText(String.valueOf(pic.getSnsWonDuels()));
				String time = Utils.getTimeDiff(new Date(), pic.getCreationDate(), myResourcesManager.getString(R.string.date_format_yy_M_d));
				// The relative time string is shown only if it is shorter than 6 characters. A
				// 5-character result is displayed; a longer formatted date hides the field.
				if(time.length() < 6){
					holder.textViewCreationDate.setVisibility(View.VISIBLE);
					holder.textViewCreationDate.setText(time);
				}else{
					holder.textViewCreationDate.setVisibility(View.GONE);
				}
				
				// The price block is shown only when the marketing URL is neither null nor empty.
				if(pic.getMarketingUrl()!=null&&!pic.getMarketingUrl().equals("")){
					holder.layoutPrice.setVisibility(View.VISIBLE);
					holder.textViewPrice.setText(pic.getPriceToFormattedString());
				}else{
					holder.layoutPrice.setVisibility(View.GONE);
				}
				
				// Listeners are set again on every bind so that the captured position and pic
				// match the row's current data after the view is recycled.
				holder.imageViewPic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						currentPosition = position;
						Intent intent = new Intent(PicListsActivity.this,FocusPictureActivity.class);
						intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, pic);
						startActivityForResult(intent, REQUEST_UPDATE_PIC);
					}
				});
				
				holder.viewGroupMore.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						currentPosition = position;
						Intent intent = new Intent(PicListsActivity.this,FocusPictureActivity.class);
						intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, pic);
						startActivityForResult(intent, REQUEST_UPDATE_PIC);
					}
				});
				
				holder.viewGroupFavorite.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// add to favorite
						SetterPicToFavorite s = new SetterPicToFavorite(PicListsActivity.this);
						TextView localTextViewFavoriteIcon = (TextView) v.findViewById(R.id.textViewFavoriteIcon);
						// Flips the local flag first, then sends the new state through the setter,
						// then updates the icon found inside the clicked favourite group.
						if(pic.isFavored()){
							pic.setFavored(false);
							s.set(pic, false);
							localTextViewFavoriteIcon.setBackgroundResource(R.drawable.save_as_favor);
						}else{
							pic.setFavored(true);
							s.set(pic, true);
							localTextViewFavoriteIcon.setBackgroundResource(R.drawable.save_as_favor_selected);
						}
						setterPicToFavoriteList.add(s);
					}
				});
				// share pic
				holder.viewGroupShare.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// save shared pic to the cache file
						File cacheDir;
						// Uses the app's internal cache directory when external storage is not
						// mounted, and the external storage root otherwise.
						if (!Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							cacheDir = getCacheDir();
							if (!cacheDir.exists()) {
								cacheDir.mkdirs();
							}

						} else {
							cacheDir = Environment.getExternalStorageDirectory();
						}
						// Climbs three parents from the share group to reach the row and find its
						// image, so this depends on how the row layout is nested.
						ImageView imageView = (ImageView) ((View)v.getParent().getParent().getParent()).findViewById(R.id.imageViewPic);
						// The drawing cache is turned on only long enough to capture and save the
						// current bitmap, then turned off.
						imageView.setDrawingCacheEnabled(true);
						Bitmap tempBitmap = imageView.getDrawingCache();
						File file = new File(cacheDir, StaticDef.CACHE_FILE);
						Utils.saveBitmapAsFile(tempBitmap, file);
						Log.w(getClass().getSimpleName(), "bitmap: " + tempBitmap);
						imageView.setDrawingCacheEnabled(false);
						Intent intent = new Intent(PicListsActivity.this,ShareCommentActivity.class);
						intent.putExtra(ShareCommentActivity.PIC_SHARE, true);
						intent.putExtra(ShareCommentActivity.PIC_FILE_NAME, pic.getPicFileName());
						intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, pic);
						// Shares the focus request code, so a result from the share screen goes
						// through the same favourite sync in onActivityResult.
						startActivityForResult(intent, REQUEST_UPDATE_PIC);
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * Caches one row's child views so getView looks them up only once per inflated view.
	 */
	class ViewHolder{
		public TextView textViewComment;
		public ViewGroup viewGroupMore;
		public ViewGroup viewGroupFavorite;
		public ViewGroup viewGroupShare;
		public TextView textViewNComments;
		public TextView textViewWon;
		public TextView textViewSnsWon;
		public TextView textViewCreationDate;
		public TextView textViewPrice;
		public View layoutPrice;
		public ImageView imageViewPic;
		public TextView textViewFavoriteIcon;
	}
	
	/**
	 * Receives the result of a single unviewed-picture fetch and ends the pull-to-refresh
	 * indicator in both the success and error paths.
	 */
	class LocalGetterUnviewedPic extends GetterUnviewedPic{

		public LocalGetterUnviewedPic(Context context) {
			super(context);
		}

		@Override
		public void onGetReturn(Pic returnObject) {
			super.onGetReturn(returnObject);
			// Inserting at 0 puts the newest picture on top and moves every existing row down by
			// one.
			picAdapter.insert(returnObject, 0);
			picAdapter.notifyDataSetChanged();
			// The pull-to-refresh indicator is completed here, and in onErrorReturn when none is.
			pullDownView.notifyRefreshCompleted();
		}

		@Override
		public void onErrorReturn(int errorDescription) {
			pullDownView.notifyRefreshCompleted();
		}

		/**
		 * The waiting hooks do nothing; the pull-to-refresh indicator is the only progress shown
		 * for this fetch.
		 */
		@Override
		public void onStartWaiting() {
		}

		@Override
		public void onStopWaiting() {
		}
		
	}
	/**
	 * Loads the next page of viewed pictures for one category on a background thread and appends
	 * it to the adapter.
	 */
	class AsyncLocalPicLoader extends AsyncTask<Void, Void, ArrayList<Pic>>{
		private int nCategoryId;
		private boolean displayDialog;
		public AsyncLocalPicLoader(int nCategoryId,boolean displayDialog){
			this.nCategoryId = nCategoryId;
			this.displayDialog = displayDialog;
		}
		@Override
		protected ArrayList<Pic> doInBackground(Void... params) {
			// The offset is the adapter's row count, which includes unviewed pictures inserted at
			// the top.
			return dbProvider.fetchViewedPicsByLimits(nCategoryId,PICS_ONCE_SIZE,picAdapter.getCount());
		}
		@Override
		protected void onPreExecute() {
			if(displayDialog){
				progressBarWaitingAnim.show();
			}
		}
		@Override
		protected void onPostExecute(ArrayList<Pic> result) {
			if(displayDialog){
				progressBarWaitingAnim.dismiss();
			}
			// An empty page ends load-more with notifyNoMoreData; a non-empty page is appended and
			// load-more is marked completed.
			if(result.size() != 0){
				Log.d(this.getClass().getSimpleName(),"size before add: "+picAdapter.getCount());
				for(Pic pic:result){
					picAdapter.add(pic);			
				}
				picAdapter.notifyDataSetChanged();
				Log.d(this.getClass().getSimpleName(),"size after add: "+picAdapter.getCount());
				pullDownView.notifyLoadMoreCompleted();
			}else{
				pullDownView.notifyNoMoreData();
			}
		}
		
	}
	
}
