package snsnet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A stand-in for a sign-in network's approval page: a dialog asking the person on this device to
 * let the app use their account. Approving grants an access token and the account id
 * (SnsNetwork.authorize); denying grants nothing.
 */
public class SnsApproval {

	public interface Listener {
		void onApproved(String token, String uid);
		void onDenied();
	}

	public static AlertDialog show(Context context, final String network, final Listener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(network)
				.setMessage("Let this app sign in with your " + network + " account?")
				.setCancelable(false)
				.setPositiveButton("Approve", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						String[] granted = SnsNetwork.authorize(network);
						listener.onApproved(granted[0], granted[1]);
					}
				})
				.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onDenied();
					}
				}).create();
		dialog.show();
		return dialog;
	}
}
