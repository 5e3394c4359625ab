/*
 * Checks the launcher activity LWActivity under Robolectric. It expects a full-screen window with
 * no title and a banner view first in its layout, a set button that opens the live wallpaper
 * chooser and finishes, and visit and back actions that show the interstitial. Each test gets a
 * fresh activity from open(), which creates, starts and resumes it before the test body runs.
 */
package com.meldevex.cylinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mkmob.ads.sdk.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LWActivityTest {
	private LWActivity activity;

	@Before
	public void open() {
		activity = Robolectric.setupActivity(LWActivity.class);
	}

	@Test
	public void opensFullScreenWithoutTitleWithTheBanner() {
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		LinearLayout linearLayout = activity.findViewById(R.id.linearLayout);
		assertTrue(linearLayout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void setOpensTheLiveWallpaperChooserAndFinishes() {
		activity.findViewById(R.id.set).performClick();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void visitAndBackShowTheInterstitialOnceReady() {
		activity.findViewById(R.id.visit).performClick();
		// The interstitial's load result is posted to the main looper, so nothing is toasted until
		// idle() runs that post.
		assertEquals(0, ShadowToast.shownToastCount());
		shadowOf(Looper.getMainLooper()).idle();
		// MKInterstitial.show() toasts "Interstitial " plus its slot, so this text proves the
		// interstitial was shown.
		assertEquals("Interstitial YOUR_INTERSTITIAL_SLOT_ID", ShadowToast.getTextOfLatestToast());

		// Back is consumed, shows the interstitial again (two toasts in all) and leaves the
		// activity open.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void closeFinishes() {
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
	}
}
