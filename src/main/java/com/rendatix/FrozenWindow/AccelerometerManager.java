/*
 * Forwards accelerometer readings to one AccelerometerListener at a time through a single
 * SensorEventListener kept in a static field. startListening calls stopListening first, so a
 * second start replaces the first registration, and stopListening clears the field, so repeated
 * calls do nothing. Every method fetches the SensorManager anew from
 * FrozenWindowShow.getContext(), so that context must be set before any of them runs.
 */
package com.rendatix.FrozenWindow;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the accelerometer's readings to an AccelerometerListener, through the SensorManager of
 * FrozenWindowShow's context.
 */
public class AccelerometerManager {

	private static SensorEventListener sensorEventListener;

	private static SensorManager getSensorManager() {
		return (SensorManager) FrozenWindowShow.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Tells whether the device has an accelerometer.
	 */
	public static boolean isSupported() {
		return getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	/**
	 * Registers for the accelerometer; each reading goes to listener. A listener registered
	 * before is replaced.
	 */
	public static void startListening(final AccelerometerListener listener) {
		stopListening();
		sensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// The values are the x, y and z acceleration, in that order, as the platform
				// reports them.
				listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		SensorManager sensorManager = getSensorManager();
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Unregisters the listener, if one is registered.
	 */
	public static void stopListening() {
		if (sensorEventListener != null) {
			getSensorManager().unregisterListener(sensorEventListener);
			sensorEventListener = null;
		}
	}
}
