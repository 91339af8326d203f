/*
 * Checks the toolbar buttons and keys: Back, Forward, Home, Reload and Menu on a WebView with a
 * two-entry history, Exit's setting-driven visibility and save, fullscreen hiding and showing of
 * the bars, the screen-size default for fullscreen, and the order in which Back leaves a custom
 * video view, goes back in history and finally finishes the activity. Buttons are reached by index
 * in the toolbar, child 4 of the main layout, in the order given in its comment.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class MbmToolbarTest extends MbmTestBase {

	// Back, Forward, Home, Reload, Menu, Exit
	private View button(int i) {
		return ((MbmToolbar) mainLayout().getChildAt(4)).getChildAt(i);
	}

	// two addresses one after the other, in the WebView's history
	private MbmWebView openTwoPages() {
		type("a.example");
		// Typing loads the address, but only pushEntryToHistory fills the shadow's back-forward
		// list, so Back and Forward have a then b to move between.
		shadowOf(current()).pushEntryToHistory("http://a.example");
		type("b.example");
		shadowOf(current()).pushEntryToHistory("http://b.example");
		return current();
	}

	@Test
	public void backForwardHomeReloadAndMenu() {
		MbmWebView view = openTwoPages();
		button(0).performClick();
		assertEquals("http://a.example", view.getUrl());
		button(1).performClick();
		assertEquals("http://b.example", view.getUrl());
		button(0).performClick();
		button(2).performClick();
		assertTrue(content() instanceof MbmHomePage);
		// Reload still works on the page's WebView while the home page is shown, loading a again.
		button(3).performClick();
		assertEquals("http://a.example", loaded(view));
		button(4).performClick();
		ShadowLooper.idleMainLooper();
		// The Menu button opens the options menu, whose first item is Incognito.
		assertEquals("Incognito", shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString());
	}

	@Test
	public void exitIsShownByItsSettingAndSavesAndFinishes() {
		assertEquals(View.VISIBLE, button(5).getVisibility());
		Settings.setSetting(Settings.PREF_WS_EXIT_SHOW, false);
		((MbmToolbar) mainLayout().getChildAt(4)).reLayout();
		assertEquals(View.GONE, button(5).getVisibility());

		Settings.setSetting(Settings.PREF_WS_EXIT_SHOW, true);
		((MbmToolbar) mainLayout().getChildAt(4)).reLayout();
		button(5).performClick();
		assertTrue(activity.isFinishing());
		// Exit writes the data file before it finishes the activity.
		assertTrue(new File(activity.getFilesDir(), Settings.DATA_FILE).exists());
	}

	@Test
	public void fullscreenTouchHidesBarsAndMenuKeyBringsThemBack() {
		// the first start on this small screen
		assertTrue(Settings.getSetting(Settings.PREF_WS_FULLSCREEN));
		type("a.example");
		long now = SystemClock.uptimeMillis();
		// One ACTION_DOWN on the page is enough to hide all bars and give the WebView the full
		// height.
		current().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, addressBar().getVisibility());
		assertEquals(View.GONE, mainLayout().getChildAt(1).getVisibility());
		assertEquals(View.GONE, mainLayout().getChildAt(4).getVisibility());
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, current().getLayoutParams().height);

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, addressBar().getVisibility());
		// The menu key brings the bars back, so the page sits two bar heights down, e.g. 80 when
		// BAR_Y is 40.
		assertEquals(MbmLayoutManager.BAR_Y * 2, ((FrameLayout.LayoutParams) current().getLayoutParams()).topMargin);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void largeScreenStartsWithBarsAndKeepsTheStoredChoice() {
		// On this large screen the first start leaves fullscreen off.
		assertFalse(Settings.getSetting(Settings.PREF_WS_FULLSCREEN));
		Settings.setSetting(Settings.PREF_WS_FULLSCREEN, true);
		// After the restart the stored true is kept and not replaced by the first-start default.
		restart();
		assertTrue(Settings.getSetting(Settings.PREF_WS_FULLSCREEN));
	}

	@Test
	public void backKeyLeavesVideoThenGoesBackThenLeaves() {
		MbmWebView view = openTwoPages();
		View video = new View(RuntimeEnvironment.getApplication());
		final boolean hidden[] = {false};
		shadowOf(view).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		// The custom view is added as the main layout's last child, above the bars.
		assertSame(video, mainLayout().getChildAt(mainLayout().getChildCount() - 1));

		activity.onBackPressed();
		// The first Back only hides the video, calling its callback and removing the view, and
		// leaves the history at b.
		assertTrue(hidden[0]);
		assertEquals(-1, mainLayout().indexOfChild(video));
		assertEquals("http://b.example", view.getUrl());

		activity.onBackPressed();
		assertEquals("http://a.example", view.getUrl());
		assertFalse(activity.isFinishing());

		// With no history left and no video, Back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
