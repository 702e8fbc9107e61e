package com.velledex.android.whistleengine;

/**
 * Engine events, delivered on the main thread.
 */
public interface EngineListener {
	void onEngineReady();
	void onEngineStateChanged(boolean notifyUser);
	void setTabsVisible(boolean visible);
}
