package com.renren.api.connect.android.view;

import android.os.Bundle;

import com.renren.api.connect.android.exception.RenrenAuthError;

/** SKELETON: to be written (issue 9). */
public interface RenrenAuthListener {
	void onComplete(Bundle values);
	void onRenrenAuthError(RenrenAuthError renrenAuthError);
	void onCancelLogin();
	void onCancelAuth(Bundle values);
}
