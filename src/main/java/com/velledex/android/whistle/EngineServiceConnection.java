package com.velledex.android.whistle;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velledex.android.whistleengine.EngineBinder;

/**
 * Hands the bound engine to the activity, which hears its events, and signs it in.
 */
final class EngineServiceConnection implements ServiceConnection {
	final WhistleActivity activity;
	EngineServiceConnection(WhistleActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.engine = ((EngineBinder)service).engine();
		activity.engine.setListeners(activity, activity);
		activity.applyAccountInfo();
		// shows the state now, and tells the user when there is no account
		activity.onEngineStateChanged(true);
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.engine = null;
	}
}
