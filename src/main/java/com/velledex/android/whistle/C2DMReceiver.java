/*
 * Handles two kinds of broadcast. A registration reply's id is stored with its time and then
 * posted to the proxy together with the account. A pushed call becomes a notification whose tap
 * opens WhistleActivity with the answer action. The notifications preference decides: 0 shows
 * nothing, 2 adds the default sound, and any other nonzero value shows it silently. register posts
 * only when both the account and the id are known.
 */
package com.velledex.android.whistle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Replies and pushed messages from Google's C2DM service.
 */
public class C2DMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AccountPreferences prefs = new AccountPreferences(context);
		String caller = intent.getStringExtra("caller");
		int notifications = prefs.getNotifications();
		// A registration reply without registration_id changes nothing.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String id = intent.getStringExtra("registration_id");
			if (id != null) {
				prefs.setC2dmRegId(id);
				prefs.markC2dmRegTime();
				register(context);
			}
		}
		else if (caller != null && notifications != 0) {
			Intent answer = new Intent(context, WhistleActivity.class).setAction(IntentHandler.ACTION_ANSWER)
				.putExtra("caller", caller).putExtra("time", System.currentTimeMillis());
			Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.incoming_call)).setContentText(caller).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, answer, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDefaults((notifications == 2) ? Notification.DEFAULT_SOUND : 0).build();
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
		}
	}

	// when both are known
	static void register(Context context) {
		AccountPreferences prefs = new AccountPreferences(context);
		String account = prefs.getAccount(), id = prefs.getC2dmRegId();
		if (account != null && id != null) {
			String form = new Uri.Builder().appendQueryParameter("account", account).appendQueryParameter("registration_id", id).build().getEncodedQuery();
			// The POST runs on its own thread so that onReceive, which runs on the main thread,
			// does not wait on the network.
			new Thread(new C2dmPoster("http://" + prefs.getProxyHost() + "/c2dm", form)).start();
		}
	}
}
