/*
 * Drives the Settings preference screen under Robolectric. It covers the favorite list of five
 * face sets, the confirm dialog that copies a chosen set's raw pictures into the cache as
 * Face<n>.dat, the cancel path, the sponsor row and the banner row. The helpers tap rows of the
 * screen's list or entries of its list dialog, then idle the main looper so that dialogs and
 * toasts posted there appear before the asserts. The chosen set is read back from the preferences
 * file and int key that are both named CURRENT_TEMPLATEID.
 */
package com.meldevex.cylinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * This name is used for both the preferences file and the int key, and storedSet() returns -1
	 * when nothing is stored under it.
	 */
	private static final String KEYPROMPT = "CURRENT_TEMPLATEID";
	private Settings activity;
	private ListPreference favorite;

	private void open() {
		activity = Robolectric.setupActivity(Settings.class);
		favorite = (ListPreference) activity.findPreference("favorite");
	}

	/** Taps the row at this position of the screen's list. */
	private void tapRow(int position) {
		// In the tests below, row 0 is the favorite list, row 1 the free-app row and row 2 the
		// banner row.
		activity.getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks set N in the list's own dialog; returns the dialog that it opens. */
	private AlertDialog choose(int set) {
		tapRow(0);
		// clickOnItem counts from zero, so set N is item N - 1; for example, choose(3) clicks item
		// 2, whose entry value is "3".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(set - 1);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private int storedSet() {
		return activity.getSharedPreferences(KEYPROMPT, 0).getInt(KEYPROMPT, -1);
	}

	@Test
	public void opensWithTheFiveSetsAndTheStoredSetsIcon() {
		// Seeds the favorite as "2" before the screen opens, so the list's dialog icon should be
		// icon2.
		RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperGirl_Settings",
				Context.MODE_PRIVATE).edit().putString("favorite", "2").commit();
		open();
		assertArrayEquals(new CharSequence[] { "1", "2", "3", "4", "5" }, favorite.getEntryValues());
		assertEquals("Girl With Poem", favorite.getEntries()[4]);
		assertEquals(R.drawable.icon2, shadowOf(favorite.getDialogIcon()).getCreatedFromResId());
		assertTrue(activity.findPreference("free_app") != null);
		assertTrue(activity.getListView().getAdapter().getItem(2) instanceof MMIconPreferenceScreen);
	}

	@Test
	public void downloadCopiesTheChosenSetIntoTheCache() throws Exception {
		open();
		File cache = activity.getCacheDir();
		// Set 1 was copied before: 20 faces.
		for (int i = 0; i < 20; i++) {
			new File(cache, "Face" + i + ".dat").createNewFile();
		}
		// Cleared here so that the later assertTrue shows the download setting it again.
		GlRenderer.first = false;

		AlertDialog dialog = choose(3);
		// Picking an entry stores the set at once, before the dialog is confirmed.
		assertEquals(3, storedSet());
		assertEquals(R.drawable.icon3, shadowOf(((ImageView) dialog.findViewById(android.R.id.icon))
				.getDrawable()).getCreatedFromResId());
		assertEquals("Girls Generation", shadowOf(dialog).getTitle());
		assertEquals("This set contains 9 images.", shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The copy finishes on its own time: the loop polls up to 500 times at 10 ms, about 5 s,
		// idling the main looper each round until the activity finishes.
		for (int wait = 0; wait < 500 && !activity.isFinishing(); wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals(ProgressDialog.STYLE_SPINNER, shadowOf(progress).getProgressStyle());
		assertEquals("Loading Image 8 of 9", shadowOf(progress).getMessage().toString());
		for (int i = 0; i < 9; i++) {
			// Face i must match the raw picture numbered i + 1 byte for byte; for example,
			// Face0.dat matches ggface01.jpg and Face8.dat matches ggface09.jpg.
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/ggface0" + (i + 1) + ".jpg")),
					Files.readAllBytes(new File(cache, "Face" + i + ".dat").toPath()));
		}
		// The leftover Face9.dat from the earlier 20-face set is gone, so the cache holds just the
		// nine new faces.
		assertFalse(new File(cache, "Face9.dat").exists());
		assertTrue(GlRenderer.first);
		assertEquals("Interstitial YOUR_AD_ID", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelGoesBackToTheSetChosenBefore() {
		open();
		choose(4).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Because choosing alone already stored set 4, cancel has to write back the set the screen
		// opened with, in both the list value and the stored int.
		assertEquals("1", favorite.getValue());
		assertEquals(1, storedSet());
	}

	@Test
	public void freeAppOpensTheSponsorLink() {
		open();
		tapRow(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://action.sponsormob.com/?e=2&p=YOUR_PUBLISHER_ID&c=YOUR_CAMPAIGN_ID",
				intent.getDataString());
	}

	@Test
	public void bannerRowShowsTheFetchedBannerScaledTo320x48() throws Exception {
		HttpServer server = PictureServer.start(100, 20);
		// The row's address reaches this server through the HTTP proxy setting.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			open();
			ImageView image = activity.getListView().getChildAt(2).findViewById(R.id.ImageView);
			// Polls up to 500 times at 10 ms, idling the main looper each round so that work
			// posted by the background fetch can reach the view.
			for (int wait = 0; wait < 500 && image.getDrawable() == null; wait++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Bitmap banner = ((BitmapDrawable) image.getDrawable()).getBitmap();
			// The served picture is 100 x 20, so a 320 x 48 result shows the row rescaled it,
			// changing the aspect too.
			assertEquals(320, banner.getWidth());
			assertEquals(48, banner.getHeight());
		} finally {
			// Points the proxy away from this server before stopping it, so that fetches later in
			// the run do not reach it.
			System.setProperty("http.proxyPort", "9");
			server.stop(0);
		}
	}

	@Test
	public void bannerRowStaysEmptyWhenTheFetchFailsAndItsImageOpensTheClickLink() {
		open();
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// getView builds row 2 anew; with the fetch failing, its image has no drawable.
		ImageView image = adapter.getView(2, null, list).findViewById(R.id.ImageView);
		assertNull(image.getDrawable());
		// Even with no picture, tapping the image starts a VIEW intent for the click link.
		image.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://click.buzzcity.net/click.php?partnerid=0&browser=app_android",
				intent.getDataString());
	}
}
