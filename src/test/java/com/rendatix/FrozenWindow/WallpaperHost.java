/*
 * Test harness shared by the wallpaper tests: each instance owns a fresh FrozenWindowShow service
 * and engine sized to the display in portrait. Tests drive it with touch, advance the main looper
 * with frames and read a frame with draw; prefs returns the SharedPreferences the engine reads, so
 * a commit there reaches the engine.
 */
package com.rendatix.FrozenWindow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the wallpaper picker's part: creates FrozenWindowShow and its engine, then calls
 * onCreate, onSurfaceChanged with the display's portrait size and onVisibilityChanged(true).
 */
class WallpaperHost {
	final FrozenWindowShow service = Robolectric.setupService(FrozenWindowShow.class);
	/**
	 * The cast holds only while onCreateEngine returns a StarFieldsEngine.
	 */
	final FrozenWindowShow.StarFieldsEngine engine = (FrozenWindowShow.StarFieldsEngine) service.onCreateEngine();
	final int width;
	final int height;

	WallpaperHost() {
		// A static that an engine of an earlier test may have left scrolled.
		FrozenWindowShow.gOffset = 0;
		engine.onCreate(engine.getSurfaceHolder());
		DisplayMetrics dm = service.getResources().getDisplayMetrics();
		width = Math.min(dm.widthPixels, dm.heightPixels);
		// e.g. an 800 by 480 display in either orientation gives width 480, height 800.
		height = Math.max(dm.widthPixels, dm.heightPixels);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(FrozenWindowShow.SHARED_PREFS_NAME, 0);
	}

	void touch(int action, float x, float y) {
		// Both times and the meta state are 0; only action and position matter.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Runs n frames: each moves the clock past the engine's next posted draw_frame (and past the
	 * 100 ms that lockCanvas, with no surface here, waits between tries) and runs what is due.
	 */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// On Robolectric's paused clock this moves time forward 100 ms without waiting.
			SystemClock.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What one frame shows: the engine's drawScreen on a screen-sized bitmap. */
	Bitmap draw() {
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine.drawScreen(new Canvas(screen), PixelFormat.RGBA_8888);
		return screen;
	}

	/** Row y of after is row y of before moved left by dx pixels. */
	static void assertRowMoved(Bitmap before, Bitmap after, int y, int dx) {
		// e.g. dx 32 on width 480 compares x 32 to 479 of before with x 0 to 447 of after; dx −8
		// compares x 0 to 471 with 8 to 479.
		for (int x = Math.max(0, dx); x < before.getWidth() + Math.min(0, dx); x++) {
			assertEquals("x=" + x, before.getPixel(x, y), after.getPixel(x - dx, y));
		}
	}
}
