/*
 * View click handler that closes its dialog, clears EngineStateHelper.dialogShowing, preselects
 * item 4 in AccountActivity, then switches the tab host to the account tab.
 */
package com.velledex.android.whistle;

import android.app.Dialog;
import android.view.View;

final class DismissAndShowAccountListener implements View.OnClickListener {
	final Dialog dialog;
	final WhistleActivity activity;
	DismissAndShowAccountListener(Dialog dialog, WhistleActivity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		dialog.dismiss();
		EngineStateHelper.dialogShowing = false;
		AccountActivity.selectItem(4);
		activity.selectAccountTab();
	}
}
