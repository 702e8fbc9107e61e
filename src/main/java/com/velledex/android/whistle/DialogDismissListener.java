/*
 * View click handler that closes its dialog and clears the shared EngineStateHelper.dialogShowing
 * flag.
 */
package com.velledex.android.whistle;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
	final Dialog dialog;
	DialogDismissListener(Dialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onClick(View v) {
		dialog.dismiss();
		EngineStateHelper.dialogShowing = false;
	}
}
