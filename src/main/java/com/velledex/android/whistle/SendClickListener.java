/*
 * Dials whatever is typed in the number field, with no contact name, when the send button is
 * clicked.
 */
package com.velledex.android.whistle;

import android.view.View;

/**
 * Dials the typed number.
 */
final class SendClickListener implements View.OnClickListener {
	final WhistleActivity activity;
	SendClickListener(WhistleActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.dialNumber(null, activity.getNumberText());
	}
}
