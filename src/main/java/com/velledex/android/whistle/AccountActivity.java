/*
 * Builds the account settings screen from an XML resource and shows the proxy host, marked when it
 * is the test proxy. Each edited value is written through AccountPreferences, and then the parent
 * WhistleActivity is told the account changed. A static row index lets other code ask for a row to
 * be scrolled to the next time this screen resumes.
 */
package com.velledex.android.whistle;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The account tab (rows as in R.xml.account). The password is stored only encrypted.
 */
public class AccountActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * -1 means nothing to preselect. It is static so a request made before this activity exists
	 * still applies when it resumes.
	 */
	private static int selectedItem = -1; // to preselect when shown next

	static void selectItem(int item) {
		selectedItem = item;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.account);
		AccountPreferences account = new AccountPreferences(this);
		findPreference("server").setSummary(account.getProxyHost() + (account.isTestProxy() ? " " + getString(R.string.test) : ""));
		ListPreference notifications = (ListPreference)findPreference("notifications");
		notifications.setValueIndex(account.getNotifications());
		notifications.setOnPreferenceChangeListener(this);
		findPreference("account").setOnPreferenceChangeListener(this);
		findPreference("password").setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (selectedItem >= 0) {
			getListView().setSelection(selectedItem);
			// Reset so each request scrolls once, not on every later resume.
			selectedItem = -1;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		AccountPreferences account = new AccountPreferences(this);
		String key = preference.getKey(), value = (String)newValue;
		// Any key other than password and notifications is stored as the account name.
		if (key.equals("password"))
			account.setPassword(value);
		else if (key.equals("notifications"))
			account.setNotifications(Integer.parseInt(value));
		else
			account.setAccount(value);
		((WhistleActivity)getParent()).onAccountChanged();
		// Returning true also lets the preference keep the new value itself.
		return true;
	}
}
