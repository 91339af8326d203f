/*
 * Drives the whole activity through Robolectric: typing into the address bar, clicking bar
 * buttons, long-pressing pages and bookmarks, and restarting to check what MbmData saved. Helpers
 * from MbmTestBase such as type, current, loaded and choose hide the view lookups. The child
 * indices used below follow the order in which the activity and its bars add their views.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MbmBrowserTest extends MbmTestBase {

	@Test
	public void startShowsBarsAndHomePageWithHelpTable() {
		// Child 0 is the content slot; children 1, 3 and 4 follow the add order in onCreate.
		assertTrue(content() instanceof MbmHomePage);
		assertTrue(mainLayout().getChildAt(1) instanceof MbmTabBar);
		assertTrue(mainLayout().getChildAt(3) instanceof MbmProgressBar);
		assertTrue(mainLayout().getChildAt(4) instanceof MbmToolbar);
		// At start, the home page's third child holds the help text.
		TextView table = (TextView) ((MbmHomePage) content()).getChildAt(2);
		assertEquals(View.VISIBLE, table.getVisibility());
		assertTrue(table.getText().toString().startsWith("Translate with Google:"));
	}

	@Test
	public void typedAddressLoadsInWebViewAndHeadsTypeAssist() {
		type("example.com");
		MbmWebView view = current();
		assertSame(view, content());
		assertEquals("http://example.com", loaded(view));
		assertEquals("example.com", address().getText().toString());

		shadowOf(view).getWebViewClient().onPageStarted(view, "http://example.com/", null);
		assertTrue(view.isLoading);
		// Go is Stop while loading: it stops the load
		addressBar().getChildAt(2).performClick();
		assertFalse(view.isLoading);
		// Stopping keeps the address that was loaded.
		assertEquals("http://example.com", loaded(view));

		shadowOf(view).getWebViewClient().onPageFinished(view, "http://example.com/");
		// the drop-down's new list
		assertEquals("example.com", address().getAdapter().getItem(0));
		// The newly finished address goes ahead of google.com.
		assertEquals("google.com", address().getAdapter().getItem(1));
	}

	@Test
	public void commandsMakeTheirAddressesAndStayOutOfTypeAssist() {
		type("t eg good morning");
		// "eg" maps to en and de, and the space is encoded as %20.
		assertEquals("http://translate.google.com/#en/de/good%20morning", loaded(current()));
		finishLoad(current());
		type("w s Madrid");
		assertEquals("http://es.wikipedia.org/w/index.php?search=Madrid", loaded(current()));
		type("cheap flights");
		assertEquals("http://www.google.com/search?q=cheap%20flights", loaded(current()));
		type("t xy hello there");
		// 'x' is no known letter, so the command fails and the whole text is searched.
		assertEquals("http://www.google.com/search?q=t%20xy%20hello%20there", loaded(current()));
		type("localhost");
		assertEquals("http://www.google.com/search?q=localhost", loaded(current()));
		type("   ");
		// Blank input loads nothing, so the last address stays.
		assertEquals("http://www.google.com/search?q=localhost", loaded(current()));
		// None of these entries, the finished translate load included, got ahead of google.com.
		assertEquals("google.com", typeAssistHead());
	}

	@Test
	public void emptyAddressOpensNothing() {
		type("");
		// No web view is created for the tab.
		assertNull(current());
		assertTrue(content() instanceof MbmHomePage);
	}

	@Test
	public void failedLoadStaysOutOfTypeAssist() {
		type("bad.example");
		MbmWebView view = current();
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://bad.example/", null);
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://bad.example/");
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://bad.example/");
		// The error between start and finish keeps bad.example out.
		assertEquals("google.com", typeAssistHead());
	}

	@Test
	public void bookmarksAreAddedListedEditedAndKeptAcrossStarts() {
		Bitmap iconA = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		Bitmap iconB = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		type("a.example");
		shadowOf(current()).getWebChromeClient().onReceivedIcon(current(), iconA);
		// Child 0 of the address bar adds the current page as a bookmark.
		addressBar().getChildAt(0).performClick();
		assertEquals("Bookmark added to the list", ShadowToast.getTextOfLatestToast());
		type("b.example");
		addressBar().getChildAt(0).performClick();
		// a favicon received later refreshes the bookmark's icon
		shadowOf(current()).getWebChromeClient().onReceivedIcon(current(), iconB);
		// Bookmark 1 is b.example, whose icon is replaced by the later favicon.
		assertSame(iconB, Settings.data.getBookmarkAt(1).getIcon());
		type("c.example");
		addressBar().getChildAt(0).performClick();

		// Reloads everything from the saved file.
		restart();
		MbmBookmarksView list = (MbmBookmarksView) ((MbmHomePage) content()).getChildAt(1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(16, Settings.data.getBookmarkAt(0).getIcon().getWidth());
		assertEquals(8, Settings.data.getBookmarkAt(1).getIcon().getWidth());
		// c.example never got a favicon.
		assertNull(Settings.data.getBookmarkAt(2).getIcon());

		longPress(list, 0);
		choose("Move down");
		// Moving index 0 down swaps it with index 1.
		assertTitles("http://b.example", "http://a.example", "http://c.example");
		longPress(list, 2);
		choose("Move on top");
		// Move on top takes index 2 to the front and shifts the rest down.
		assertTitles("http://c.example", "http://b.example", "http://a.example");
		longPress(list, 1);
		choose("Rename");
		((EditText) dialog().findViewById(R.id.file_name)).setText("Bee");
		clickOk();
		longPress(list, 1);
		choose("Rename");
		((EditText) dialog().findViewById(R.id.file_name)).setText(" ");
		// A blank rename is ignored, so the title stays Bee, as the next check shows.
		clickOk();
		longPress(list, 0);
		choose("DELETE");
		// Deleting index 0 removes c.example.
		assertTitles("Bee", "http://a.example");

		restart();
		assertTitles("Bee", "http://a.example");
		assertEquals(16, Settings.data.getBookmarkAt(1).getIcon().getWidth());
		list = (MbmBookmarksView) ((MbmHomePage) content()).getChildAt(1);
		// Clicks position 1, a.example, which loads into the current tab.
		list.performItemClick(null, 1, 1);
		assertEquals("http://a.example", loaded(current()));
		activity.deleteBookmark(1);
		activity.deleteBookmark(0);
		TextView table = (TextView) ((MbmHomePage) activity.pagesManager.homeView()).getChildAt(2);
		assertEquals(View.VISIBLE, table.getVisibility());
		// With no bookmarks left, the table reads NO BOOKMARKS.
		assertEquals("NO BOOKMARKS", table.getText().toString().trim());
	}

	@Test
	public void aDataFileReadInPartIsNotSavedOverAndNoneIsSaved() throws Exception {
		// two bookmarks, the second unreadable
		ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("mbmandr.dat", Context.MODE_PRIVATE));
		out.writeInt(1);
		out.writeObject(null);
		out.writeInt(2);
		out.writeUTF("A");
		out.writeUTF("http://a.example");
		out.writeObject(new ArrayList<Byte>());
		out.writeUTF("B");
		out.writeUTF("http://b.example");
		out.writeObject("no icon marker");
		for (int i = 0; i < 4; i++) {
			out.writeObject(null);
		}
		out.close();
		File file = activity.getFileStreamPath("mbmandr.dat");
		byte[] saved = Files.readAllBytes(file.toPath());
		// Only the first bookmark is read from the damaged file.
		MbmData data = MbmData.getObject(activity);
		assertEquals(1, data.getBookmarksCount());
		// Saving is refused and the file keeps its exact bytes, so the unread bookmark is kept on
		// disk.
		assertFalse(MbmData.saveObject(activity, data));
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));

		activity.deleteFile("mbmandr.dat");
		// Without a file, the data starts empty and saving succeeds.
		assertTrue(MbmData.saveObject(activity, MbmData.getObject(activity)));
		assertEquals(0, MbmData.getObject(activity).getBookmarksCount());
	}

	private void longPress(MbmBookmarksView list, int position) {
		// Calls the long-click listener directly, with the position also used as the item id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private void assertTitles(String... titles) {
		assertEquals(titles.length, Settings.data.getBookmarksCount());
		for (int i = 0; i < titles.length; i++) {
			// As the checks show, the text is the URL until the bookmark is renamed.
			assertEquals(titles[i], Settings.data.getBookmarkAt(i).getText());
		}
	}

	@Test
	public void linkLongPressOpensCopiesSharesAndDownloads() {
		String link = "http://b.example/file.zip";
		type("a.example");
		MbmWebView page = current();

		longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, null);
		choose("Open in background");
		assertEquals(2, activity.pagesManager.getPagesCount());
		// A background open keeps the first page selected and shown.
		assertSame(page, current());
		assertSame(page, content());
		assertEquals(link, loaded(activity.pagesManager.getPageAt(1).webView));

		longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, null);
		choose("Copy link");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, null);
		choose("Share link");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an intent that carries the link as text.
		assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, null);
		choose("Download");
		EditText name = (EditText) dialog().findViewById(R.id.file_name);
		// The dialog starts with the name taken from the link.
		assertEquals("file.zip", name.getText().toString());
		name.setText("");
		clickOk();
		assertEquals("File name cannot be blank", ShadowToast.getTextOfLatestToast());
		// A blank name is refused with a toast, and nothing is queued.
		assertEquals(0, shadowOf(dm).getRequestCount());

		// a download link names its file by Content-Disposition
		shadowOf(page).getDownloadListener().onDownloadStart("http://b.example/get?id=1", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
		assertEquals("report.pdf", ((EditText) dialog().findViewById(R.id.file_name)).getText().toString());
		clickOk();
		assertEquals(1, shadowOf(dm).getRequestCount());
		// The destination keeps the name given by Content-Disposition.
		assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/Download/MiniBrowser/report.pdf"));
		// the end of the download is told
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The broadcast names download id 0; the toast appears once the main looper runs its
		// queued work.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		ShadowLooper.idleMainLooper();
		assertEquals("Download complete.", ShadowToast.getTextOfLatestToast());

		// an image that the hit result gives no address for
		longPress(page, WebView.HitTestResult.IMAGE_TYPE, null, null, "http://b.example/p.png");
		choose("Download");
		// The name is taken from the address passed last.
		assertEquals("p.png", ((EditText) dialog().findViewById(R.id.file_name)).getText().toString());

		longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, null);
		choose("Open in new tab");
		assertEquals(3, activity.pagesManager.getPagesCount());
		// Pages 0 and 1 already exist, so the new page is index 2 and becomes selected.
		assertEquals(2, activity.pagesManager.getSelectedPageId());
		assertSame(current(), content());
		assertEquals(link, loaded(current()));
	}
}
