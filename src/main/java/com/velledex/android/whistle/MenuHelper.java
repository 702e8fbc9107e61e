/*
 * Adds one item to the options menu. Any selected item shows the recents tab and asks for
 * confirmation before that list is cleared.
 */
package com.velledex.android.whistle;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The options menu: clearing the recents list, once confirmed.
 */
final class MenuHelper {
	static boolean createMenu(WhistleActivity activity, Menu menu) {
		menu.add(R.string.clear_recents);
		return true;
	}

	static boolean selectItem(WhistleActivity activity, MenuItem item) {
		activity.getTabHost().setCurrentTabByTag(activity.recentsTabTag);
		// The tab is selected first so its activity exists before it is fetched from the local
		// activity manager.
		RecentsActivity recents = (RecentsActivity)activity.getLocalActivityManager().getActivity(activity.recentsTabTag);
		new AlertDialog.Builder(activity).setMessage(R.string.clear_confirm)
			.setPositiveButton(R.string.ok, new RecentsClearListener(recents)).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}
}
