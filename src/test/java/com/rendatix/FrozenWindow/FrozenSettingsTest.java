/*
 * Robolectric tests of FrozenSettings: each opens the screen, changes preferences or sends back a
 * picker result, and checks FrozenWindowShow's statics, FrozenWindow.first or the activities the
 * screen starts. Tests that check the background or timing create a WallpaperHost first, so an
 * engine is running when a preference changes.
 */
package com.rendatix.FrozenWindow;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrozenSettingsTest {

	@Before
	public void noAdsPending() {
		// A static that engines of earlier tests set.
		FrozenWindow.first = false;
	}

	private static FrozenSettings open() {
		// setup runs create, start and resume, so the preference screen and its listeners exist
		// when this returns.
		return Robolectric.buildActivity(FrozenSettings.class).setup().get();
	}

	private static void click(Preference preference) {
		// Calls the preference's click listener directly, skipping any view; a preference without
		// a listener would throw here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** Clicks choosePicture and returns the picker's intent that it started. */
	private static Intent pick(FrozenSettings settings) {
		click(settings.findPreference("choosePicture"));
		// Returns the earliest activity started for a result; if the click started none, reading
		// intent throws.
		return shadowOf(settings).getNextStartedActivityForResult().intent;
	}

	/** The background is rgb, scaled so that its shorter side is the display's longer side. */
	private static void assertBackground(int rgb, WallpaperHost host) {
		Bitmap pic = FrozenWindowShow.myBitmap;
		// The shorter side is taken because the picture may be portrait or landscape; tolerance 1
		// allows rounding, e.g. 799 to 801 for a display 800 high.
		assertEquals(host.height, Math.min(pic.getWidth(), pic.getHeight()), 1);
		int shown = pic.getPixel(5, 5);
		// Each channel of pixel (5, 5) may differ by 4 to allow for rounding in scaling.
		assertEquals(Color.red(rgb), Color.red(shown), 4);
		assertEquals(Color.green(rgb), Color.green(shown), 4);
		assertEquals(Color.blue(rgb), Color.blue(shown), 4);
	}

	@Test
	public void theScreenOpensWithItsPreferencesAndNamesTheSpeed() {
		FrozenSettings settings = open();
		for (String key : new String[] {"fullFW", "SPEEDFREEZ", "FPS", "FREEPIC", "choosePref",
				"choosePicture", "IMOVE", "IMOVE3D", "HOT", "IBACKMENU"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		ListPreference speed = (ListPreference) settings.findPreference("SPEEDFREEZ");
		String[] names = {"Slow", "Normal", "Fast", "Very fast"};
		for (int i = 0; i < 4; i++) {
			// For example value 3 must give the summary Fast.
			speed.setValue(String.valueOf(i + 1));
			assertEquals(names[i], speed.getSummary());
		}
	}

	@Test
	public void choosingAPictureLoadsItAtOnce() {
		WallpaperHost host = new WallpaperHost();
		((ListPreference) open().findPreference("FREEPIC")).setValue("3");
		// The preference change alone must replace myBitmap, with no new engine or screen created.
		assertBackground(Color.rgb(190, 40, 40), host);
	}

	@Test
	public void fullVersionOpensItsMarketPage() {
		FrozenSettings settings = open();
		click(settings.findPreference("fullFW"));
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=com.rendatix.FrozenWindowFull", market.getDataString());
	}

	@Test
	public void theAdScreenComesFirstOnlyWhileTheFlagIsSet() {
		new WallpaperHost();
		ActivityController<FrozenSettings> first = Robolectric.buildActivity(FrozenSettings.class).setup();
		// The host's engine has set the flag, so this opening must start TestAds.
		Intent ads = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(TestAds.class.getName(), ads.getComponent().getClassName());
		Robolectric.buildActivity(TestAds.class, ads).setup();
		// Destroying the first settings screen must clear the flag, so the next opening starts
		// nothing.
		first.pause().stop().destroy();
		assertFalse(FrozenWindow.first);
		assertNull(shadowOf(open()).getNextStartedActivity());
	}

	@Test
	public void changesOnTheScreenReachTheRunningEngine() {
		WallpaperHost host = new WallpaperHost();
		FrozenSettings settings = open();
		((ListPreference) settings.findPreference("FPS")).setValue("4");
		((ListPreference) settings.findPreference("SPEEDFREEZ")).setValue("4");
		host.touch(MotionEvent.ACTION_DOWN, 100, 100);
		host.frames(1);
		// The touch starts the cycle so a next frame is posted; with FPS 4 it is posted 18 ms
		// ahead.
		long next = ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis();
		assertEquals(18, next - SystemClock.uptimeMillis());
		assertEquals("4", FrozenWindowShow.sMF);
	}

	@Test
	public void ownPictureOpensThePickerOnlyWhenChosen() {
		FrozenSettings settings = open();
		Preference choose = settings.findPreference("choosePicture");
		CheckBoxPreference own = (CheckBoxPreference) settings.findPreference("choosePref");
		assertFalse(choose.isEnabled());
		own.setChecked(true);
		assertTrue(choose.isEnabled());
		click(choose);
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(583, picker.requestCode);
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		own.setChecked(false);
		assertFalse(choose.isEnabled());
	}

	@Test
	public void thePickedPictureBecomesTheBackgroundAndIsKept() {
		WallpaperHost host = new WallpaperHost();
		FrozenSettings settings = open();
		Bitmap photo = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 150, 0));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Robolectric's content resolver serves these PNG bytes for the URI, so a real 60 by 90
		// picture is decoded.
		shadowOf(settings.getContentResolver()).registerInputStreamSupplier(picked,
				() -> new ByteArrayInputStream(png.toByteArray()));
		CheckBoxPreference own = (CheckBoxPreference) settings.findPreference("choosePref");
		own.setChecked(true);
		// Delivers RESULT_OK with the picked URI as the answer to the picker request just started.
		shadowOf(settings).receiveResult(pick(settings), RESULT_OK, new Intent().setData(picked));
		// The 60-pixel side is scaled to the display's longer side, e.g. to 800 on an 800-high
		// display, and the colour survives.
		assertBackground(Color.rgb(200, 150, 0), host);
		own.setChecked(false);
		// Clearing choosePref brings back the built-in picture, colour (32, 80, 192); checking it
		// again restores the picked picture without a new pick.
		assertBackground(Color.rgb(32, 80, 192), host);
		own.setChecked(true);
		assertBackground(Color.rgb(200, 150, 0), host);
		FrozenWindowShow.myBitmap = null;
		// With myBitmap cleared, a new engine must load the picked picture again, so the pick
		// outlives the engine.
		new WallpaperHost();
		assertBackground(Color.rgb(200, 150, 0), host);
	}

	@Test
	public void anUnreadablePictureShowsFileNotFoundAndKeepsTheBackground() {
		new WallpaperHost();
		FrozenSettings settings = open();
		Bitmap before = FrozenWindowShow.myBitmap;
		shadowOf(settings).receiveResult(pick(settings), RESULT_OK,
				new Intent().setData(Uri.parse("file:///no/such/picture.png")));
		assertEquals("Picture not found", ShadowToast.getTextOfLatestToast());
		// The very same bitmap object must remain, not a reload of the old picture.
		assertSame(before, FrozenWindowShow.myBitmap);
	}
}
