package com.sellanor.pengpenggou.config;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sellanor.pengpenggou.ChooseCategoryActivity;
import com.sellanor.pengpenggou.FriendsActivity;
import com.sellanor.pengpenggou.MyUserProfileActivity;
import com.sellanor.pengpenggou.PicListsActivity;
import com.sellanor.pengpenggou.PlayActivity;
import com.sellanor.pengpenggou.R;
import com.sellanor.pengpenggou.UserPicListsActivity;
import com.sellanor.pengpenggou.models.MyUserProfile;

/**
 * The floating tool bar at the bottom of the main screens. Item 1 opens play, 2 the picture feed,
 * 3 the category chooser (which leads on to the screen of the current game), 4 the friends, 5 my
 * profile and 6 my pictures. The active item is shown selected and does nothing when tapped.
 */
public class ToolBarManager implements View.OnClickListener {

	private static final int[] ITEMS = { R.id.tool_bar_item1, R.id.tool_bar_item2,
			R.id.tool_bar_item3, R.id.tool_bar_item4, R.id.tool_bar_item5, R.id.tool_bar_item6 };

	private Activity mActivity;
	private PopupWindow popToolBar;
	private int activeItem;

	public ToolBarManager(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Shows the bar with activeItem (1 to 6) selected. Callers build it in onCreate, before the
	 * window is attached, so the bar is shown from a post that runs once the window is there.
	 */
	public void constructToolBar(int activeItem, MyUserProfile myUserProfile) {
		dismissToolBar();
		this.activeItem = activeItem;

		View viewToolBar = LayoutInflater.from(mActivity).inflate(R.layout.tool_bar, null);
		for (int i = 0; i < ITEMS.length; i++) {
			View item = viewToolBar.findViewById(ITEMS[i]);
			item.setSelected(i + 1 == activeItem);
			item.setOnClickListener(this);
		}

		int toolBarHeight = (int) mActivity.getResources().getDimension(R.dimen.toolBarHeight);
		final PopupWindow popupWindow = new PopupWindow(viewToolBar, ViewGroup.LayoutParams.MATCH_PARENT, toolBarHeight);
		popToolBar = popupWindow;

		final View parent = mActivity.getWindow().getDecorView();
		parent.post(new Runnable() {
			@Override
			public void run() {
				// Skipped when the bar was dismissed or built again in the meantime.
				if (popToolBar == popupWindow && !mActivity.isFinishing()) {
					popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
				}
			}
		});
	}

	public void dismissToolBar() {
		if (popToolBar != null) {
			popToolBar.dismiss();
			popToolBar = null;
		}
	}

	/**
	 * The screens that carry the bar replace the current one, so Back on any of them asks to leave
	 * the application; my pictures carries no bar and opens on top.
	 */
	@Override
	public void onClick(View v) {
		if (activeItem > 0 && ITEMS[activeItem - 1] == v.getId()) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.tool_bar_item1:
			intent = new Intent(mActivity, PlayActivity.class);
			break;
		case R.id.tool_bar_item2:
			intent = new Intent(mActivity, PicListsActivity.class);
			break;
		case R.id.tool_bar_item3:
			intent = new Intent(mActivity, ChooseCategoryActivity.class);
			intent.putExtra(ChooseCategoryActivity.BACK_BUTTON_INVISIBLE, true);
			intent.putExtra(ChooseCategoryActivity.SAVE_CATEGORY, true);
			break;
		case R.id.tool_bar_item4:
			intent = new Intent(mActivity, FriendsActivity.class);
			break;
		case R.id.tool_bar_item5:
			intent = new Intent(mActivity, MyUserProfileActivity.class);
			break;
		case R.id.tool_bar_item6:
			mActivity.startActivity(new Intent(mActivity, UserPicListsActivity.class));
			return;
		default:
			return;
		}
		dismissToolBar();
		mActivity.startActivity(intent);
		mActivity.finish();
	}
}
