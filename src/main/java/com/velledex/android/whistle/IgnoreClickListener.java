package com.velledex.android.whistle;

import android.content.DialogInterface;

/**
 * Ignore on the incoming call dialog: declines the call, which is logged as missed.
 */
final class IgnoreClickListener implements DialogInterface.OnClickListener {
	final WhistleActivity activity;
	IgnoreClickListener(WhistleActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hangupCall();
	}
}
