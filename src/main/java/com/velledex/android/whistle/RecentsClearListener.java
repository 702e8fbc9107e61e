/*
 * Dialog button handler that asks RecentsActivity to clear the call history, passing null,
 * whichever button was pressed.
 */
package com.velledex.android.whistle;

import android.content.DialogInterface;

class RecentsClearListener implements DialogInterface.OnClickListener {
	final RecentsActivity activity;
	RecentsClearListener(RecentsActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.clearHistory(null);
	}
}
