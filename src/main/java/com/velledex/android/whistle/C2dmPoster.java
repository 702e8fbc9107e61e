package com.velledex.android.whistle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form to the voice server, off the UI thread.
 */
final class C2dmPoster implements Runnable {
	final String url;
	final String form;
	C2dmPoster(String url, String form) {
		this.url = url;
		this.form = form;
	}
	@Override
	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
			connection.getResponseCode();
			connection.disconnect();
		}
		catch (IOException ex) {} // sent again on the next resume
	}
}
