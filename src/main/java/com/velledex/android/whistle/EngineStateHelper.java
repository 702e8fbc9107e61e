package com.velledex.android.whistle;

import android.app.AlertDialog;

import com.velledex.android.whistleengine.WhistleEngine;

/**
 * Shows the engine's state on the dialer, and in a dialog when the user has to act on it.
 */
final class EngineStateHelper {
	static boolean dialogShowing = false; // one dialog at a time

	static void apply(WhistleActivity activity, WhistleEngine engine, boolean notifyUser) {
		if (engine == null) return; // unbound meanwhile
		int state = engine.getState();
		String text = activity.getResources().getStringArray(R.array.engine_states)[state];
		if (!activity.inCall)
			activity.setStatusText(text);
		if (notifyUser && !dialogShowing && (state == WhistleEngine.NO_ACCOUNT || state == WhistleEngine.REFUSED)) {
			dialogShowing = true;
			AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(text).setCancelable(false)
				.setPositiveButton(R.string.ok, null).setNegativeButton(R.string.account, null).show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogDismissListener(dialog));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DismissAndShowAccountListener(dialog, activity));
		}
	}
}
