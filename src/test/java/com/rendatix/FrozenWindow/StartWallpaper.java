/*
 * Runs the wallpaper once to get a picture rather than to check anything: a stroke down to the
 * right, then 350 frames into the freeze cycle, then one drawn screen saved as a PNG. The path is
 * relative, so the working directory needs a target folder.
 */
package com.rendatix.FrozenWindow;

import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the wallpaper in its host as the wallpaper picker does, strokes it with a finger, runs
 * some frames and writes what it shows to target/frozenwindow.png. The README's start command
 * runs it; the test run does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWallpaper {
	@Test
	public void start() throws IOException {
		WallpaperHost host = new WallpaperHost();
		host.touch(MotionEvent.ACTION_DOWN, 60, 120);
		host.touch(MotionEvent.ACTION_MOVE, 160, 260);
		host.touch(MotionEvent.ACTION_MOVE, 260, 380);
		host.touch(MotionEvent.ACTION_UP, 260, 380);
		host.frames(350);
		try (FileOutputStream png = new FileOutputStream("target/frozenwindow.png")) {
			host.draw().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		}
		// tick shows where in the freeze cycle the saved frame was taken.
		System.out.println("Wrote target/frozenwindow.png at frame " + host.service.tick);
	}
}
