package com.sellanor.pengpenggou.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** SKELETON: to be written (issue 6). */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {void onRefresh();}
	public interface OnLoadMoreListener {void onLoadMore();}
	public PullToRefreshListView(Context context, AttributeSet attrs) {super(context, attrs);}
	public void setOnRefreshListener(OnRefreshListener listener) {}
	public void setOnLoadMoreListener(OnLoadMoreListener listener) {}
	public void notifyRefreshCompleted() {}
	public void notifyLoadMoreCompleted() {}
	public void notifyNoMoreData() {}
}
