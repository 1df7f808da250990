/*
 * Shows the user's followees or followers in a pull-to-refresh list, and two toggle buttons switch
 * between them. Each resume or tab switch fills the list from the local database through
 * AsyncLocalDatabaseLoader. A pull-to-refresh downloads the list through AsyncFriendsLoader,
 * replaces the rows and stores the result in the database. mCurrentState, moreToDownload and
 * asyncFriendsLoader are shared by the click handlers, the tasks and the adapter, whose rows read
 * mCurrentState to choose between a delete button (followees) and an add button (followers not yet
 * followed). A removal waits in friendsToRemove until the confirm dialog is answered.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.config.ToolBarManager;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.DBProvider;
import com.sellanor.pengpenggou.models.UserProfile;
import com.sellanor.pengpenggou.ui.PullToRefreshListView;

import java.util.ArrayList;

public class FriendsActivity extends BaseActivity {
	protected static boolean EXIT_ON_KEYCODE_BACK = true;

	public ToolBarManager toolBarManager;

	private PullToRefreshListView pullDownView;
	private ViewGroup layout1;
	private ProgressDialog progressBarWaitingAnim;
	private FriendsAdapter friendsAdapter;
	private DBProvider dbProvider;
	/**
	 * Holds the single profile picked by a row's delete button until confirmListener consumes it.
	 */
	private ArrayList<UserProfile> friendsToRemove;
	private AlertDialog confirmRemoveDialog;
	private ImageView imageViewEmpty;

	/**
	 * The followee list is the first one shown.
	 */
	private int mCurrentState = FOLLOWEE;
	/**
	 * Set to false when a download returns null or nothing; only resetState's same-state branch
	 * sets it back to true.
	 */
	private boolean moreToDownload = true;

	/**
	 * The latest network task, kept so a refresh or tab switch can cancel it and so a second
	 * download is not started while one runs.
	 */
	private AsyncFriendsLoader asyncFriendsLoader;

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmRemoveDialog.dismiss();
		}
	};

	/**
	 * Sends the removal to the server, then takes the queued profile off friendsToRemove and out
	 * of the adapter, so a second confirm finds an empty list and removes nothing more.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (friendsToRemove != null && friendsToRemove.size() != 0) {
				new Seeker(myUserProfile).removeFolloweeList(friendsToRemove);
				friendsAdapter.remove(friendsToRemove.remove(0));
				friendsAdapter.notifyDataSetChanged();
			}
			confirmRemoveDialog.dismiss();
		}
	};

	/**
	 * Inflates a fresh confirm/cancel layout on every call and wires it to the two shared
	 * listeners.
	 */
	private View getAlertRemoveFriendDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.alert_to_remove_friend, null);

		view.findViewById(R.id.imageButtonConfirmRemove).setOnClickListener(confirmListener);
		view.findViewById(R.id.imageButtonCancelRemove).setOnClickListener(cancelListener);

		return view;
	}

	public void onClickGoBack(final View view) {
		finish();
	}

	/**
	 * State values used by mCurrentState and by both loaders to choose which list to fetch.
	 */
	public static final int FOLLOWEE = 1;
	public static final int FOLLOWER = 2;

	/**
	 * A different state cancels any running download, ending its refresh, and reloads from the
	 * local database. The same state, reached from pull-to-refresh, cancels any running download
	 * and refetches from offset 0.
	 */
	private void resetState(int state) {
		if (mCurrentState != state) {
			if (asyncFriendsLoader != null && asyncFriendsLoader.getStatus() != AsyncTask.Status.FINISHED) {
				asyncFriendsLoader.cancel(true);
				// A cancelled AsyncTask never reaches onPostExecute, so the refresh indicator has
				// to be ended here.
				pullDownView.notifyRefreshCompleted();
			}
			new AsyncLocalDatabaseLoader(state).execute();
			mCurrentState = state;
		} else {
			moreToDownload = true;
			if (asyncFriendsLoader != null) {
				// Once cancelled, the old task counts as replaceable, so the call below starts a
				// new download instead of returning early.
				asyncFriendsLoader.cancel(true);
			}
			downloadAndDisplayAdditionalFriends(0);
		}
	}

	/**
	 * Starts a download only when none is running, or the last one finished or was cancelled, so
	 * repeated refresh triggers do not stack; first is the offset handed to Seeker.
	 */
	private void downloadAndDisplayAdditionalFriends(int first) {
		if (!moreToDownload) {
			return;
		}
		if (asyncFriendsLoader == null || asyncFriendsLoader.getStatus() == AsyncTask.Status.FINISHED
				|| asyncFriendsLoader.isCancelled()) {
			asyncFriendsLoader = new AsyncFriendsLoader(mCurrentState, first);
			asyncFriendsLoader.execute();
		}
	}

	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.buttonMyFollowee:
			layout1.setBackgroundResource(R.drawable.toggle_button1);
			// The guard keeps a tap on the already selected tab out of resetState's same-state
			// branch, which would refetch from the server.
			if (mCurrentState != FOLLOWEE) {
				resetState(FOLLOWEE);
			}
			break;
		case R.id.buttonMyFollower:
			layout1.setBackgroundResource(R.drawable.toggle_button2);
			if (mCurrentState != FOLLOWER) {
				resetState(FOLLOWER);
			}
			break;
		case R.id.imageButtonFindFriend:
			Intent intent = new Intent(this, FindFriendsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);

		dbProvider = DBProvider.getInstance(this);

		layout1 = (ViewGroup) findViewById(R.id.layout1);
		imageViewEmpty = (ImageView) findViewById(R.id.imageViewEmpty);
		pullDownView = (PullToRefreshListView) findViewById(R.id.pulldownview);
		progressBarWaitingAnim = new ProgressDialog(this);
		progressBarWaitingAnim.setMessage(myResourcesManager.getString(R.string.refreshing));

		// The list starts empty; onResume fills it from the database.
		ArrayList<UserProfile> friendList = new ArrayList<UserProfile>();

		friendsAdapter = new FriendsAdapter(this, R.layout.friends_item, friendList);

		pullDownView.setAdapter(friendsAdapter);

		pullDownView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Passing the current state makes resetState take its refetch branch.
				resetState(mCurrentState);
			}
		});

		// Created once; its content is replaced each time a delete button opens it.
		confirmRemoveDialog = new AlertDialog.Builder(this).create();
		confirmRemoveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		toolBarManager = new ToolBarManager(this);
		toolBarManager.constructToolBar(4, myUserProfile);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the current list from the database, including after returning from
		// FindFriendsActivity.
		new AsyncLocalDatabaseLoader(mCurrentState).execute();
	}

	@Override
	protected void onDestroy() {
		Log.w(getClass().getSimpleName(), "Activity detroyed");
		super.onDestroy();
		toolBarManager.dismissToolBar();
	}

	public class FriendsAdapter extends ArrayAdapter<UserProfile> {

		private ArrayList<UserProfile> friends;
		private LayoutInflater vi;

		public FriendsAdapter(final Activity activity, final int textViewResourceId,
				final ArrayList<UserProfile> friends) {
			super(activity, textViewResourceId, friends);
			this.friends = friends;
			vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = vi.inflate(R.layout.friends_item, null);
				holder = new ViewHolder();

				holder.imageViewUserPic = (ImageView) convertView.findViewById(R.id.imageViewUserPic);
				holder.imageViewUserLevel = (ImageView) convertView.findViewById(R.id.imageViewUserLevel);
				holder.textViewUsername = (TextView) convertView.findViewById(R.id.textViewUsername);
				holder.textViewUserLevel = (TextView) convertView.findViewById(R.id.textViewUserLevel);
				holder.textViewHint = (TextView) convertView.findViewById(R.id.textViewHint);
				holder.textViewPercent = (TextView) convertView.findViewById(R.id.textViewPercent);
				holder.imageButtonAdd = (ImageButton) convertView.findViewById(R.id.imageButtonAdd);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final UserProfile friend = friends.get(position);
			if (friend != null) {

				imageLoader2.displayImageForUserIconPicture(friend.picFile, holder.imageViewUserPic,
						StaticDef.QUALITY_MEDIUM);
				holder.imageViewUserPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FriendsActivity.this, UserProfileActivity.class);
						intent.putExtra(UserProfileActivity.USER_PROFILE, friend);
						startActivity(intent);
					}
				});
				// viewCorr scaled to a whole percent, truncated by the int cast: 0.736 gives 73,
				// shown as "73%" and as the bar's progress.
				int proximity = (int) (friend.viewCorr * 100);
				holder.textViewPercent.setText(proximity + "%");
				holder.progressBar.setProgress(proximity);
				holder.imageViewUserLevel.setImageLevel(friend.level);
				holder.textViewUsername.setText(friend.username);
				holder.textViewUserLevel.setText(String.valueOf(friend.level));

				Log.d("friend", "followee: " + friend.followee + "  follower: " + friend.follower);
				// Rows are recycled, so each branch below sets the hint's and the button's
				// visibility itself rather than relying on the previous row's state.
				if (mCurrentState == FOLLOWEE) {
					if (friend.follower) {
						holder.textViewHint.setText(myResourcesManager.getString(R.string.both_followed));
						holder.textViewHint.setVisibility(View.VISIBLE);
					} else {
						holder.textViewHint.setVisibility(View.INVISIBLE);
					}

					holder.imageButtonAdd.setVisibility(View.VISIBLE);
					holder.imageButtonAdd.setBackgroundResource(R.drawable.selector_delete);
					holder.imageButtonAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is shown before its window content is set, since showing
							// an AlertDialog installs its own layout over any view set earlier.
							confirmRemoveDialog.show();
							confirmRemoveDialog.getWindow().setContentView(getAlertRemoveFriendDialog());
							// A new list replaces any earlier pending target, so only the last
							// tapped profile is removed on confirm.
							friendsToRemove = new ArrayList<UserProfile>();
							friendsToRemove.add(friend);
						}
					});

				} else if (friend.followee) {
					holder.textViewHint.setText(myResourcesManager.getString(R.string.both_followed));
					holder.textViewHint.setVisibility(View.VISIBLE);
					holder.imageButtonAdd.setVisibility(View.INVISIBLE);
				} else {

					holder.textViewHint.setVisibility(View.INVISIBLE);

					holder.imageButtonAdd.setVisibility(View.VISIBLE);
					holder.imageButtonAdd.setBackgroundResource(R.drawable.selector_add_one);

					holder.imageButtonAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ArrayList<UserProfile> friendsList = new ArrayList<UserProfile>();
							friendsList.add(friend);
							// Adding only notifies the server; the row and the list are not
							// changed.
							new Seeker(myUserProfile).addFolloweeList(friendsList);
						}
					});
				}
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView imageViewUserPic;
			public ImageView imageViewUserLevel;
			public TextView textViewUsername;
			public TextView textViewUserLevel;
			public TextView textViewHint;
			public TextView textViewPercent;
			public ProgressBar progressBar;
			public ImageButton imageButtonAdd;
		}
	}

	/**
	 * Fetches one page of followees or followers from the server, starting at the given offset.
	 */
	private class AsyncFriendsLoader extends AsyncTask<Void, Void, ArrayList<UserProfile>> {

		private int state;
		private int first;

		public AsyncFriendsLoader(int state, int first) {
			this.state = state;
			this.first = first;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<UserProfile> doInBackground(Void... urls) {
			if (state == FOLLOWEE) {
				return new Seeker(myUserProfile).getMyFollowees(first);
			} else {
				return new Seeker(myUserProfile).getMyFollowers(first);
			}
		}

		@Override
		protected void onPostExecute(final ArrayList<UserProfile> result) {
			// The adapter is cleared before the result is checked, so a null or empty download
			// leaves an empty list and stops further downloads.
			friendsAdapter.clear();
			if (result == null || result.size() == 0) {
				moreToDownload = false;
			} else {
				// Stored so the next local database load shows the downloaded profiles.
				dbProvider.insertOrUpdateFriends(result);
				for (final UserProfile up : result) {
					friendsAdapter.add(up);
				}
				friendsAdapter.notifyDataSetChanged();
			}
			// Ends the pull-to-refresh indicator whatever the result.
			pullDownView.notifyRefreshCompleted();
			if (friendsAdapter.getCount() > 0) {
				imageViewEmpty.setVisibility(View.GONE);
			} else {
				imageViewEmpty.setVisibility(View.VISIBLE);
				if (state == FOLLOWEE) {
					imageViewEmpty.setImageResource(R.drawable.no_followees);
				} else {
					imageViewEmpty.setImageResource(R.drawable.no_followers);
				}
			}
		}

	}

	/**
	 * Reads the followee or follower list from the local database behind a progress dialog and
	 * replaces the adapter's rows with it.
	 */
	class AsyncLocalDatabaseLoader extends AsyncTask<Void, Void, ArrayList<UserProfile>> {

		private int state;

		public AsyncLocalDatabaseLoader(int state) {
			this.state = state;
		}

		@Override
		protected ArrayList<UserProfile> doInBackground(Void... params) {
			if (state == FOLLOWER) {
				return dbProvider.fetchUserProfileAsMyFollowers();
			} else {
				return dbProvider.fetchUserProfileAsMyFollowees();
			}
		}

		@Override
		protected void onPreExecute() {
			progressBarWaitingAnim.show();
		}

		@Override
		protected void onPostExecute(ArrayList<UserProfile> result) {
			progressBarWaitingAnim.dismiss();
			friendsAdapter.clear();
			if (state == FOLLOWER) {
				imageViewEmpty.setImageResource(R.drawable.no_followers);
			} else {
				imageViewEmpty.setImageResource(R.drawable.no_followees);
			}
			// Expects a non-null list from dbProvider; an empty one shows the state's empty image.
			if (result.size() != 0) {
				imageViewEmpty.setVisibility(View.INVISIBLE);
				for (UserProfile friend : result) {
					friendsAdapter.add(friend);
				}
				friendsAdapter.notifyDataSetChanged();
			} else {
				imageViewEmpty.setVisibility(View.VISIBLE);
			}
		}
	}
}
