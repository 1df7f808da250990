/*
 * Shows either a paged list of the duels the user has played or a grid of the user's favourite
 * pictures, both read from DBProvider, and lets the user switch between them. resetState is the
 * single entry point for both views: it toggles visibility, builds each adapter on first use,
 * updates the empty-state picture and records the choice in mCurrentState. The first page of duels
 * is fetched on the UI thread, and later pages come from AsyncDuelsLoader when scrolling stops at
 * the last row. Favourites are refetched by AsyncPicsLoader on every resetState in that view. Both
 * loaders share one ProgressDialog, shown before each load and dismissed after it.
 */
package com.sellanor.pengpenggou;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlayRecordActivity extends BaseBaseActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Page size for duels, used both for the first page and for each scroll-triggered page.
	 */
	static int NUMBER_OF_DUELS_TO_GET = 20;
	static int PICS_LOAD_ONCE = 100;
	
	/**
	 * Intent extra key for the starting view; onCreate reads PLAY_RECORD or MY_FAVOR from it and
	 * falls back to PLAY_RECORD.
	 */
	public static final String STATUS = "status";
	public static final int PLAY_RECORD = 1;
	public static final int MY_FAVOR = 2;
	
	/**
	 * Set last in resetState; the refresh button and onResume re-apply whatever view it holds.
	 */
	private int mCurrentState = PLAY_RECORD;
	
	private PlayRecordListAdapter listAdapter;
	private MyFavorGridAdapter gridAdapter;
	private TextView textViewEmptyDuels;
	private ListView mRecordListView;
	private GridView mFavorGridView;
	private View layout1;
	private ProgressDialog progressDialog;
	/**
	 * The list adapter is built on this list and appends to it. resetState then points this field
	 * at the fetched page, so afterwards the field and the adapter's list are separate objects.
	 */
	private ArrayList<Duel> duelList = new ArrayList<Duel>();
	/**
	 * AsyncPicsLoader reassigns this field on a background thread, but the grid shows only what
	 * onPostExecute copies into the adapter.
	 */
	private ArrayList<Pic> picList = new ArrayList<Pic>();
	private DBProvider dBProvider;
	
	
	/**
	 * Loads one page of played duels off the UI thread; snippet is the page size and offset is the
	 * number of rows to skip.
	 */
	class AsyncDuelsLoader extends AsyncTask<Void, Void, ArrayList<Duel>> {

		private int snippet;
		private int offset;
		
		public AsyncDuelsLoader(int snippet, int offset) {
			this.snippet = snippet;
			this.offset = offset;
		}
		
		@Override
		protected ArrayList<Duel> doInBackground(Void... arg0) {
			
			return dBProvider.fetchPlayedDuelsBySnippet(snippet, offset);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<Duel> result) {
			super.onPostExecute(result);
			// Rows are appended rather than replaced, because the offset was the adapter count
			// when the task started, so this page continues from there.
			for(int i = 0; i < result.size(); i++)
				listAdapter.add(result.get(i));
			listAdapter.notifyDataSetChanged();
			
			// The empty picture appears only if no duels have been loaded at all, not merely when
			// this page came back empty.
			if(listAdapter.getCount()>0){
				textViewEmptyDuels.setVisibility(View.GONE);
			}else{
				textViewEmptyDuels.setBackgroundResource(R.drawable.empty_duels);
				textViewEmptyDuels.setVisibility(View.VISIBLE);
			}
			
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Refetches the complete favourites list and replaces the grid contents with it.
	 */
	class AsyncPicsLoader extends AsyncTask<Void, Void, ArrayList<Pic>> {
		@Override
		protected ArrayList<Pic> doInBackground(Void... arg0) {
			picList = dBProvider.fetchMyFavoritePics();
			return picList;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<Pic> result) {
			super.onPostExecute(result);
			// Each run returns every favourite, so without this clear a refresh would show every
			// picture twice.
			gridAdapter.clear();
			for(int i = 0; i < result.size(); i++)
				gridAdapter.add(result.get(i));
			gridAdapter.notifyDataSetChanged();
		
			if(result.size()>0){
				textViewEmptyDuels.setVisibility(View.GONE);
			}else{
				textViewEmptyDuels.setBackgroundResource(R.drawable.no_favorite);
				textViewEmptyDuels.setVisibility(View.VISIBLE);
			}

			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch(scrollState) {
		// Paging happens once the fling stops, not on every scroll frame.
		case SCROLL_STATE_IDLE:
			// Scrolled to the last row: load the next batch of duels
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// The offset is the number of rows already shown. For example, with 20 rows the
				// call asks for 20 duels starting at index 20.
				new AsyncDuelsLoader(NUMBER_OF_DUELS_TO_GET, listAdapter.getCount()).execute();
			}
			break;
		}
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	private void resetState(int mState){
		
		if(mState == PLAY_RECORD){
			mFavorGridView.setVisibility(View.GONE);
			mRecordListView.setVisibility(View.VISIBLE);
			// Only the first call builds the adapter and loads the first page. Later calls from a
			// tab switch, the refresh button or onResume reuse the rows already loaded and only
			// redo visibility and the empty picture.
			if (this.listAdapter == null) {
				listAdapter = new PlayRecordListAdapter(this, R.layout.duel_on_me_item, this.duelList);
				mRecordListView.setAdapter(listAdapter);
				mRecordListView.setOnScrollListener(this);

				this.duelList = dBProvider.fetchPlayedDuelsBySnippet(NUMBER_OF_DUELS_TO_GET, 0);
				Log.i(this.getClass().getSimpleName(), "size: "+this.duelList.size());
				
				for (Duel duel : this.duelList)
					listAdapter.add(duel);

				listAdapter.notifyDataSetChanged();
			}
			if(listAdapter.getCount()==0){
				textViewEmptyDuels.setBackgroundResource(R.drawable.empty_duels);
		    	textViewEmptyDuels.setVisibility(View.VISIBLE);
			}else{
				textViewEmptyDuels.setVisibility(View.GONE);
			}
			// The toggle background marks which tab is active; toggle_button2 marks favourites.
			layout1.setBackgroundResource(R.drawable.toggle_button1);
			
		}else{
			mFavorGridView.setVisibility(View.VISIBLE);
			mRecordListView.setVisibility(View.GONE);
			if(gridAdapter == null){
				gridAdapter = new MyFavorGridAdapter(this, R.layout.my_favor_item, picList);
				mFavorGridView.setAdapter(gridAdapter);
			}
			
			// Favourites are refetched on every call. The count check below runs before the task
			// finishes, so it reflects the previous contents, and onPostExecute sets the empty
			// picture again once results arrive.
			new AsyncPicsLoader().execute();

			if(gridAdapter.getCount()==0){
				textViewEmptyDuels.setBackgroundResource(R.drawable.no_favorite);
				textViewEmptyDuels.setVisibility(View.VISIBLE);
			}else{
				textViewEmptyDuels.setVisibility(View.GONE);
			}
			layout1.setBackgroundResource(R.drawable.toggle_button2);
		}
		mCurrentState = mState;
	}
	
	public void onClickGoBack(View v){
		finish();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonPlayRecord:
			resetState(PLAY_RECORD);
			break;
		case R.id.buttonMyFavor:
			resetState(MY_FAVOR);
			break;
		case R.id.imageButtonRefresh:
			// Re-applies the current view; in the play-record view this does not fetch new duels,
			// as explained above.
			resetState(mCurrentState);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mCurrentState = bundle.getInt(STATUS, PLAY_RECORD);
		}
		setContentView(R.layout.duel_on_me_lists);

		textViewEmptyDuels = (TextView)findViewById(R.id.textViewEmptyDuels);
		mRecordListView = (ListView) findViewById(R.id.listView);
		mFavorGridView = (GridView) findViewById(R.id.gridView);
		layout1 = findViewById(R.id.layout1);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(myResourcesManager.getString(R.string.loading));
		dBProvider = DBProvider.getInstance(PlayRecordActivity.this);
		
		// onResume runs right after onCreate, so on first start resetState runs twice. In the
		// favourites view that starts two picture loads.
		resetState(mCurrentState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		resetState(mCurrentState);
	}
	
	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed before super.
		progressDialog.dismiss();
		super.onDestroy();
	}

	private class ViewHolder {
		public ImageView imageViewPic1;
		public ImageView imageViewPic2;
		public TextView textViewWin1;
		public TextView textViewWin2;
		public TextView textViewDate;
		public TextView textViewCategoryQuestion;
	}
	
	private class MyFavorViewHolder {
		public ImageView imageViewFavor;
	}
	
	/**
	 * These overrides read the list given to the constructor, which is also the list that
	 * ArrayAdapter.add appends to, so the count and items stay in step with each add.
	 */
	private class PlayRecordListAdapter extends ArrayAdapter<Duel> {
		
	    private List<Duel> duelList;
	    private LayoutInflater inflater;
	    private int resource;
	    
	    public PlayRecordListAdapter(Context context, int resource, List<Duel> objects) {
	      super(context, resource, objects);
	      this.inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	      this.resource = resource;
	      this.duelList = objects;
	    }

		@Override
		public int getCount() {
			return duelList.size();
		}

		@Override
		public Duel getItem(int position) {
			return duelList.get(position);
		}

		@Override
		public int getPosition(Duel item) {
			return duelList.indexOf(item);
		}
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      final ViewHolder holder;
	      // A new row is inflated only when there is no view to recycle; its child views are
	      // cached in a ViewHolder stored as the tag.
	      if(convertView == null) {
	        convertView = inflater.inflate(resource, null);
	        holder = new ViewHolder();
	        holder.imageViewPic1 = (ImageView) convertView.findViewById(R.id.imageViewPic1);
	        holder.imageViewPic2 = (ImageView) convertView.findViewById(R.id.imageViewPic2);
	        holder.textViewWin1 = (TextView) convertView.findViewById(R.id.textViewWin1);
	        holder.textViewWin2 = (TextView) convertView.findViewById(R.id.textViewWin2);
	        holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
	        holder.textViewCategoryQuestion = (TextView) convertView.findViewById(R.id.textViewCategoryQuestion);
	        convertView.setTag(holder);
	      }else
	        holder = (ViewHolder)convertView.getTag();
	      final Duel duel = duelList.get(position);
	      if(duel != null){
	      final Pic pic1 = duel.getPic1();
	      final Pic pic2 = duel.getPic2();
	      final Pic winner = duel.getPicWinner();
	      
	      imageLoader2.displayImage(pic1.getPicFileName(), 
					holder.imageViewPic1,
					StaticDef.QUALITY_MEDIUM);
	      imageLoader2.displayImage(pic2.getPicFileName(), 
					holder.imageViewPic2,
					StaticDef.QUALITY_MEDIUM);
	      
	      
	      // The winner is matched to a side by comparing file names, not object identity. The
	      // matching side's label becomes visible and the other invisible.
	      if(winner != null){
	      if(winner.getPicFileName().equals(pic1.getPicFileName())){
	    	  holder.textViewWin1.setVisibility(View.VISIBLE);
	    	  holder.textViewWin2.setVisibility(View.INVISIBLE);
	      }
	      if(winner.getPicFileName().equals(pic2.getPicFileName())){
	    	  holder.textViewWin2.setVisibility(View.VISIBLE);
	    	  holder.textViewWin1.setVisibility(View.INVISIBLE);
	      }
	      }
	      
		  // The fallback category question uses pic1's category only.
		  int id = pic1.getPicCategoryId();
		  
		  String question = null;
		  
		  Log.d("duel","play--------------"+duel.question+"------------");

		  
		  
		  // A null or empty question on the duel is treated as absent.
		  if(duel.question != null && !duel.question.equals("")){
			  	question = duel.question;
		  }
		  
		  // Fall back to the category's question when the duel has none
		  if(question!=null&&!question.equals("")){
			  	
			  holder.textViewCategoryQuestion.setText(question);
		  }else{
			  holder.textViewCategoryQuestion.setText(dBProvider.fetchCategoryQuestionById(id));
		  }
	      
	      if(duel.getCreationDate()!= null){
	    	  // The date text is computed from the current time and the creation date, with the
	    	  // format pattern taken from resources.
	    	  holder.textViewDate.setText(Utils.getTimeDiff(new Date(), duel.getCreationDate(),myResourcesManager.getString(R.string.date_format_yy_M_d)));
	      }
	      
	      // Listeners are set on every bind, not only at inflation. Otherwise a recycled row would
	      // open the picture of the duel it showed before.
	      holder.imageViewPic1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PlayRecordActivity.this, FocusPictureActivity.class);
					intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, duel.getPic1());
					startActivity(intent);
				}
			});
	      holder.imageViewPic2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PlayRecordActivity.this, FocusPictureActivity.class);
					intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, duel.getPic2());
					startActivity(intent);
				}
			});
	      }
	      return convertView;
	     }
	 }
	
	/**
	 * Backs the favourites grid with square-ish cells sized from the screen width.
	 */
	private class MyFavorGridAdapter extends ArrayAdapter<Pic> {
		private LayoutInflater inflater;
		private List<Pic> pics;
	    private int resource;
	    private ViewGroup.LayoutParams mImageViewLayoutParams;
	    private int mItemWidth;
	    
	    public MyFavorGridAdapter(Context context, int resource, List<Pic> objects) {
	      super(context, resource, objects);
	      this.inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	      this.resource = resource;
	      this.pics = objects;
	      // Three columns across the screen width
	      this.mItemWidth = context.getResources().getDisplayMetrics().widthPixels/3;
	      Log.d(getClass().getSimpleName(),"width: "+mItemWidth);

	        // Cells are 20 px shorter than they are wide. For example, a 1080 px wide screen gives
	        // 360 px by 340 px. One LayoutParams object is shared by every cell.
	        mImageViewLayoutParams = new LinearLayout.LayoutParams(
	        		mItemWidth, mItemWidth-20);
	    }

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public Pic getItem(int position) {
			return pics.get(position);
		}

		@Override
		public int getPosition(Pic item) {
			return pics.indexOf(item);
		}
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			final MyFavorViewHolder holder;
		      if(convertView == null) {
		        convertView = inflater.inflate(resource, null);
		        holder = new MyFavorViewHolder();
		        holder.imageViewFavor = (ImageView) convertView.findViewById(R.id.imageViewFavor);
		        // Sizing is applied only when a cell is inflated; recycled cells keep the params
		        // already set.
		        holder.imageViewFavor.setLayoutParams(mImageViewLayoutParams);
		        convertView.setTag(holder);
		      }else
		        holder = (MyFavorViewHolder) convertView.getTag();
		      final Pic pic = pics.get(position);
	      if(pic != null){
		      
		      // A picture with a null or empty file name is not sent to the image loader; it is
		      // logged instead, but it still gets a click listener.
		      if (pic.getPicFileName() != null && !"".equals(pic.getPicFileName()))  
				   imageLoader2.displayImage(pic.getPicFileName(), 
						holder.imageViewFavor,
						StaticDef.QUALITY_MEDIUM);	
		          else
					Log.e(getClass().getSimpleName(), "pic file name can't be null!");
		      
		      holder.imageViewFavor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PlayRecordActivity.this, FocusPictureActivity.class);
					intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, pic);
					startActivity(intent);
				}
			});
	      }else
	    	  Log.e(getClass().getSimpleName(), "pic can't be null!");
	      
	      return convertView;
	     }
	 }
}
