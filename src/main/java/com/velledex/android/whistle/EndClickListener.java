/*
 * Ends the current call through the activity when the end button is clicked.
 */
package com.velledex.android.whistle;

import android.view.View;

/**
 * Hangs up the call.
 */
final class EndClickListener implements View.OnClickListener {
	final WhistleActivity activity;
	EndClickListener(WhistleActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.hangupCall();
	}
}
