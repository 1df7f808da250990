/*
 * Offers four ways to find friends: the name row opens FindFriendsByNameActivity, and the three
 * social-network rows hand off to SNSController. The controller reports back through
 * CustomAddSNSFriendsHandler. Its start and stop show and hide one shared progress dialog. Its
 * handleResult greys out a network's row once friends were added there and detaches the row's
 * touch listener so it cannot start again. onActivityResult passes Tencent OAuth results back to
 * the controller.
 */
package com.sellanor.pengpenggou;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.pengpenggou.config.BaseBaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.sns.AddSNSFriendsHandler;
import com.sellanor.pengpenggou.sns.SNSController;
import com.sellanor.pengpenggou.sns.TencentManager;

public class FindFriendsActivity extends BaseBaseActivity implements View.OnTouchListener
{

	private ViewGroup viewGroupSearchByName, viewGroupSearchSina,
			viewGroupSearchTencent, viewGroupSearchRenren;
	private CustomAddSNSFriendsHandler addFriendsHandler;
	private SNSController snsController;
	private ProgressDialog progressDialog;
	private TextView textViewSina, textViewTencent, textViewRenren;

	private void showDialog()
	{
		// The dialog is created lazily on first use and reused afterwards.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(myResourcesManager.getString(R.string.adding_friend));
		}

		// Showing is skipped while the activity is finishing, so no dialog is attached to a
		// closing window.
		if (!isFinishing())
		{
			progressDialog.show();
		}
	}

	private void dismissDialog()
	{
		if (!isFinishing() && progressDialog != null
				&& progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	public void onClickGoBack(View v)
	{
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only ACTION_UP acts, so each tap starts its action once rather than on every move event.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			switch (v.getId())
			{
			case R.id.viewGroupSearchByName:
				Log.d(getClass().getSimpleName(), "on touch seach by name");
				Intent intent = new Intent(this, FindFriendsByNameActivity.class);
				startActivity(intent);
				break;
			case R.id.viewGroupSearchSina:
				Log.d(getClass().getSimpleName(), "on touch sina");
				snsController.addSinaFriends();
				break;
			case R.id.viewGroupSearchTencent:
				Log.d(getClass().getSimpleName(), "on touch tencent");
				snsController.addTencentFriends(null);
				break;
			case R.id.viewGroupSearchRenren:
				Log.d(getClass().getSimpleName(), "on touch renren");
				snsController.addRenrenFriends();
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friend);

		viewGroupSearchByName = (ViewGroup) findViewById(R.id.viewGroupSearchByName);
		viewGroupSearchSina = (ViewGroup) findViewById(R.id.viewGroupSearchSina);
		viewGroupSearchTencent = (ViewGroup) findViewById(R.id.viewGroupSearchTencent);
		viewGroupSearchRenren = (ViewGroup) findViewById(R.id.viewGroupSearchRenren);

		textViewSina = (TextView) findViewById(R.id.textViewSina);
		textViewTencent = (TextView) findViewById(R.id.textViewTencent);
		textViewRenren = (TextView) findViewById(R.id.textViewRenren);
		addFriendsHandler = new CustomAddSNSFriendsHandler();
		// The handler is passed in so the controller can call start, stop and handleResult on this
		// screen.
		snsController = new SNSController(this, myUserProfile,
				addFriendsHandler);

		viewGroupSearchByName.setOnTouchListener(this);
		viewGroupSearchSina.setOnTouchListener(this);
		viewGroupSearchTencent.setOnTouchListener(this);
		viewGroupSearchRenren.setOnTouchListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the Tencent OAuth request code together with result code 2 forwards the returned
		// intent to the controller.
		if (requestCode == TencentManager.REQUEST_OAUTH && resultCode == 2)
		{
			snsController.addTencentFriends(intent);
		}
	}

	class CustomAddSNSFriendsHandler extends AddSNSFriendsHandler
	{

		@Override
		public void handleResult(String type, int result)
		{
			// The plural text is picked from the count and is shown in the toast even when the
			// count is 0.
			String strToast = myResourcesManager.getQuantityString(
					R.plurals.numOfSNSFriendsAdded, result);

			// A count of 0 leaves the row active and its listener attached, so the user can try
			// that network again.
			if (result != 0)
			{
				if (StaticDef.REGISTRATION_SINA_WEIBO.equals(type))
				{
					textViewSina.setText(strToast);
					textViewSina.setTextColor(myResourcesManager.getColor(R.color.grey));
					viewGroupSearchSina.setOnTouchListener(null);
				}
				else if (StaticDef.REGISTRATION_TENCENT_WEIBO.equals(type))
				{
					textViewTencent.setText(strToast);
					textViewTencent.setTextColor(myResourcesManager.getColor(R.color.grey));
					viewGroupSearchTencent.setOnTouchListener(null);
				}
				else if (StaticDef.REGISTRATION_RENREN.equals(type))
				{
					textViewRenren.setText(strToast);
					textViewRenren.setTextColor(myResourcesManager.getColor(R.color.grey));
					viewGroupSearchRenren.setOnTouchListener(null);
				}
			}

			Toast.makeText(FindFriendsActivity.this, strToast,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void start()
		{
			showDialog();
		}

		@Override
		public void stop()
		{
			dismissDialog();
		}

	}
}
