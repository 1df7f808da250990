package snsnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A stand-in for a sign-in network's approval screen, for apps that start it as an activity. It
 * shows SnsApproval for the network named by NETWORK. On approval it finishes with RESULT_GRANTED
 * and the token and id as ACCESS_TOKEN and UID extras, and also broadcasts them to REPLY_ACTION
 * when the starter named one. A denial finishes with RESULT_CANCELED.
 */
public class SnsAuthorizeActivity extends Activity {

	public static final String NETWORK = "network";
	public static final String REPLY_ACTION = "reply_action";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String UID = "uid";
	public static final int RESULT_GRANTED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SnsApproval.show(this, getIntent().getStringExtra(NETWORK), new SnsApproval.Listener() {
			public void onApproved(String token, String uid) {
				Intent data = new Intent();
				data.putExtra(ACCESS_TOKEN, token);
				data.putExtra(UID, uid);
				setResult(RESULT_GRANTED, data);
				String action = getIntent().getStringExtra(REPLY_ACTION);
				if (action != null) {
					sendBroadcast(new Intent(action).putExtras(data).setPackage(getPackageName()));
				}
				finish();
			}

			public void onDenied() {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
