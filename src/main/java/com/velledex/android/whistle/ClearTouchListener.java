/*
 * Backspace for the dialer: each press removes one trailing character from the number field.
 */
package com.velledex.android.whistle;

import android.view.MotionEvent;
import android.view.View;

/**
 * Deletes the last character of the number.
 */
final class ClearTouchListener implements View.OnTouchListener {
	final WhistleActivity activity;
	ClearTouchListener(WhistleActivity activity) {
		this.activity = activity;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		String number = activity.getNumberText();
		// Only the press acts, so a long hold deletes once; an empty number is left alone.
		if (event.getAction() == MotionEvent.ACTION_DOWN && number.length() > 0)
			activity.setNumberText(number.substring(0, number.length() - 1));
		// Returning false lets the view go on handling the touch as usual.
		return false;
	}
}
