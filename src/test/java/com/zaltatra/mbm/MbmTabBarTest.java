/*
 * Checks the tab bar and MbmPagesManager together: clicks on the tab strip's children open, select
 * and close pages, and direct calls to the manager show how removing a page moves the selected
 * index.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;

public class MbmTabBarTest extends MbmTestBase {

	// tab i is child 2i, its close button 2i+1, the new-tab button last
	private LinearLayout tabs() {
		// The tab bar is the main layout's child 1, and its child 0 is the strip of tab and close
		// buttons.
		return (LinearLayout) ((MbmTabBar) mainLayout().getChildAt(1)).getChildAt(0);
	}

	@Test
	public void tabsAreOpenedSelectedAndClosed() {
		type("a.example");
		MbmWebView pageA = current();
		activity.openInNewTabBgr("http://b.example/");
		// Two tabs give 2 × 2 + 1 = 5 children: two tabs, their close buttons and the new-tab
		// button.
		assertEquals(5, tabs().getChildCount());
		assertSame(pageA, content());

		// Child 2 is tab 1, the background page, by the 2i layout.
		tabs().getChildAt(2).performClick();
		MbmWebView pageB = activity.pagesManager.getPageAt(1).webView;
		assertSame(pageB, content());
		assertEquals("b.example/", address().getText().toString());

		// a page's favicon shows on its tab
		Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		shadowOf(pageB).getWebChromeClient().onReceivedIcon(pageB, favicon);
		assertSame(favicon, ((BitmapDrawable) ((ImageButton) tabs().getChildAt(2)).getDrawable()).getBitmap());

		// The new-tab button adds a third page with nothing loaded, so the home page shows.
		tabs().getChildAt(tabs().getChildCount() - 1).performClick();
		assertEquals(3, activity.pagesManager.getPagesCount());
		assertTrue(content() instanceof MbmHomePage);

		// closing tab 2 leaves tabs 1 and 3, tab 3 still selected
		tabs().getChildAt(3).performClick();
		assertEquals(2, activity.pagesManager.getPagesCount());
		assertSame(pageA, activity.pagesManager.getPageAt(0).webView);
		assertEquals(1, activity.pagesManager.getSelectedPageId());
		assertTrue(content() instanceof MbmHomePage);

		tabs().getChildAt(1).performClick();
		// After the first click one page is left and child 1 is its close button again; closing
		// the last page replaces it with a new empty one.
		tabs().getChildAt(1).performClick();
		assertEquals(1, activity.pagesManager.getPagesCount());
		assertNull(current());
		assertTrue(content() instanceof MbmHomePage);
		// One tab, its close button and the new-tab button.
		assertEquals(3, tabs().getChildCount());
	}

	@Test
	public void removalKeepsTheSelectedPageOrTakesThePreviousOne() {
		MbmPagesManager pages = activity.pagesManager;
		pages.createNewPage();
		pages.createNewPage();
		pages.createNewPage();
		MbmPage third = pages.getPageAt(2);
		pages.selectPage(2);
		// a page before the selected one: the selection follows its page
		pages.removePage(0);
		assertSame(third, pages.getPageAt(pages.getSelectedPageId()));
		// the selected page: the one before it
		pages.removePage(1);
		assertEquals(0, pages.getSelectedPageId());
		// a page after the selected one: no change
		pages.removePage(1);
		assertEquals(0, pages.getSelectedPageId());
		// the selected first page: the selection stays on the first
		pages.createNewPage();
		MbmPage second = pages.getPageAt(1);
		pages.selectPage(0);
		pages.removePage(0);
		assertEquals(0, pages.getSelectedPageId());
		assertSame(second, pages.getPageAt(0));
		// the last page: a new empty one
		pages.removePage(0);
		assertEquals(1, pages.getPagesCount());
		assertNotSame(second, pages.getPageAt(0));
		assertEquals(0, pages.getSelectedPageId());
	}
}
