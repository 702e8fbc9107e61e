package com.velledex.android.whistle;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK on the startup error dialog: the activity cannot run, so it finishes.
 */
final class StartupDismissListener implements DialogInterface.OnClickListener {
	final Activity activity;
	StartupDismissListener(Activity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
