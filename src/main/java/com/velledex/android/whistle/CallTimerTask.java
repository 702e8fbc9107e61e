package com.velledex.android.whistle;

import android.os.Looper;

import java.util.TimerTask;

/**
 * Each tick of the call timer updates the shown duration on the UI thread.
 */
final class CallTimerTask extends TimerTask {
	final WhistleActivity activity;
	CallTimerTask(WhistleActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper())
			activity.updateCallTimer();
		else
			activity.runOnUiThread(this);
	}
}
