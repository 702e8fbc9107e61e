/*
 * Dialog button handler that closes the dialog it was clicked in, whichever button was pressed.
 */
package com.velledex.android.whistle;

import android.content.DialogInterface;

class AboutDismissListener implements DialogInterface.OnClickListener {
	final AboutActivity activity;
	AboutDismissListener(AboutActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
