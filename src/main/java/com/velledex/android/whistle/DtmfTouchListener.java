package com.velledex.android.whistle;

import android.view.MotionEvent;
import android.view.View;

/**
 * A keypad key: plays its tone while held; types the key, or sends it to the far end in a call.
 */
final class DtmfTouchListener implements View.OnTouchListener {
	final WhistleActivity activity;
	final char key;
	DtmfTouchListener(WhistleActivity activity, char key) {
		this.activity = activity;
		this.key = key;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			activity.ringer.playDtmf(key);
			String number = activity.getNumberText();
			if (activity.inCall)
				activity.engine.sendDtmf(key);
			else if (number.length() < WhistleActivity.maxNumberLength)
				activity.setNumberText(number + key);
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			activity.ringer.stopDtmf();
		}
		return false;
	}
}
