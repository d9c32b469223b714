/*
 * Tests of how the engine uses the accelerometer and proximity sensor, through Robolectric's
 * shadow SensorManager. Sensors are added before the host is created, since the engine registers
 * its listeners when it becomes visible, and send delivers an event to every registered listener
 * at once, so its effect can be checked right after.
 */
package com.rendatix.FrozenWindow;

import static com.rendatix.FrozenWindow.WallpaperHost.assertRowMoved;
import static com.rendatix.FrozenWindow.WallpaperHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorsTest {
	private final ShadowSensorManager sensors = shadowOf((SensorManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

	private Sensor addSensor(int type) {
		// Until a sensor of a type is added, getDefaultSensor returns null for it and nothing
		// registers.
		Sensor sensor = ShadowSensor.newInstance(type);
		sensors.addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values).setTimestamp(1).build());
	}

	@Test
	public void tiltingShiftsThePictureWithMove3DOn() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		prefs().edit().putBoolean("IMOVE3D", true).commit();
		WallpaperHost host = new WallpaperHost();
		Bitmap still = host.draw();
		send(accelerometer, 4, 0, 9.8f);
		// A reading of x = 4 with gravity on z shifts row 235 8 pixels right, since dx is −8.
		assertRowMoved(still, host.draw(), 235, -8);
		prefs().edit().putBoolean("IMOVE3D", false).commit();
		send(accelerometer, 4, 0, 9.8f);
		// With IMOVE3D off the same reading leaves the picture in place.
		assertRowMoved(still, host.draw(), 235, 0);
	}

	@Test
	public void coveringTheProximitySensorJumpsToTheMeltWithHotOn() {
		Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
		WallpaperHost host = new WallpaperHost();
		send(proximity, 0);
		// Distance 0 means covered; without HOT it changes nothing.
		assertEquals("HOT off", 0, host.service.tick);
		prefs().edit().putBoolean("HOT", true).commit();
		send(proximity, 5);
		assertEquals("far", 0, host.service.tick);
		send(proximity, 0);
		// Covered with HOT on jumps the cycle to tick 300; a second cover moves it to 350.
		assertEquals(300, host.service.tick);
		send(proximity, 0);
		assertEquals(350, host.service.tick);
	}

	@Test
	public void hidingStopsTheSensorsAndShowingStartsThem() {
		addSensor(Sensor.TYPE_ACCELEROMETER);
		addSensor(Sensor.TYPE_PROXIMITY);
		WallpaperHost host = new WallpaperHost();
		// One listener for each sensor added.
		assertEquals(2, sensors.getListeners().size());
		host.engine.onVisibilityChanged(false);
		assertTrue(sensors.getListeners().isEmpty());
		host.engine.onVisibilityChanged(true);
		assertEquals(2, sensors.getListeners().size());
	}

	@Test
	public void withoutSensorsNothingRegistersAndTheWallpaperRuns() {
		WallpaperHost host = new WallpaperHost();
		assertTrue(sensors.getListeners().isEmpty());
		host.touch(MotionEvent.ACTION_DOWN, 100, 100);
		host.frames(10);
		// Touch plus 10 frames gives tick 11, so the cycle runs without any sensor.
		assertEquals(11, host.service.tick);
	}
}
