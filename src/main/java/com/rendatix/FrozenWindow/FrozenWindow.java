package com.rendatix.FrozenWindow;

/**
 * State shared by the wallpaper engine and its settings screen.
 */
public class FrozenWindow {
	// Set by the engine whenever it reads the settings; while set, FrozenSettings opens TestAds
	// first, and closing FrozenSettings clears it.
	public static boolean first;
}
