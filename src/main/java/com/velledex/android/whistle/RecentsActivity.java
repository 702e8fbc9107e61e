package com.velledex.android.whistle;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * The recents tab: the call log, newest first. Its parent is the WhistleActivity.
 */
public class RecentsActivity extends ListActivity {
	String outgoingLabel, incomingLabel, missedLabel;
	String secondSingular, secondPlural, minuteSingular, minutePlural, hourSingular, hourPlural;
	ListView listView;
	RecentsLoader loader; // the running load, null when none

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		outgoingLabel = getString(R.string.outgoing);
		incomingLabel = getString(R.string.incoming);
		missedLabel = getString(R.string.missed);
		secondSingular = getString(R.string.second);
		secondPlural = getString(R.string.seconds);
		minuteSingular = getString(R.string.minute);
		minutePlural = getString(R.string.minutes);
		hourSingular = getString(R.string.hour);
		hourPlural = getString(R.string.hours);
		listView = getListView();
		refresh();
	}

	Cursor queryCursor() {
		return ((WhistleActivity)getParent()).getCallLog().query();
	}

	// loads the call log off the UI thread, unless a load is running
	void refresh() {
		if (loader == null) {
			loader = new RecentsLoader(this);
			new Thread(loader).start();
		}
	}

	public void clearHistory(View view) {
		((WhistleActivity)getParent()).getCallLog().clear();
		refresh();
	}
}
