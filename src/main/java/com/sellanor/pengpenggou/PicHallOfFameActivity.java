/*
 * Lists hall-of-fame pics for one category as an endless list. LocalDownloaderForPics fetches one
 * page through Seeker on a background thread, starting after the pics already held. On the UI
 * thread it then appends them to PicAdapter, clearing first when the page belongs to a different
 * category than mCategoryId. onScroll asks for the next page as the end comes into view, until a
 * request returns no pics. nCategoryId is the category last requested and mCategoryId the one
 * whose pics are shown, and at most one task per category is in flight.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellanor.pengpenggou.cachepicture.ImageLoaderSingleton;
import com.sellanor.pengpenggou.config.BaseBaseListActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.utils.Utils;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;

import java.util.ArrayList;
import java.util.Date;

public class PicHallOfFameActivity extends BaseBaseListActivity implements
		 AbsListView.OnScrollListener {

	/**
	 * Set when a request finishes without pics. While it is true, scrolling requests no further
	 * pages.
	 */
	private boolean allDownloaded = false;

	/**
	 * Category whose pics the adapter holds. It is updated only after a non-empty page for a new
	 * category arrives.
	 */
	private int mCategoryId;
	
	/**
	 * Category most recently requested, used by onScroll for follow-up pages.
	 */
	private int nCategoryId;

	private PicAdapter picAdapter;

	private LocalDownloaderForPics localDownloaderForPics;

	private ProgressDialog progressBarWaitingAnim;

	private ImageLoader imageLoader;

	private TextView textViewCategoryName;

	private class LocalDownloaderForPics extends AsyncTask<Void, Void, ArrayList<Pic>> {

		private int currentNumberOfPics;
		
		private int picCategory;

		public LocalDownloaderForPics(int currentNumberOfpics, int picCategory) {
			currentNumberOfPics = currentNumberOfpics;
			this.picCategory  = picCategory;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The same dialog serves every page request and is dismissed in onPostExecute.
			progressBarWaitingAnim.show();
		}

		@Override
		protected ArrayList<Pic> doInBackground(Void... urls) {

			Log.v(getClass().getSimpleName(),
					"launching download of pics, current number of pics: "
							+ String.valueOf(currentNumberOfPics));

			// Runs off the UI thread. It passes the number of pics loaded before the task began,
			// together with the category.
			return new Seeker(myUserProfile).getPicsForHallOfFame(currentNumberOfPics, picCategory);

		}

		@Override
		protected void onPostExecute(ArrayList<Pic> result) {

			progressBarWaitingAnim.dismiss();
			// An empty or null page ends paging and leaves the list untouched. If the category had
			// changed, mCategoryId stays on the old one and the old pics remain shown.
			if (result == null||result.size()==0) {
				allDownloaded = true;
				return;
			}
			
			// A page for a new category replaces the list instead of extending it.
			if(mCategoryId!=picCategory){
				//clear
				picAdapter.clear();
			}
			
			for (int i = 0; i < result.size(); i++) {
				picAdapter.add(result.get(i));
			}

			// A successful page re-enables paging, even after an earlier empty result.
			allDownloaded = false;
			picAdapter.notifyDataSetChanged();

			// mCategoryId is switched only after the new pics are in, and the list jumps to the
			// top.
			if (mCategoryId!=picCategory) {
				mCategoryId = picCategory;
				if (getListView().getChildCount() > 0) {
					getListView().setSelection(0);
				}
			}

		}

	}

	private void downloadAndDisplayAdditionalPics(int categoryId) {

		// category changed: restart the download for the new category
		if(mCategoryId!=categoryId){
			nCategoryId = categoryId;
			
			if(localDownloaderForPics!=null&&
					localDownloaderForPics.getStatus() != AsyncTask.Status.FINISHED){
				//stop download
				Log.v(getClass().getSimpleName(),
						"Preparing to launch download of pics with changed categoryId"+categoryId);
				// A cancelled task does not get onPostExecute, so its stale page is never added.
				localDownloaderForPics.cancel(true);
			}
			localDownloaderForPics = new LocalDownloaderForPics(0, categoryId);
			localDownloaderForPics.execute();
			
		}
		// For the same category a new page starts only when no task is in flight, so scrolling
		// cannot queue duplicate requests. The offset is the adapter's current count.
		if (localDownloaderForPics==null||
				localDownloaderForPics.getStatus() == AsyncTask.Status.FINISHED) {
			Log.v(getClass().getSimpleName(),
					"Launching request to get new pics"
							+ String.valueOf(picAdapter.getCount()));
			localDownloaderForPics = new LocalDownloaderForPics(picAdapter.getCount(), categoryId);
			localDownloaderForPics.execute();			
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int visibleCount,
			int totalCount) {

		// Fires when the last visible row is at or near the end. For example, first 8, 12 visible
		// and 21 in total gives 8 + 1 + 12 = 21 ≥ 21. An empty list also satisfies it, since 0 + 1
		// + 0 ≥ 0.
		if (!allDownloaded && first + 1 + visibleCount >= totalCount) {

			Log.v(getClass().getSimpleName(),
					"Need to donwload nnew pictures, first: "
							+ String.valueOf(first) + " visibleCount: "
							+ String.valueOf(visibleCount) + " totalCount "
							+ String.valueOf(totalCount));
			downloadAndDisplayAdditionalPics(nCategoryId);
		}

	}
	
	@Override
	public void onScrollStateChanged(AbsListView v, int s) { }
	
	public void onClickToFocusUserProfile(View v) {
		startActivity(new Intent(this, MyUserProfileActivity.class));
	}
	
	public void onClick(View view){

		switch(view.getId()) {
		case R.id.imageButtonRefresh:
			// get the pics of current category.
			downloadAndDisplayAdditionalPics(myPreferencesManager.getCurrentCategoryId());
			break;
		case R.id.imageButtonBack:
			finish();
			break;
		}
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean needDispatch = false;
		switch (event.getKeyCode()) {
		// Back finishes the activity on both key down and key up and reports the event as not
		// handled. Every other key goes to the default dispatch.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			needDispatch = super.dispatchKeyEvent(event);
		}
		return needDispatch;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoaderSingleton.getSingleton(this);
		setContentView(R.layout.hall_of_fame);
		textViewCategoryName = (TextView) findViewById(R.id.textViewCategoryName);

		/**
		 * Note: We create a custom list adapter here for the list items.
		 */
		ArrayList<Pic> arrayPic = new ArrayList<Pic>();
		picAdapter = new PicAdapter(this, R.layout.hall_of_fame_list_item,
				arrayPic);
		progressBarWaitingAnim = new ProgressDialog(this);
		progressBarWaitingAnim.setMessage(myResourcesManager
				.getString(R.string.loading));

		setListAdapter(picAdapter);

		getListView().setOnScrollListener(this);
		getListView().setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Log.d(getClass().getSimpleName(), "onItem Click"
								+ position);
						Intent intent = new Intent(PicHallOfFameActivity.this,
								FocusPictureActivity.class);
						// arrayPic is the adapter's backing list, so it reflects the adds and
						// clears made through picAdapter and positions line up.
						intent.putExtra(FocusPictureActivity.PIC_TO_FOCUS, arrayPic.get(position));
						startActivity(intent);
					}
				});

		DBProvider dbProvider = DBProvider.getInstance(PicHallOfFameActivity.this);
		// The header is set once from the category current at creation and is not updated when the
		// category changes.
		textViewCategoryName.setText(dbProvider
				.fetchCategoryNameById(myPreferencesManager
						.getCurrentCategoryId())+myResourcesManager.getString(R.string.hot_pk));

		downloadAndDisplayAdditionalPics(myPreferencesManager.getCurrentCategoryId());
	}

	public class PicAdapter extends ArrayAdapter<Pic> {

		// inflater for the list item layout
		private LayoutInflater vi;

		private ArrayList<Pic> arrayPic;

		public PicAdapter(Activity activity, int textViewResourceId,
				ArrayList<Pic> arrayPic) {
			super(activity, textViewResourceId, arrayPic);

			this.arrayPic = arrayPic;
			vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class ViewHolder {
			public TextView textViewPlayedDuels;
			public TextView textViewWonDuels;
			public TextView textViewNComments;
			public TextView textViewCreationDate;
			public TextView textViewCategoryName;
			public TextView textViewUserName;

			public ImageView imageViewWinPic;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A view is inflated and its children looked up only when there is no recycled row.
			// Recycled rows reuse the holder stored in their tag.
			if (convertView == null) {

				// extract the layout from xml
				convertView = vi.inflate(R.layout.hall_of_fame_list_item, null);

				// initialize the view holder
				viewHolder = new ViewHolder();

				// bind the views
				viewHolder.imageViewWinPic = (ImageView) convertView
						.findViewById(R.id.imageViewWinPic);

				viewHolder.textViewPlayedDuels = (TextView) convertView
						.findViewById(R.id.textViewPlayedDuels);
				viewHolder.textViewWonDuels = (TextView) convertView
						.findViewById(R.id.textViewWonDuels);
				viewHolder.textViewNComments = (TextView) convertView
						.findViewById(R.id.textViewNComments);
				viewHolder.textViewCreationDate = (TextView) convertView
						.findViewById(R.id.textViewCreationDate);
				viewHolder.textViewCategoryName = (TextView) convertView
						.findViewById(R.id.textViewCategoryName);
				viewHolder.textViewUserName = (TextView) convertView
						.findViewById(R.id.textViewUserName);
				
				
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			/* try to extract pic data */
			Pic pic = arrayPic.get(position);

			// A null entry leaves the row showing whatever a recycled view last held.
			if(pic!=null){
				viewHolder.textViewPlayedDuels.setText(String.valueOf(pic.getWonDuels()));
				viewHolder.textViewWonDuels.setText(String.valueOf(pic.getSnsWonDuels()));
				viewHolder.textViewNComments.setText(String.valueOf(pic.getNComments()));
				
				// The creation date is rendered relative to the current time, with a format string
				// taken from resources.
				viewHolder.textViewCreationDate.setText(Utils.getTimeDiff(new Date(), pic.getCreationDate(), myResourcesManager.getString(R.string.date_format_yy_M_d)));
				viewHolder.textViewCategoryName.setText(String.valueOf(pic.getPicCategoryId()));
				viewHolder.textViewUserName.setText(pic.getUserProfile().username);
	
				// load the medium quality picture with fade in
				new ImageHelper(PicHallOfFameActivity.this, imageLoader)
						.setFadeIn(true)
						.load(
						viewHolder.imageViewWinPic,
						Utils.getPicUrl(pic.getPicFileName(),
								StaticDef.QUALITY_MEDIUM));
			}

			return convertView;
		}

	}

}
