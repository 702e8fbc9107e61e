package com.velledex.android.whistle;

import android.widget.TabHost;

/**
 * Refreshes the recents list when its tab is shown after the call log changed.
 */
final class TabChangeListener implements TabHost.OnTabChangeListener {
	final WhistleActivity activity;
	TabChangeListener(WhistleActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals(activity.recentsTabTag) && activity.recentsPending)
			activity.refreshRecents();
	}
}
