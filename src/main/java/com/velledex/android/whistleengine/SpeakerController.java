package com.velledex.android.whistleengine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor during a call and hides the tabs while the phone is at the ear.
 */
public class SpeakerController implements SensorEventListener {
	private final SensorManager sensors;
	private final EngineListener listener;

	public SpeakerController(Context context, EngineListener listener) {
		sensors = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		this.listener = listener;
	}

	// listens only in a call
	public void setInCall(boolean inCall) {
		Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (inCall && proximity != null) {
			sensors.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
		else {
			sensors.unregisterListener(this);
			listener.setTabsVisible(true);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// near: below the maximum range
		listener.setTabsVisible(event.values[0] >= event.sensor.getMaximumRange());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
