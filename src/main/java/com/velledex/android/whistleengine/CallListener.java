/*
 * Callbacks for the life of one call, each carrying the call id WhistleEngine gave it. The engine
 * posts onCallStopped right before onCallEnded whenever a call ends.
 */
package com.velledex.android.whistleengine;

/**
 * Call events from WhistleEngine, delivered on the main thread.
 */
public interface CallListener {
	void onIncomingCall(int callId, String callerId, String callName);
	void onCallConnected(int callId);
	void onHdStatusChanged(int callId, String codec, int clockRate);
	void onSecureChanged(int callId, boolean isSecure);
	void onConnectivityChanged(int callId, ConnectivityColor color);
	void onCallStopped(int callId);
	void onCallEnded(int callId);
	void onCallFailed(int callId, int errorCode, String errorMessage);
}
