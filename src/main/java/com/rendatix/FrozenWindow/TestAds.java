/*
 * Shows the ads layout and nothing else; it keeps no state and returns no result to the screen
 * that opened it.
 */
package com.rendatix.FrozenWindow;

import android.app.Activity;
import android.os.Bundle;

/**
 * The ad screen that FrozenSettings opens first. A stand-in: no ad network is rebuilt, layout ads
 * shows a text where the banner would stand. Back returns to the settings.
 */
public class TestAds extends Activity {
	//on create
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.ads);
	}
}
