package com.velledex.android.whistle;

import android.content.DialogInterface;

/**
 * Answer on the incoming call dialog: answers, and shows the caller on the dialer.
 */
final class AnswerClickListener implements DialogInterface.OnClickListener {
	final WhistleActivity activity;
	final String callerName;
	AnswerClickListener(WhistleActivity activity, String callerName) {
		this.activity = activity;
		this.callerName = callerName;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.callState = 2; // answered incoming
		activity.dismissIncomingDialog();
		activity.engine.answer();
		activity.setNumberText(callerName);
		activity.selectDialerTab();
	}
}
