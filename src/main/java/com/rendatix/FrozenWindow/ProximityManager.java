/*
 * Forwards proximity readings to one ProximityListener at a time through a single
 * SensorEventListener kept in a static field. A start first stops any earlier registration, a stop
 * clears the field, and every method fetches the SensorManager anew from
 * FrozenWindowShow.getContext(), which must be set first.
 */
package com.rendatix.FrozenWindow;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

/**
 * Hands the proximity sensor's readings to a ProximityListener, through the SensorManager of
 * FrozenWindowShow's context.
 */
public class ProximityManager {

	private static SensorEventListener sensorEventListener;

	private static SensorManager getSensorManager() {
		return (SensorManager) FrozenWindowShow.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Tells whether the device has a proximity sensor.
	 */
	public static boolean isSupported() {
		return getSensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	/**
	 * Registers for the proximity sensor; each reading goes to listener, the distance first. A
	 * listener registered before is replaced.
	 */
	public static void startListening(final ProximityListener listener) {
		stopListening();
		sensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// A reading may carry the distance alone: the values it lacks are 0.
				float[] values = Arrays.copyOf(event.values, 3);
				listener.onProximityChanged(values[0], values[1], values[2]);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		SensorManager sensorManager = getSensorManager();
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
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
