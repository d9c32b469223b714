/*
 * Robolectric tests of the wallpaper engine through WallpaperHost: each sets preferences, touches,
 * runs frames and checks pixels of the frost bitmap myBitmapIce2 or of a drawn screen. The freeze
 * cycle is followed through service.tick, which a touch starts and which drops back to 0 when the
 * cycle is over.
 */
package com.rendatix.FrozenWindow;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static com.rendatix.FrozenWindow.WallpaperHost.assertRowMoved;
import static com.rendatix.FrozenWindow.WallpaperHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrozenWindowShowTest {

	/** The colour of pic seen through the frost (raw/wall2) drawn at alpha 207. */
	private static void assertUnderFrost(int pic, int shown) {
		int[] frost = {225, 238, 250};
		int[] p = {Color.red(pic), Color.green(pic), Color.blue(pic)};
		int[] s = {Color.red(shown), Color.green(shown), Color.blue(shown)};
		for (int i = 0; i < 3; i++) {
			// 207 + 48 = 255, so this is an alpha blend; e.g. for the picture (32, 80, 192) red
			// must be 225 × 207 / 255 + 32 × 48 / 255 ≈ 182.6 + 6.0 = 188.7, within 4.
			assertEquals(frost[i] * 207 / 255f + p[i] * 48 / 255f, s[i], 4);
		}
	}

	@Test
	public void aFrameShowsTheChosenPictureUnderTheFrost() {
		prefs().edit().putString("FREEPIC", "1").commit();
		int wall1 = new WallpaperHost().draw().getPixel(5, 5);
		assertUnderFrost(Color.rgb(32, 80, 192), wall1);
		prefs().edit().putString("FREEPIC", "3").commit();
		int wall4 = new WallpaperHost().draw().getPixel(5, 5);
		assertUnderFrost(Color.rgb(190, 40, 40), wall4);
	}

	@Test
	public void aTouchMeltsUnderTheFingerAndAFastStrokeAlongItsLine() {
		WallpaperHost host = new WallpaperHost();
		Bitmap frost = host.service.myBitmapIce2;
		host.touch(ACTION_DOWN, 50, 100);
		assertTrue(Color.alpha(frost.getPixel(50, 100)) < 128);
		assertEquals(255, Color.alpha(frost.getPixel(150, 250)));
		host.touch(ACTION_MOVE, 250, 400);
		// (150, 250) is the midpoint of the stroke from (50, 100) to (250, 400), so the melt
		// follows the line, while (250, 100), off it, stays frozen.
		assertTrue(Color.alpha(frost.getPixel(150, 250)) < 128);
		assertEquals(255, Color.alpha(frost.getPixel(250, 100)));
	}

	@Test
	public void aTouchStartsTheFreezeCycle() {
		WallpaperHost host = new WallpaperHost();
		Bitmap frost = host.service.myBitmapIce2;
		host.touch(ACTION_DOWN, 300, 30);
		host.frames(299);
		// A touch and n frames leave tick at n + 1, here 300.
		assertEquals(300, host.service.tick);
		assertEquals(255, Color.alpha(frost.getPixel(160, 235)));
		host.frames(99);
		assertTrue("the melt deepens", Color.alpha(frost.getPixel(160, 235)) < 128);
		host.touch(ACTION_DOWN, 30, 430);
		// While the melt deepens a new touch melts nothing.
		assertEquals("no melt while deepening", 255, Color.alpha(frost.getPixel(30, 430)));
		int frames = 398;
		while (host.service.tick != 0) {
			host.frames(1);
			frames++;
		}
		// Counting from the 398 frames run so far, the whole cycle at default speed is 901 frames.
		assertEquals(901, frames);
		assertTrue("the frost is back", Color.alpha(frost.getPixel(160, 235)) > 230);
		assertEquals(255, Color.alpha(frost.getPixel(300, 30)));
	}

	@Test
	public void veryFastSpeedEndsTheCycleInAThirdOfTheFrames() {
		prefs().edit().putString("SPEEDFREEZ", "4").commit();
		WallpaperHost host = new WallpaperHost();
		host.touch(ACTION_DOWN, 300, 30);
		int frames = 0;
		while (host.service.tick != 0) {
			host.frames(1);
			frames++;
		}
		// 270 frames against the default 901, a little under a third.
		assertEquals(270, frames);
	}

	@Test
	public void scrollingMovesPictureAndFrostAndPausesTheCycle() {
		WallpaperHost host = new WallpaperHost();
		host.touch(ACTION_DOWN, 100, 235);
		Bitmap still = host.draw();
		host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		host.frames(1);
		// The frame run while scrolling leaves tick at 1; the next frame advances it.
		assertEquals(1, host.service.tick);
		Bitmap scrolled = host.draw();
		assertNotEquals(still.getPixel(100, 235), scrolled.getPixel(100, 235));
		// e.g. a 480 by 800 display gives (800 − 480) / 2 / 5 = 32, the number of pixels the row
		// must move left.
		assertRowMoved(still, scrolled, 235, (host.height - host.width) / 2 / 5);
		host.frames(1);
		assertEquals(2, host.service.tick);
		prefs().edit().putBoolean("IMOVE", false).commit();
		// With IMOVE off the same offset no longer shifts the picture.
		assertRowMoved(still, host.draw(), 235, 0);
	}

	@Test
	public void backMenuDrawsABlackBandAtTheBottomTenth() {
		prefs().edit().putBoolean("IBACKMENU", true).commit();
		WallpaperHost host = new WallpaperHost();
		Bitmap screen = host.draw();
		int top = host.height - host.height / 10;
		// e.g. height 800 puts the band's first row at 720; row 719 above it is still light frost.
		assertTrue(Color.red(screen.getPixel(5, top)) < 60);
		assertTrue(Color.red(screen.getPixel(5, top - 1)) > 150);
	}

	@Test
	public void fpsSetsTheDelayBetweenFrames() {
		WallpaperHost host = new WallpaperHost();
		host.touch(ACTION_DOWN, 100, 100);
		int[] delays = {65, 45, 33, 18};
		for (int fps = 1; fps <= 4; fps++) {
			prefs().edit().putString("FPS", String.valueOf(fps)).commit();
			host.frames(1);
			long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
			assertEquals(delays[fps - 1], next - SystemClock.uptimeMillis());
		}
	}
}
