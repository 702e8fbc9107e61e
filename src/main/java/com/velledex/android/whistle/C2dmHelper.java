package com.velledex.android.whistle;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

/**
 * Asks Google's C2DM service for a push registration.
 */
final class C2dmHelper {
	static final String SENDER = "push@voice.example";
	static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
	final Activity activity;
	C2dmHelper(Activity activity) {
		this.activity = activity;
	}

	// when no registration id is stored, or it is older than a week
	boolean needsRegistration() {
		AccountPreferences prefs = new AccountPreferences(activity);
		return prefs.getC2dmRegId() == null || System.currentTimeMillis() - prefs.getC2dmRegTime() > WEEK;
	}

	void register() {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
		intent.putExtra("sender", SENDER);
		activity.startService(intent);
	}
}
