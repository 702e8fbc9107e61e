package com.velledex.android.whistle;

import android.database.Cursor;

// task to query the call log and set up the cursor in the UI thread
class RecentsLoader implements Runnable {
	/**
	 * Queries off the UI thread. On failure no updater is posted, so activity.loader is not
	 * cleared.
	 */
	final RecentsActivity activity; 
	RecentsLoader(RecentsActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		try {
			Cursor cursor = activity.queryCursor();
			activity.runOnUiThread(new RecentsCursorUpdater(this, cursor));
		}
		catch (Exception ex) {
			// query failures are ignored
		}
	}
}
