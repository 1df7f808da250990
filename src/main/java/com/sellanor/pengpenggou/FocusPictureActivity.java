/*
 * Shows one picture handed over in the launching intent, with its counters, caption, buy, favorite
 * and share controls, a list of comments loaded page by page, and a grid of friends. onCreate
 * reads the Pic into mPic, binds the views, starts the high-quality image load and builds both
 * adapters with empty lists; later requests fill them. Comments are fetched by
 * LocalDownloaderForComments as the list nears its last loaded row, and friends by
 * LocalDownloaderForFriends on a textViewLoadAllFriends click. mPic is the shared state: clicks
 * and returned results change its favored flag and comment count, and onBackPressed hands it back
 * to the caller.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.cachepicture.ImageLoaderSingleton;
import com.sellanor.pengpenggou.config.BaseBaseListActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.http.SetterPicToFavorite;
import com.sellanor.pengpenggou.models.Comment;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.models.UserProfile;
import com.sellanor.pengpenggou.touch.ImageViewerActivity;
import com.sellanor.pengpenggou.utils.Utils;
import com.webimageloader.ImageLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own click listener for every control wired in onCreate and its own scroll
 * listener for the comment list.
 */
public class FocusPictureActivity extends BaseBaseListActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Extra key under which the Pic arrives in onCreate and is also passed on to the share screen.
	 */
	public static String PIC_TO_FOCUS = "pic_to_focus";
	/**
	 * Request code for the profile and image viewer screens; onActivityResult only acts on request
	 * code 1, so results for this code change nothing here.
	 */
	public static int VIEW_PICTURE = 2;

	private ImageView imageViewFocusPic;
	private CommentAdapter commentAdapter;
	private TextView textViewComment, textViewEmptyComment, textViewNumOfFriends, textViewNumOfComment,
			textViewNumOfLikes, textViewPicBagdge, textViewPrice;
	private ImageButton buttonBack, buttonCommentOnPic, imageButtonShare, imageButtonSaveAsFavor,
			buttonBuy;

	private GridView gridViewFriends;
	private FriendsAdapter friendsAdapter;
	private LocalDownloaderForComments localDownloaderForComments;
	private SetterPicToFavorite setterPicToFavorite;
	private ScrollView scrollView;
	private DBProvider dbProvider;
	private Pic mPic;
	private ProgressBar progressBarWaitingAnim;

	/**
	 * Runs at most one comment request at a time: a new task starts only when none exists or the
	 * last one has FINISHED. The adapter's row count is the offset, so each request continues
	 * after the rows already shown.
	 */
	private void downloadAndDisplayAdditionalComments() {
		if (localDownloaderForComments == null
				|| localDownloaderForComments.getStatus() == AsyncTask.Status.FINISHED) {
			Log.v(getClass().getSimpleName(),
					"Launching request to get new comments " + String.valueOf(commentAdapter.getCount()));
			localDownloaderForComments = new LocalDownloaderForComments(mPic.getPicFileName(),
					commentAdapter.getCount());
			localDownloaderForComments.execute();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only fetches while fewer rows are loaded than the picture's comment total. Example: 25
		// comments, 10 rows loaded, first visible row 3 and 6 visible gives 3 + 1 + 6 = 10 >= 10,
		// so the next page is requested. With zero rows the check is 0 + 1 + 0 >= 0, which is how
		// the first page gets requested once AbsListView reports the initial scroll position.
		if (totalItemCount < mPic.getNComments()) {
			if (firstVisibleItem + 1 + visibleItemCount >= totalItemCount) {
				downloadAndDisplayAdditionalComments();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int s) {
	}

	/**
	 * Buying needs a non-null, non-empty marketing URL, the same test onCreate uses to show the
	 * price. The whole Pic goes to WebActivity; without a URL only a toast appears.
	 */
	private void goBuy() {
		if (mPic.getMarketingUrl() != null && !mPic.getMarketingUrl().equals("")) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("pic_campaign", mPic);
			startActivity(intent);
		} else {
			Toast.makeText(this, myResourcesManager.getString(R.string.product_unavailable),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dispatches on the clicked view's id; ids not listed fall through to default and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

			// Finishes without calling setResult, unlike onBackPressed, so the caller gets no
			// updated Pic on this path.
			case R.id.button_back:
				finish();
				break;

			case R.id.buttonBuy:
			case R.id.textViewPrice:
				goBuy();
				break;

			case R.id.imageViewUserPic:
				Intent intent = new Intent(this, UserProfileActivity.class);
				intent.putExtra(UserProfileActivity.USER_PROFILE, mPic.getUserProfile());
				startActivityForResult(intent, VIEW_PICTURE);
				break;

			case R.id.imageViewFocusPic:
				intent = new Intent(this, ImageViewerActivity.class);
				intent.putExtra(ImageViewerActivity.PIC_FILE, mPic.getPicFileName());
				startActivityForResult(intent, VIEW_PICTURE);
				break;

			// Friends are fetched from offset 0 and appended to friendsAdapter when the task
			// completes.
			case R.id.textViewLoadAllFriends:
				if (mPic != null) {
					new LocalDownloaderForFriends(mPic.getPicFileName(), 0).execute();
				}
				break;

			// Both buttons open ShareCommentActivity; "share" additionally passes the picture.
			case R.id.button_comment_on_pic:
				intent = new Intent(this, ShareCommentActivity.class);
				intent.putExtra(ShareCommentActivity.PIC_SHARE, false);
				intent.putExtra(ShareCommentActivity.PIC_FILE_NAME, mPic.getPicFileName());
				startActivityForResult(intent, 1);
				break;

			// Sharing also hands over the whole Pic under PIC_TO_FOCUS. The bitmap currently drawn
			// in the image view is then written to StaticDef.CACHE_FILE on external storage.
			case R.id.imageButtonShare:
				intent = new Intent(this, ShareCommentActivity.class);
				intent.putExtra(ShareCommentActivity.PIC_SHARE, true);
				intent.putExtra(ShareCommentActivity.PIC_FILE_NAME, mPic.getPicFileName());
				intent.putExtra(PIC_TO_FOCUS, mPic);
				startActivityForResult(intent, 1);

				// Save the displayed picture to a cache file
				imageViewFocusPic.setDrawingCacheEnabled(true);
				// The drawing cache exists only while it is enabled, so it is read between the
				// enable and disable calls; disabling it afterwards releases the cached bitmap.
				Bitmap tempBitmap = imageViewFocusPic.getDrawingCache();

				File file = new File(Environment.getExternalStorageDirectory(), StaticDef.CACHE_FILE);
				Utils.saveBitmapAsFile(tempBitmap, file);
				Log.w(getClass().getSimpleName(), "bitmap: " + tempBitmap);
				imageViewFocusPic.setDrawingCacheEnabled(false);
				break;

			// Toggles the favorite state: the local flag is flipped first, the new value is sent
			// through SetterPicToFavorite, and the button background is switched to match. The
			// changed flag reaches the caller through onBackPressed.
			case R.id.imageButtonSaveAsFavor:
				setterPicToFavorite = new SetterPicToFavorite(this);
				if (!mPic.isFavored()) {
					mPic.setFavored(true);
					setterPicToFavorite.set(mPic, true);
					imageButtonSaveAsFavor
							.setBackgroundResource(R.drawable.save_as_favorite_selected);
				} else {
					mPic.setFavored(false);
					setterPicToFavorite.set(mPic, false);
					imageButtonSaveAsFavor
							.setBackgroundResource(R.drawable.selector_save_as_favor);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Returns the possibly changed Pic (favored flag, comment count) under
	 * PicListsActivity.PIC_TO_UPDATE with RESULT_OK so the calling list can refresh that entry.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra(PicListsActivity.PIC_TO_UPDATE, mPic);
		setResult(Activity.RESULT_OK, intent);
		finish();
	};

	/**
	 * Order matters here: the Pic must be read before anything that uses mPic, and the layout must
	 * be set before findViewById. An intent without extras ends the activity right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data_map = getIntent().getExtras();

		if (data_map == null) {
			finish();
			return;
		}
		mPic = (Pic) data_map.get(PIC_TO_FOCUS);
		dbProvider = DBProvider.getInstance(this);

		setContentView(R.layout.pic_info);

		buttonBack = (ImageButton) findViewById(R.id.button_back);
		buttonCommentOnPic = (ImageButton) findViewById(R.id.button_comment_on_pic);
		imageButtonShare = (ImageButton) findViewById(R.id.imageButtonShare);
		buttonBuy = (ImageButton) findViewById(R.id.buttonBuy);
		imageButtonSaveAsFavor = (ImageButton) findViewById(R.id.imageButtonSaveAsFavor);
		imageViewFocusPic = (ImageView) findViewById(R.id.imageViewFocusPic);
		textViewComment = (TextView) findViewById(R.id.textViewComment);
		textViewNumOfFriends = (TextView) findViewById(R.id.textViewNumOfFriends);
		textViewNumOfLikes = (TextView) findViewById(R.id.textViewNumOfLikes);
		textViewPrice = (TextView) findViewById(R.id.textViewPrice);
		textViewNumOfComment = (TextView) findViewById(R.id.textViewNumOfComment);
		textViewEmptyComment = (TextView) findViewById(R.id.textViewEmptyComment);
		textViewPicBagdge = (TextView) findViewById(R.id.textViewPicBagdge);
		progressBarWaitingAnim = (ProgressBar) findViewById(R.id.progressBarWaitingAnim);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		gridViewFriends = (GridView) findViewById(R.id.gridViewFriends);

		// The spinner stays hidden until a comment request starts in onPreExecute.
		progressBarWaitingAnim.setVisibility(View.INVISIBLE);

		buttonBack.setOnClickListener(this);
		imageViewFocusPic.setOnClickListener(this);
		buttonCommentOnPic.setOnClickListener(this);
		imageButtonShare.setOnClickListener(this);
		buttonBuy.setOnClickListener(this);
		imageButtonSaveAsFavor.setOnClickListener(this);
		textViewPrice.setOnClickListener(this);
		imageViewFocusPic.setTag("FocusPicture");
		// Requests the high-quality URL for the picture. When the bitmap arrives in onSuccess, the
		// view is resized to the screen width and faded in from transparent.
		Bitmap bm = 
		ImageLoaderSingleton.getSingleton(this).load(
				imageViewFocusPic,
				Utils.getPicUrl(mPic.getPicFileName(), StaticDef.QUALITY_HIGH),
				new ImageLoader.Listener<ImageView>() {
					@Override
					public void onSuccess(ImageView v, Bitmap b) {
						Log.w("on success", "load bitmap");
						ViewGroup.LayoutParams params = v.getLayoutParams();
						if (params == null) {
							params = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
						}
						// Keeps the bitmap's aspect ratio at full screen width. Example: a
						// 1080-pixel-wide screen and an 800x600 bitmap give a height of 1080 * 600
						// / 800 = 810.
						params.width = Utils.getWidthPixels(FocusPictureActivity.this);
						params.height = params.width * b.getHeight() / b.getWidth ();
						// The TransitionDrawable cross-fades from this transparent layer to the
						// loaded bitmap over 300 ms.
						Drawable old = new ColorDrawable(getResources().getColor(android.R.color.transparent));
						
				        TransitionDrawable d = new TransitionDrawable(new Drawable[] { old, 
				        		new BitmapDrawable(getResources(), b)});
				        v.setLayoutParams(params);
				        v.setImageDrawable(d);
				        d.startTransition(300);
					}

					@Override
					public void onError(ImageView v, Throwable t) {
						Log.d("MyApp", "Failed to load image", t);
					}
				}
			);
		
		// Applies the same width-and-ratio sizing right away when load already returned a bitmap.
		// When it returned null, the view keeps its current size until onSuccess resizes it.
		ViewGroup.LayoutParams params = imageViewFocusPic.getLayoutParams();
		if (params == null) {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (bm != null) {
			params.width = Utils.getWidthPixels(this);
			params.height = params.width * bm.getHeight() / bm.getWidth ();
		}
		Log.d("bitmap", "bitmap: "+bm);
		imageViewFocusPic.setImageBitmap(bm);
		imageViewFocusPic.setLayoutParams(params);

		// Shows getSnsWonDuels at first; LocalDownloaderForFriends later replaces this text with a
		// plural string for the number of friends it loaded.
		textViewNumOfFriends.setText(String.valueOf(mPic.getSnsWonDuels()));

		String nFriends = myResourcesManager.getQuantityString(R.plurals.numOfFriendsOnPic,
				mPic.getWonDuels());
		textViewNumOfLikes.setText(nFriends);

		String nComments = myResourcesManager.getQuantityString(R.plurals.numOfCommentsOnPic,
				mPic.getNComments());
		textViewNumOfComment.setText(nComments);

		// The badge view's visibility is only changed when the badge value is positive; otherwise
		// it keeps the visibility set by the layout.
		if (mPic.getPicBagdge() > 0) {
			textViewPicBagdge.setVisibility(View.VISIBLE);
			textViewPicBagdge.setBackgroundResource(R.drawable.prize);
		}
		// buying button
		if (mPic.getMarketingUrl() != null && !mPic.getMarketingUrl().equals("")) {
			Log.d(getClass().getSimpleName(), "marketing url: " + mPic.getMarketingUrl());
			textViewPrice.setText(mPic.getPriceToFormattedStringWithY());
			textViewPrice.setVisibility(View.VISIBLE);
			buttonBuy.setBackgroundResource(R.drawable.selector_buy);
		} else {
			textViewPrice.setVisibility(View.GONE);
		}
		// The caption is URL-decoded as UTF-8. If decoding throws, for example on a malformed %
		// escape, comment is never reassigned and the raw text is shown.
		String comment = mPic.getPicComment();
		Log.i(getClass().getSimpleName(), "comment before decode: " + comment);
		try {
			if (comment != null) {
				comment = URLDecoder.decode(comment, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// A null caption leaves the text view untouched, while an empty one shows the
		// no_comment_on_pic string.
		if (comment != null) {
			textViewComment.setText(comment.equals("") ? myResourcesManager
					.getString(R.string.no_comment_on_pic) : comment);
		}
		// List comments
		final ArrayList<Comment> arrayComment = new ArrayList<Comment>();
		// New adapter, even if no comments.
		commentAdapter = new CommentAdapter(this, R.layout.comment_row, arrayComment);
		// arrayComment is the adapter's backing list, so later add and insert calls on the adapter
		// show up in it as well. The list sits inside a ScrollView, so its height is recomputed
		// from its rows after each change.
		setListAdapter(commentAdapter);
		commentAdapter.notifyDataSetChanged();
		Utils.setListViewHeightBasedOnChildren(scrollView, getListView());

		// The scroll listener, and with it every comment download, is only attached when the
		// picture has at least one comment.
		if (mPic.getNComments() > 0) {
			getListView().setOnScrollListener(this);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.d(getClass().getSimpleName(), "onItem Click" + position);
					Intent intent = new Intent(FocusPictureActivity.this, UserProfileActivity.class);
					// Looks up the row in arrayComment, which works because the adapter shares
					// that list, including comments inserted at position 0 by onActivityResult.
					UserProfile userProfile = arrayComment.get(position).getUserProfile();
					intent.putExtra(UserProfileActivity.USER_PROFILE, userProfile);
					startActivity(intent);
				}
			});
		}
		
		Log.d(getClass().getSimpleName(), "is favored"+mPic.isFavored()+"");
		if (mPic.isFavored()) {
			imageButtonSaveAsFavor.setBackgroundResource(R.drawable.save_as_favorite_selected);
		} else {
			imageButtonSaveAsFavor.setBackgroundResource(R.drawable.selector_save_as_favor);
		}
		
		Log.d("picHallOfFame", "display done!");

		// List friends
		final ArrayList<UserProfile> arrayFriends = new ArrayList<UserProfile>();
		// New adapter
		friendsAdapter = new FriendsAdapter(this, R.layout.image_item, arrayFriends);
		// The grid starts empty and is filled only when LocalDownloaderForFriends returns results.
		gridViewFriends.setAdapter(friendsAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		myPreferencesManager.setCurrentGame(1);
	}

	/**
	 * Request code 1 comes from both the comment and the share buttons. A returned "comment" extra
	 * is inserted at the top of the list, and the counter label is computed with the count plus
	 * one before the Pic itself is updated. Example: 4 comments shows the label for 5, then mPic
	 * stores 5 and is saved through dbProvider.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			if (data == null)
				return;
			Comment comment = data.getParcelableExtra("comment");
			if (comment != null) {
				commentAdapter.insert(comment, 0);
				commentAdapter.notifyDataSetChanged();
				Utils.setListViewHeightBasedOnChildren(scrollView, getListView());
				String nComments = myResourcesManager.getQuantityString(R.plurals.numOfCommentsOnPic,
						mPic.getNComments() + 1);
				textViewNumOfComment.setText(nComments);
			}
			// The count is increased and persisted on any RESULT_OK with data, even when no
			// comment extra was returned.
			mPic.setNComments(mPic.getNComments() + 1);
			dbProvider.insertOrUpdatePic(mPic);
			textViewEmptyComment.setVisibility(View.GONE);
		}
	}

	/**
	 * Renders comment rows from the shared list, using a ViewHolder stored in each row's tag so a
	 * recycled row skips inflating and the findViewById lookups.
	 */
	public class CommentAdapter extends ArrayAdapter<Comment> {
		private LayoutInflater vi;

		private ArrayList<Comment> arrayComments;

		public CommentAdapter(Activity activity, int textViewResourceId, ArrayList<Comment> arrayComments) {
			super(activity, textViewResourceId, arrayComments);

			this.arrayComments = arrayComments;
			vi =
					(LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = vi.inflate(R.layout.comment_row, null);

				viewHolder = new ViewHolder();
				viewHolder.comment = (TextView) convertView.findViewById(R.id.comment_row_comment);
				viewHolder.creationDate =
						(TextView) convertView
								.findViewById(R.id.comment_row_creation_date);
				viewHolder.userProfileUsername =
						(TextView) convertView
								.findViewById(R.id.comment_row_userprofile_username);
				viewHolder.userProfilePic =
						(ImageView) convertView.findViewById(R.id.comment_row_userprofile_pic);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Populate the data from the data object via the viewHolder object
			// into the template view.
			Comment comment = arrayComments.get(position);

			// The date is shown relative to now, with the yy_M_d format string passed to
			// Utils.getTimeDiff. The username and avatar are only set when the comment has a user
			// profile.
			if (comment != null) {
				viewHolder.creationDate.setText(Utils.getTimeDiff(new Date(), comment
						.getCreationDate(), myResourcesManager
						.getString(R.string.date_format_yy_M_d)));
				UserProfile userProfile = comment.getUserProfile();
				viewHolder.comment.setText(comment.getComment());
				if (userProfile != null) {
					viewHolder.userProfileUsername.setText(userProfile.username);
					imageLoader2.displayImageForUserIconPicture(userProfile.picFile,
							viewHolder.userProfilePic, StaticDef.QUALITY_MEDIUM);
				}
			}
			// Return the completed view to render on screen
			return convertView;
		}

		private class ViewHolder {
			public TextView comment;
			public TextView creationDate;
			public TextView userProfileUsername;
			public ImageView userProfilePic;
		}
	}

	/**
	 * Renders one avatar per friend, using the same ViewHolder reuse as CommentAdapter.
	 */
	public class FriendsAdapter extends ArrayAdapter<UserProfile> {
		private LayoutInflater vi;

		private ArrayList<UserProfile> arrayFriends;

		public FriendsAdapter(Activity activity, int textViewResourceId,
				ArrayList<UserProfile> arrayFriends) {
			super(activity, textViewResourceId, arrayFriends);

			this.arrayFriends = arrayFriends;
			vi =
					(LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = vi.inflate(R.layout.image_item, null);

				viewHolder = new ViewHolder();
				viewHolder.userProfilePic =
						(ImageView) convertView.findViewById(R.id.imageViewUserPic);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Populate the data from the data object via the viewHolder object
			// into the template view.

			final UserProfile friend = arrayFriends.get(position);

			if (friend != null) {
				imageLoader2.displayImageForUserIconPicture(friend.picFile,
						viewHolder.userProfilePic, StaticDef.QUALITY_MEDIUM);
				// A new listener is set on every bind, so a recycled cell opens the profile of the
				// friend it now shows, not the one it first showed.
				viewHolder.userProfilePic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent =
								new Intent(FocusPictureActivity.this, UserProfileActivity.class);
						intent.putExtra(UserProfileActivity.USER_PROFILE, friend);
						startActivityForResult(intent, VIEW_PICTURE);
					}
				});
			}
			// Return the completed view to render on screen
			return convertView;
		}

		private class ViewHolder {
			public ImageView userProfilePic;
		}
	}

	/**
	 * Fetches the next page of comments for one picture file, starting after
	 * currentNumberOfComments. The file and offset are captured when the task is created.
	 */
	private class LocalDownloaderForComments extends
			AsyncTask<Void, Void, ArrayList<Comment>> {

		private String picFile;
		private int currentNumberOfComments;

		public LocalDownloaderForComments(String picFile, int currentNumberOfComments) {
			this.picFile = picFile;
			this.currentNumberOfComments = currentNumberOfComments;
		}

		@Override
		protected ArrayList<Comment> doInBackground(Void... urls) {

			Log.v(getClass().getSimpleName(),
					"launching download of comments, current number of comments:"
							+ String.valueOf(currentNumberOfComments));
			return new Seeker(myUserProfile).getComments(picFile, currentNumberOfComments);
		}

		/**
		 * Runs on the UI thread before the background call, so the spinner is visible while the
		 * request is in progress.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBarWaitingAnim.setVisibility(View.VISIBLE);
		}

		/**
		 * Hides the spinner in every case. A null or empty page adds nothing and leaves the
		 * empty-comment label as it was; because this task is then FINISHED, a later scroll can
		 * request again from the same offset.
		 */
		@Override
		protected void onPostExecute(ArrayList<Comment> result) {
			progressBarWaitingAnim.setVisibility(View.INVISIBLE);

			if (result == null || result.size() == 0) {
				Log.w(getClass().getSimpleName(), "Result is null or empty");
				return;
			}

			// Rows are appended in the order returned, after the rows already loaded, which
			// matches the offset the request used.
			for (int i = 0; i < result.size(); i++) {
				commentAdapter.add(result.get(i));
			}
			commentAdapter.notifyDataSetChanged();
			Utils.setListViewHeightBasedOnChildren(scrollView, getListView());

			textViewEmptyComment.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the viewer's followees linked to the picture, starting at index first, and puts them
	 * in the friends grid.
	 */
	private class LocalDownloaderForFriends extends AsyncTask<Void, Void, ArrayList<UserProfile>> {

		private String picFile;
		private int first;

		public LocalDownloaderForFriends(String picFile, int first) {
			this.picFile = picFile;
			this.first = first;
		}

		@Override
		protected ArrayList<UserProfile> doInBackground(Void... params) {
			return new Seeker(myUserProfile).getMyFolloweesForPic(picFile, first);
		}

		@Override
		protected void onPostExecute(ArrayList<UserProfile> result) {
			// With no results the grid is hidden and a toast explains that no friends like this
			// picture; the friend counter keeps its previous text.
			if (result == null || result.size() == 0) {
				gridViewFriends.setVisibility(View.GONE);
				Toast.makeText(FocusPictureActivity.this,
						myResourcesManager.getString(R.string.no_friends_like_this_pic),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Friends are appended to the adapter's list, the grid height is recomputed to fit
			// every cell, and the counter shows the plural string for the number just loaded.
			for (UserProfile userProfile : result) {
				friendsAdapter.add(userProfile);
			}
			friendsAdapter.notifyDataSetChanged();
			Utils.setGridViewHeightBasedOnChildren(gridViewFriends);
			gridViewFriends.setVisibility(View.VISIBLE);

			String nFriends = myResourcesManager.getQuantityString(R.plurals.numOfFriendsOnPic,
					result.size());
			textViewNumOfFriends.setText(nFriends);

		}

	}
}
