/*
 * Turns touch moves into the header's top padding and a header state, and turns footer taps or an
 * idle scroll to the end into load-more calls. The header goes DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH, then REFRESHING on release, and only notifyRefreshCompleted brings it back
 * to DONE. Likewise the footer stays LOADING until notifyLoadMoreCompleted or notifyNoMoreData.
 */
package com.sellanor.pengpenggou.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellanor.pengpenggou.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView whose hidden header is pulled down to refresh and whose footer loads more rows, by a
 * tap or when the list is scrolled to its end. The footer shows only once a load-more listener is
 * set.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Called once when a pull is released past the threshold; the owner must later call
	 * notifyRefreshCompleted, since moves are ignored while the header is REFRESHING.
	 */
	public interface OnRefreshListener {void onRefresh();}
	public interface OnLoadMoreListener {void onLoadMore();}

	// header states
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	// footer states
	private static final int MORE = 0;
	private static final int LOADING = 1;
	private static final int NO_MORE = 2;

	private static final String TIPS_PULL = "Pull down to refresh";
	private static final String TIPS_RELEASE = "Release to refresh";

	private View header, footer;
	private ImageView imageViewArrow;
	private ProgressBar headProgressBar, footerProgressBar;
	private TextView headTipsTextView, textViewUpdateStamp, textViewMore;
	/**
	 * The header's natural height, used both as the negative padding that hides it and as the pull
	 * distance that arms a refresh.
	 */
	private int headerHeight;
	private int headerState = DONE;
	private int footerState = MORE;
	// y of the touch that started a pull; -1 while no pull can start
	private float startY = -1;
	private OnRefreshListener onRefreshListener;
	private OnLoadMoreListener onLoadMoreListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		header = inflater.inflate(R.layout.pull_list_view_header, this, false);
		imageViewArrow = (ImageView) header.findViewById(R.id.imageViewArrow);
		headProgressBar = (ProgressBar) header.findViewById(R.id.head_progressBar);
		headTipsTextView = (TextView) header.findViewById(R.id.head_tipsTextView);
		textViewUpdateStamp = (TextView) header.findViewById(R.id.textViewUpdateStamp);
		// Measuring with 0 specs, which are UNSPECIFIED, gives the header's natural height before
		// any layout pass.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		// The header becomes item position 0, so data rows start at position 1; passing false
		// keeps it from being selected or clicked as an item.
		addHeaderView(header, null, false);
		setHeaderState(DONE);

		footer = inflater.inflate(R.layout.pull_list_view_footer, this, false);
		footerProgressBar = (ProgressBar) footer.findViewById(R.id.footerProgressBar);
		textViewMore = (TextView) footer.findViewById(R.id.textViewMore);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * Adds the footer only while the list has no footer view, so a second call does not add it
	 * twice; either way the footer returns to MORE.
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
		if (getFooterViewsCount() == 0) {
			addFooterView(footer, null, false);
		}
		setFooterState(MORE);
	}

	/**
	 * Writes the current time in the resource date format, then hides the header; this call is
	 * what ends a refresh.
	 */
	public void notifyRefreshCompleted() {
		textViewUpdateStamp.setText(new SimpleDateFormat(
				getResources().getString(R.string.date_format_h_mm_M_d), Locale.getDefault())
				.format(new Date()));
		setHeaderState(DONE);
	}

	public void notifyLoadMoreCompleted() {
		setFooterState(MORE);
	}

	/**
	 * The footer says there is nothing more; a tap on it still asks again.
	 */
	public void notifyNoMoreData() {
		setFooterState(NO_MORE);
	}

	private void loadMore() {
		// The LOADING check keeps a tap and an idle scroll at the end from starting a second load
		// before the first is reported done.
		if (onLoadMoreListener != null && footerState != LOADING) {
			setFooterState(LOADING);
			onLoadMoreListener.onLoadMore();
		}
	}

	/**
	 * A row's own buttons may take the touch down, so it is noted here, where every touch passes.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A pull may start only when the header's position is visible; otherwise startY is -1.
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A list scrolled back to its top during the gesture starts the pull from the current
			// finger position.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			if (startY >= 0 && headerState != REFRESHING) {
				// the header follows the finger at half its speed
				int distance = (int) (event.getY() - startY) / 2;
				// Example: with a 100 px header, a 150 px drag gives distance 75 and padding -25,
				// still PULL_TO_REFRESH; a 200 px drag gives 100, padding 0, RELEASE_TO_REFRESH.
				if (distance > 0) {
					header.setPadding(0, distance - headerHeight, 0, 0);
					setHeaderState(distance >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else if (headerState != DONE) {
					setHeaderState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is treated like UP, so a cancelled gesture past the threshold still
			// refreshes; the header is then pinned fully open with padding 0.
			startY = -1;
			if (headerState == RELEASE_TO_REFRESH) {
				setHeaderState(REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (headerState == PULL_TO_REFRESH) {
				setHeaderState(DONE);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// scrolled to the footer: load the next rows
		if (scrollState == SCROLL_STATE_IDLE && footerState == MORE
				&& getFooterViewsCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * PULL_TO_REFRESH and RELEASE_TO_REFRESH change only the arrow and text, because onTouchEvent
	 * sets the padding for them; DONE and REFRESHING also set the padding.
	 */
	private void setHeaderState(int state) {
		headerState = state;
		switch (state) {
		case DONE:
			header.setPadding(0, -headerHeight, 0, 0);
			headProgressBar.setVisibility(View.GONE);
			imageViewArrow.setVisibility(View.VISIBLE);
			imageViewArrow.setRotation(0);
			headTipsTextView.setText(TIPS_PULL);
			break;
		case PULL_TO_REFRESH:
			imageViewArrow.setRotation(0);
			headTipsTextView.setText(TIPS_PULL);
			break;
		case RELEASE_TO_REFRESH:
			imageViewArrow.setRotation(180);
			headTipsTextView.setText(TIPS_RELEASE);
			break;
		case REFRESHING:
			header.setPadding(0, 0, 0, 0);
			imageViewArrow.setVisibility(View.GONE);
			headProgressBar.setVisibility(View.VISIBLE);
			headTipsTextView.setText(R.string.refreshing);
			break;
		}
	}

	private void setFooterState(int state) {
		footerState = state;
		footerProgressBar.setVisibility(state == LOADING ? View.VISIBLE : View.GONE);
		switch (state) {
		case MORE:
			textViewMore.setText(R.string.show_more);
			break;
		case LOADING:
			textViewMore.setText(R.string.loading);
			break;
		case NO_MORE:
			textViewMore.setText(R.string.list_empty);
			break;
		}
	}
}
