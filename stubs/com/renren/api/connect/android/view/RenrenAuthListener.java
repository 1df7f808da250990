package com.renren.api.connect.android.view;

import android.os.Bundle;

import com.renren.api.connect.android.exception.RenrenAuthError;

/**
 * A stand-in for the Renren SDK's sign-in callback, with the methods the app implements:
 * onComplete with the granted values, an error, or the user cancelling login or authorization.
 */
public interface RenrenAuthListener {
	void onComplete(Bundle values);
	void onRenrenAuthError(RenrenAuthError renrenAuthError);
	void onCancelLogin();
	void onCancelAuth(Bundle values);
}
