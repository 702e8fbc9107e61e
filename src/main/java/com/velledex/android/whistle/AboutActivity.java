/*
 * Shows the app's name with its installed version, and on request a dialog with the account, the
 * proxy host and whether a push registration id is stored. The details are read from
 * AccountPreferences on each click, so they follow changes made in the account tab.
 */
package com.velledex.android.whistle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The about tab: the app's name and version, and a dialog with the account's details.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			// versionName comes from this app's own manifest. If the lookup throws, the version
			// view is left untouched.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.version)).setText(getString(R.string.app_name) + " " + version);
		}
		catch (PackageManager.NameNotFoundException ex) {} // not for the app's own package
	}

	public void detailsClicked(View view) {
		AccountPreferences account = new AccountPreferences(this);
		// Only whether a registration id exists is shown, never its value.
		String registered = getString((account.getC2dmRegId() != null) ? R.string.yes : R.string.no);
		new AlertDialog.Builder(this).setMessage(getString(R.string.details_text, account.getAccount(), account.getProxyHost(), registered))
			.setPositiveButton(R.string.ok, new AboutDismissListener(this)).show();
	}
}
