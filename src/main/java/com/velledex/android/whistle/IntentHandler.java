package com.velledex.android.whistle;

import android.content.Intent;
import android.net.Uri;

/**
 * Dial intents from other apps, and the answer intent of a push notification.
 */
final class IntentHandler {
	static final String ACTION_ANSWER = "com.velledex.android.whistle.ANSWER";

	// ACTION_CALL or ACTION_VIEW with tel: or sip: data
	static boolean isDialIntent(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		return (Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) && data != null
			&& ("tel".equals(data.getScheme()) || "sip".equals(data.getScheme()));
	}

	// dials the number, or a sip URI's user part, once: the intent is then no dial intent
	static void handle(WhistleActivity activity, Intent intent) {
		String number = intent.getData().getSchemeSpecificPart().replaceFirst("@.*", "");
		intent.setAction(null);
		activity.dialNumber(null, number);
	}

	// until the log holds a call from the pushed caller since the push
	static boolean shouldAutoAnswer(String userName, Intent intent, CallLog callLog) {
		return ACTION_ANSWER.equals(intent.getAction()) && userName.equals(intent.getStringExtra("caller"))
			&& !callLog.hasCallFrom(userName, intent.getLongExtra("time", 0));
	}
}
