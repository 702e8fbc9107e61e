package com.velledex.android.whistle;

import android.database.Cursor;
import android.widget.CursorAdapter;

// task to (create and) update the cursor adapter
class RecentsCursorUpdater implements Runnable  {
	/**
	 * Runs on the UI thread. The adapter is created on first load, and changeCursor then swaps in
	 * the new cursor and closes the previous one.
	 */
	final RecentsLoader task;
	private Cursor cursor;
	
	RecentsCursorUpdater(RecentsLoader task, Cursor cursor) {
		this.task = task;
		this.cursor = cursor;
	}
	
	@Override
	public void run() {
		try {
			CursorAdapter adapter = (CursorAdapter)task.activity.listView.getAdapter();
			if (adapter == null) {		
				adapter = new RecentsCursorAdapter(task.activity, task.activity, cursor);
				task.activity.listView.setAdapter(adapter);
			}
			adapter.changeCursor(cursor);
		}
		catch (Exception ex) {
			// adapter errors are ignored
		}
		
		// clear the loader reference
		task.activity.loader = null;
	}
}
