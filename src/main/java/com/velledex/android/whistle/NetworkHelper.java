package com.velledex.android.whistle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, and the key material for the stored password.
 */
final class NetworkHelper {
	static boolean isConnected(Context context) {
		NetworkInfo network = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	// AccountPreferences takes its first 16 bytes as the AES key
	static String getSecret() {
		return "whistle.account.secret";
	}
}
