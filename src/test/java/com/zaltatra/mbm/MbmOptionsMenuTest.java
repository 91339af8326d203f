/*
 * Drives the options menu the way the window does and then checks what each choice changed:
 * settings flags, bar and page colours, WebView settings on every tab, type-assist history,
 * bookmark files and the Flash plugin download. select and find carry every menu test: the menu is
 * opened, the looper is idled so the shadow holds the built menu, the item is found by title
 * anywhere in the submenu tree and is dispatched through onMenuItemSelected. The view, typing and
 * dialog helpers come from MbmTestBase. The last test runs DownloaderTask against a local
 * HttpServer to cover a good file, an error status and a refused connection.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MbmOptionsMenuTest extends MbmTestBase {

	// opens the options menu and picks the item, as the window does
	private void select(String title) {
		activity.openOptionsMenu();
		// The shadow's options menu is read only after the looper has run, so find sees the items
		// the activity added.
		ShadowLooper.idleMainLooper();
		MenuItem item = find(shadowOf(activity).getOptionsMenu(), title);
		// A false return means no handler took the item; failing here names the title instead of
		// letting a later assertion fail for no clear reason.
		if (!activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)) {
			throw new AssertionError(title + " not handled");
		}
	}

	/**
	 * Depth first: a title on this level wins, otherwise each submenu is searched in order; null
	 * when no level has the title.
	 */
	private MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				return item;
			}
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) {
				return find(item.getSubMenu(), title);
			}
		}
		return null;
	}

	private int barColor() {
		// The cast holds only while the address bar's background is a plain ColorDrawable.
		return ((ColorDrawable) addressBar().getBackground()).getColor();
	}

	@Test
	public void incognitoGreysTheBrowserAndStopsTypeAssist() {
		select("Incognito");
		assertTrue(Settings.getSetting(Settings.PREF_WS_INCOGNITO_MODE));
		assertEquals(Settings.BAR_INCOGNITO_COLOR, barColor());
		assertEquals(Settings.BAR_INCOGNITO_COLOR, ((ColorDrawable) content().getBackground()).getColor());
		// The home page's first child is its logo, which switches to the incognito drawable.
		ImageView logo = (ImageView) ((MbmHomePage) content()).getChildAt(0);
		assertEquals(R.drawable.small_homepage_incognito_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// Loading a page while incognito leaves the type-assist list as it was, so its head is
		// still google.com.
		type("example.com");
		finishLoad(current());
		assertEquals("google.com", typeAssistHead());
	}

	@Test
	public void themeAndBigButtonsRelayoutTheBars() {
		// a submenu's own item changes nothing
		activity.openOptionsMenu();
		ShadowLooper.idleMainLooper();
		// "Theme" only opens its submenu, so the activity reports it unhandled and the incognito
		// flag is left false.
		assertFalse(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(shadowOf(activity).getOptionsMenu(), "Theme")));
		assertFalse(Settings.getSetting(Settings.PREF_WS_INCOGNITO_MODE));
		select("Green");
		assertEquals(Settings.BAR_COLOR_GREEN, barColor());
		// BAR_Y is static and changes with "Big buttons", so it is read first to compare the
		// heights before and after.
		int barY = MbmLayoutManager.BAR_Y;
		select("Big buttons");
		assertTrue(MbmLayoutManager.BAR_Y > barY);
		assertEquals(MbmLayoutManager.BAR_Y, addressBar().getLayoutParams().height);
	}

	@Test
	public void webSettingsReachEveryTab() {
		type("a.example");
		activity.openInNewTabBgr("http://b.example/");
		// Each select flips one setting: JavaScript goes from on to off and "Mobile mode" moves
		// the user agent to the desktop one.
		select("JavaScript");
		select("Mobile mode");
		select("150%");
		assertEquals(150, Settings.getZoom());
		// Indices 0 and 1 are the typed page and the background tab, so a setting that reached
		// only the selected page would fail here.
		for (int i = 0; i < 2; i++) {
			MbmWebView view = activity.pagesManager.getPageAt(i).webView;
			assertFalse(view.getSettings().getJavaScriptEnabled());
			assertEquals(Settings.desktopUserAgent, view.getSettings().getUserAgentString());
		}
	}

	@Test
	public void clearingEmptiesHistoryCacheAndAdBlockLists() {
		type("example.com");
		finishLoad(current());
		assertEquals("example.com", typeAssistHead());
		select("Clear history");
		// With the history cleared, the list falls back to google.com at its head.
		assertEquals("google.com", typeAssistHead());
		assertTrue(shadowOf(current()).wasClearHistoryCalled());
		select("Clear cache");
		assertTrue(shadowOf(current()).wasClearCacheCalled());
		// A whitelist entry is added directly so that the clear has something to remove.
		Settings.data.addAbWhiteDomainFixed("http://img.other.example/p.jpg");
		select("Clear ad-block lists");
		assertFalse(Settings.data.isExistInAbWhiteDomainFixed("http://img.other.example/p.jpg"));
	}

	@Test
	public void bookmarksAreExportedAndImported() throws Exception {
		Settings.data.addBookmark(null, "Alpha", "http://a.example/", true, false);
		Settings.data.addBookmark(null, "Beta", "http://b.example/", true, false);
		select("Export bookmarks");
		clickOk();
		String html = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "bookmarks.html").toPath()), "UTF-8");
		// Each bookmark is written as a DT line with ADD_DATE and LAST_VISITED of 0.
		assertTrue(html.contains("<DT><A HREF=\"http://a.example/\" ADD_DATE=\"0\" LAST_VISITED=\"0\">Alpha</A>"));
		assertTrue(html.contains("http://b.example/"));

		// Index 1 goes first: deleting 0 first would move Beta to index 0 and leave nothing at 1.
		activity.deleteBookmark(1);
		activity.deleteBookmark(0);
		select("Import bookmarks");
		clickOk();
		assertEquals(2, Settings.data.getBookmarksCount());
		// The import keeps the file's order, so Beta comes back at index 1 after Alpha.
		assertEquals("Beta", Settings.data.getBookmarkAt(1).getText());

		new File(Environment.getExternalStorageDirectory(), "bookmarks.html").delete();
		// The export was deleted, so the import ends in a dialog instead of adding bookmarks.
		select("Import bookmarks");
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("File bookmarks.html not found."));
	}

	@Test
	public void nightModeOffTurnsPagesBack() {
		type("a.example");
		select("Night mode");
		// Night mode paints the current page black, and a second select sets it back to white.
		assertEquals(Color.BLACK, shadowOf(current()).getBackgroundColor());
		select("Night mode");
		assertEquals(Color.WHITE, shadowOf(current()).getBackgroundColor());
	}

	@Test
	public void flashPluginIsAskedForAndDownloadStarts() {
		// the task is not run: no archive is reached from here
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		select("Flash plugin");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("download and install"));
		clickOk();
		// The executor never runs the task, so the progress dialog opened for the download stays
		// showing and is the latest dialog.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Downloading Flash plugin installation file...", shadowOf(progress).getTitle().toString());

		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		// Once the package manager lists this package, the same item shows a toast instead of
		// offering the download.
		shadowOf(activity.getPackageManager()).installPackage(flash);
		select("Flash plugin");
		assertEquals("Flash plugin is installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flashDownloadEndsInInstallOrSaysItFailed() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress for each
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/flash.apk", exchange -> {
			// A length of 3 matches the three bytes written, so the file the task saves must be 3
			// bytes long.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] {1, 2, 3});
			exchange.close();
		});
		server.createContext("/gone.apk", exchange -> {
			// Nine is the byte length of "not found"; the error page has a body and still must not
			// be installed.
			exchange.sendResponseHeaders(404, 9);
			exchange.getResponseBody().write("not found".getBytes());
			exchange.close();
		});
		server.start();
		Downloader downloader = new Downloader(activity);
		DownloaderTask task = new DownloaderTask(activity, downloader, 3);
		task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/flash.apk", Settings.FLASH_PLUGIN_APK_NAME);
		// get blocks until the background work ends; idling the looper then runs what the task
		// posts back to the main thread.
		task.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the saved file, whose 3 bytes are those the server sent.
		assertEquals(3, new File(install.getData().getPath()).length());

		// an error page is no installer
		shadowOf(activity).clearNextStartedActivities();
		task = new DownloaderTask(activity, downloader, 3);
		task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.apk", Settings.FLASH_PLUGIN_APK_NAME);
		task.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		server.stop(0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		// Both tasks save under FLASH_PLUGIN_APK_NAME, so the first download's path shows that a
		// failed download leaves no file behind.
		assertFalse(new File(install.getData().getPath()).exists());

		int port;
		// The socket is closed again once its port is read, so nothing should be listening there
		// and the connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		task = new DownloaderTask(activity, downloader, 3);
		task.execute("http://127.0.0.1:" + port + "/flash.apk", Settings.FLASH_PLUGIN_APK_NAME);
		task.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(install.getData().getPath()).exists());
	}
}
