/*
 * Runs the browser's single window. It stacks the page content at index 0 of a frame, with the tab
 * bar, address bar, progress bar and toolbar above it. Typed text, bar clicks, keys, menu choices
 * and web view events are routed into MbmPagesManager and the shared Settings.data. Every path
 * that changes the shown tab ends in showCurrentPage, which swaps the content view and refreshes
 * the bars. Settings.data is loaded in onCreate and written back by saveData on every pause and
 * after bookmark, history and ad-block changes.
 */
package com.zaltatra.mbm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MbmActivity extends Activity {

	//*### PUBLIC VARS ------------------------------------------------------------------------------------------------*
	public MbmPagesManager pagesManager;
	/**
	 * Set to true just before finish runs; this class never sets it back to false.
	 */
	public boolean isFinishingState = false;

	//*### PRIVATE VARS -----------------------------------------------------------------------------------------------*
	private FrameLayout mainLayout;
	private MbmTabBar tabBar;
	private MbmAddressBar addressBar;
	private MbmProgressBar progressBar;
	private MbmToolbar toolbar;
	/**
	 * The full-screen view a web page handed over, laid over everything; it is null while none is
	 * shown, and onBackPressed checks it first.
	 */
	private View videoView;
	/**
	 * Told through onCustomViewHidden when onBackPressed removes videoView.
	 */
	private WebChromeClient.CustomViewCallback videoCallback;

	// letters of the translate and Wikipedia commands, and their language codes
	private static final String LANG_LETTERS = "egsifrdwn";
	/**
	 * Parallel to LANG_LETTERS: the letter at index i maps to the code at index i, so 'g' (index
	 * 1) gives "de". Both arrays must keep the same length and order.
	 */
	private static final String LANG_CODES[] = {"en", "de", "es", "it", "fr", "ru", "da", "sv", "no"};

	//*### OPTIONS MENU -----------------------------------------------------------------------------------------------*
	// the boolean settings; item id is Menu.FIRST + index
	private static final String MENU_KEYS[] = {Settings.PREF_WS_INCOGNITO_MODE, Settings.PREF_WS_NIGHT_MODE,
		Settings.PREF_WS_FULLSCREEN, Settings.PREF_WS_BIGBUTTONS, Settings.PREF_WS_SHOW_IMAGES, Settings.PREF_WS_SHOW_JAVA,
		Settings.PREF_WS_SHOW_FLASH, Settings.PREF_MOBILE_MODE, Settings.PREF_AB_ENABLED, Settings.PREF_WS_BLOCK_AB_IMAGES,
		Settings.PREF_WS_BLOCK_AB_SOCIAL, Settings.PREF_WS_SHOW_AB_IMAGE, Settings.PREF_WS_EXIT_SHOW};
	/**
	 * Parallel to MENU_KEYS, one title per key in the same order; a shorter list would throw in
	 * onPrepareOptionsMenu.
	 */
	private static final String MENU_TITLES[] = {"Incognito", "Night mode", "Fullscreen", "Big buttons", "Show images",
		"JavaScript", "Flash", "Mobile mode", "Ad-block", "Block ad images", "Block social buttons",
		"Placeholder for blocked images", "Show Exit button"};
	private static final String THEMES[] = {"Classic", "Black", "Dark blue", "Green", "Red"};
	/**
	 * The Zoom submenu lists 0 as Default, and setZoom receives it like any other value.
	 */
	private static final int ZOOMS[] = {0, 50, 75, 100, 150, 200};
	private static final String ACTIONS[] = {"Clear history", "Clear cache", "Clear ad-block lists",
		"Import bookmarks", "Export bookmarks", "Flash plugin"};
	/**
	 * Id bases of the theme, zoom and action items, so an id minus its base is the array index.
	 * onOptionsItemSelected tells the ranges apart by testing the highest base first, which holds
	 * while MENU_KEYS has at most 99 entries and each list fewer than 100.
	 */
	private static final int MENU_THEME = 100;
	private static final int MENU_ZOOM = 200;
	private static final int MENU_ACTION = 300;

	//*### START ------------------------------------------------------------------------------------------------------*
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bookmarks.html, downloads and the Flash installer go to external storage
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Startup goes on at once; the request's result is not waited for here.
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}

		// The screen size and density are stored in Settings before the layout is calculated and
		// before any bar is built.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Settings.SCREEN_X = dm.widthPixels;
		Settings.SCREEN_Y = dm.heightPixels;
		Settings.DENSITY = dm.density;
		// first start: fullscreen by the screen size
		if (!getSharedPreferences(Settings.SHARED_PREF, MODE_PRIVATE).contains(Settings.PREF_WS_FULLSCREEN)) {
			// Runs only while the key has never been stored, so a choice already saved is left
			// alone.
			Settings.setSetting(Settings.PREF_WS_FULLSCREEN, Settings.isFullScreenDefault());
		}
		MbmLayoutManager.calculateLayout();
		// Loads the saved data once; all other methods read and change this shared object, and
		// saveData writes it back.
		Settings.data = MbmData.getObject(this);

		// top to bottom: content (index 0), tab bar, address bar, progress bar, toolbar
		mainLayout = new FrameLayout(this);
		// Created before any bar, because the bars' constructors lay themselves out from
		// mbmActivity.pagesManager; MbmTabBar, for one, reads its page count.
		pagesManager = new MbmPagesManager(this);
		mainLayout.addView(pagesManager.homeView());
		tabBar = new MbmTabBar(this);
		mainLayout.addView(tabBar);
		addressBar = new MbmAddressBar(this);
		mainLayout.addView(addressBar);
		progressBar = new MbmProgressBar(this);
		// Starts in the normal-screen place; hideBars and showBars move it.
		progressBar.setPos(MbmProgressBar.SHOW_ON_NORMAL_SCREEN);
		mainLayout.addView(progressBar);
		toolbar = new MbmToolbar(this);
		mainLayout.addView(toolbar);
		setContentView(mainLayout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, so changes survive when the process is ended in the background.
		saveData();
	}

	@Override
	public void finish() {
		isFinishingState = true;
		super.finish();
	}

	public void saveData() {
		MbmData.saveObject(this, Settings.data);
	}

	//*### PAGES ------------------------------------------------------------------------------------------------------*
	// puts the view (a web view or the home page) under the bars
	private void setContent(View view) {
		// Child 0 is the content slot under the bars, since a FrameLayout draws later children on
		// top. A view already in place is not removed and added again.
		if (mainLayout.getChildAt(0) != view) {
			mainLayout.removeViewAt(0);
			mainLayout.addView(view, 0);
		}
	}

	public void showHomePage() {
		setContent(pagesManager.homeView());
	}

	// shows the selected tab: its web view, or the home page when it has none
	public void showCurrentPage() {
		// A tab that has not loaded anything has no web view, so it shows the home page with 0
		// progress.
		MbmWebView view = pagesManager.currentView();
		setContent(view != null ? view : pagesManager.homeView());
		addressBar.setUrl(pagesManager.getCurrentPageUrl());
		addressBar.onUpdateGoIcon();
		progressBar.setProgress(view != null ? view.getLoadProgress() : 0);
		tabBar.reLayout();
	}

	private ArrayList<MbmWebView> getWebViews() {
		ArrayList<MbmWebView> views = new ArrayList<MbmWebView>();
		// Pages whose web view was never created are skipped, so callers get only live views.
		for (int i = 0; i < pagesManager.getPagesCount(); i++) {
			if (pagesManager.getPageAt(i).webView != null) {
				views.add(pagesManager.getPageAt(i).webView);
			}
		}
		return views;
	}

	private void loadInCurrentTab(String url) {
		MbmWebView view = pagesManager.currentView();
		if (view == null) {
			// The selected page gets its web view on its first load.
			view = pagesManager.initWebView(pagesManager.getSelectedPageId());
		}
		view.loadUrl(url);
		showCurrentPage();
	}

	// the Go button, Enter and the keyboard's Go; while loading, the button is Stop
	public void onRun(String text) {
		MbmWebView view = pagesManager.currentView();
		// While the current page loads, the button acts as Stop and the typed text is ignored.
		if (view != null && view.isLoading) {
			view.stopLoading();
			view.isLoading = false;
			addressBar.onUpdateGoIcon();
			return;
		}
		// Whitespace-only input loads nothing: "   " trims to "" and returns here.
		text = text.trim();
		if (text.equals("")) {
			return;
		}
		loadInCurrentTab(getRunUrl(text));
	}

	// "t eg text" translates, "w s text" searches Wikipedia, text with spaces or no dot is a Google search
	private String getRunUrl(String text) {
		// Splits on runs of spaces into at most three parts, so the third keeps its inner spaces:
		// "t eg good morning" gives "t", "eg" and "good morning".
		String parts[] = text.split(" +", 3);
		if (parts.length == 3) {
			String cmd = parts[0].toLowerCase();
			String langs = parts[1].toLowerCase();
			// For "eg", 'e' gives "en" and 'g' gives "de". A single letter such as "s" yields "es"
			// and a null second code, which only the Wikipedia command accepts.
			String from = getLang(langs, 0);
			String to = getLang(langs, 1);
			// "t xy hello there" fails here because 'x' is no known letter, so it falls through to
			// a search of the whole text.
			if (cmd.equals("t") && langs.length() == 2 && from != null && to != null) {
				return "http://translate.google.com/#" + from + "/" + to + "/" + Uri.encode(parts[2]);
			}
			if (cmd.equals("w") && langs.length() == 1 && from != null) {
				return "http://" + from + ".wikipedia.org/w/index.php?search=" + Uri.encode(parts[2]);
			}
		}
		// "localhost" has no dot and becomes a search; text such as "example.com" is returned as
		// typed for the web view to load.
		if (text.contains(" ") || !text.contains(".")) {
			return "http://www.google.com/search?q=" + Uri.encode(text);
		}
		return text;
	}

	private String getLang(String letters, int i) {
		// A position past the letters or an unknown letter gives -1, hence null.
		int pos = i < letters.length() ? LANG_LETTERS.indexOf(letters.charAt(i)) : -1;
		return pos < 0 ? null : LANG_CODES[pos];
	}

	public void openInNewTab(String url) {
		// createNewPage selects the new page, so loadInCurrentTab then loads into it.
		pagesManager.createNewPage();
		loadInCurrentTab(url);
	}

	// the new tab loads while the current one stays shown
	public void openInNewTabBgr(String url) {
		// The shown page's id is kept because createNewPage selects the new page; it is selected
		// back after the new page's web view starts loading.
		int id = pagesManager.getSelectedPageId();
		pagesManager.createNewPage();
		pagesManager.initWebView(pagesManager.getSelectedPageId()).loadUrl(url);
		pagesManager.selectPage(id);
		// Only the tab bar is refreshed; the content view and address bar still show the kept
		// page.
		tabBar.reLayout();
	}

	// through loadUrl, so that changed ad-block lists apply to the page
	public void onReloadCurrentPage() {
		MbmWebView view = pagesManager.currentView();
		if (view != null) {
			view.loadUrl(view.getUrl());
		}
	}

	// one step back (-1) or forward (1) in the current tab's history; false when there is none
	public boolean goHistory(int step) {
		MbmWebView view = pagesManager.currentView();
		// Step must be -1 or 1: its sign picks which history check runs, and goBackOrForward moves
		// by the same amount.
		if (view == null || !(step < 0 ? view.canGoBack() : view.canGoForward())) {
			return false;
		}
		view.goBackOrForward(step);
		// Refreshes the address, progress and tab bar for the page reached.
		showCurrentPage();
		return true;
	}

	//*### WEB VIEW EVENTS --------------------------------------------------------------------------------------------*
	public void showProgress(MbmWebView view, int value) {
		// Background tabs report progress too, but only the shown one moves the bar.
		if (view == pagesManager.currentView()) {
			progressBar.setProgress(value);
		}
	}

	public void onUrlChanged(MbmWebView view) {
		if (view == pagesManager.currentView()) {
			addressBar.setUrl(view.getDisplayUrl());
			addressBar.onUpdateGoIcon();
		}
		// Runs for every tab, since a change in a background tab also alters its tab button.
		tabBar.reLayout();
	}

	public void onFaviconReceived(boolean isRealFavicon) {
		if (isRealFavicon) {
			// The bookmark icon of every open page is refreshed, not only the page that sent the
			// icon, so a bookmark added before its favicon arrived gets the icon later.
			for (MbmWebView view : getWebViews()) {
				Settings.data.refreshBookmarkIcon(view.getBookmarkIcon(), view.getBookmarkUrl());
			}
		}
		tabBar.reLayout();
	}

	public void onUpdateTypeAssistAdapter() {
		addressBar.updateTypeAssistAdapter();
	}

	public void onShowVideo(View view, WebChromeClient.CustomViewCallback callback) {
		videoView = view;
		videoCallback = callback;
		// Added last, so it covers the bars as well as the page until onBackPressed removes it.
		mainLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	//*### BARS -------------------------------------------------------------------------------------------------------*
	private void setBarsVisibility(int visibility) {
		tabBar.setVisibility(visibility);
		addressBar.setVisibility(visibility);
		toolbar.setVisibility(visibility);
	}

	// fullscreen mode: web views and progress bar take the whole window
	public void hideBars() {
		setBarsVisibility(View.GONE);
		// Passes false while the bars are hidden; showBars passes true.
		pagesManager.reLayoutWebViews(false);
		progressBar.setPos(MbmProgressBar.SHOW_ON_FULLSCREEN);
		progressBar.requestLayout();
	}

	// the bars in the normal layout, sized and coloured by the current settings
	private void showBars() {
		// Recalculated first, since this runs after settings change and every reLayout below reads
		// the results.
		MbmLayoutManager.calculateLayout();
		tabBar.reLayout();
		addressBar.reLayout();
		toolbar.reLayout();
		pagesManager.homeView().reLayout();
		setBarsVisibility(View.VISIBLE);
		pagesManager.reLayoutWebViews(true);
		progressBar.setPos(MbmProgressBar.SHOW_ON_NORMAL_SCREEN);
		progressBar.requestLayout();
	}

	//*### KEYS -------------------------------------------------------------------------------------------------------*
	@Override
	public void onBackPressed() {
		// A shown video is closed first, and the back press then does nothing else.
		if (videoView != null) {
			mainLayout.removeView(videoView);
			videoView = null;
			videoCallback.onCustomViewHidden();
		} else if (!goHistory(-1)) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Brings the bars back even in fullscreen; the key event still goes on to the default
			// handling.
			showBars();
		}
		return super.onKeyDown(keyCode, event);
	}

	//*### BOOKMARKS --------------------------------------------------------------------------------------------------*
	public void addToBookmarks() {
		MbmWebView view = pagesManager.currentView();
		if (view != null) {
			// Does nothing on the home page, which has no web view.
			Settings.data.addBookmark(view.getBookmarkIcon(), view.getBookmarkTitle(), view.getBookmarkUrl(), false, false);
			onBookmarksChangesDone();
		}
	}

	public void onBookmarksChangesDone() {
		// Writes the data at once and refreshes the home page's list after each add, delete or
		// move.
		saveData();
		pagesManager.homeView().updateBookmarks();
		pagesManager.homeView().reLayout();
	}

	public void openBookmark(int position) {
		loadInCurrentTab(Settings.data.getBookmarkAt(position).getUrl());
	}

	public void deleteBookmark(int position) {
		Settings.data.deleteBookmark(this, position);
		onBookmarksChangesDone();
	}

	public void moveBookmark(int from, int to) {
		Settings.data.moveBookmarks(from, to);
		onBookmarksChangesDone();
	}

	public void renameBookmark(int position) {
		Settings.data.renameBookmark(this, position);
	}

	//*### OPTIONS MENU -----------------------------------------------------------------------------------------------*
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt before each showing, so the check marks follow the current settings. The
		// Menu.FIRST + i ids are what onOptionsItemSelected maps back to MENU_KEYS.
		menu.clear();
		for (int i = 0; i < MENU_KEYS.length; i++) {
			menu.add(0, Menu.FIRST + i, 0, MENU_TITLES[i]).setCheckable(true).setChecked(Settings.getSetting(MENU_KEYS[i]));
		}
		SubMenu theme = menu.addSubMenu("Theme");
		for (int i = 0; i < THEMES.length; i++) {
			theme.add(0, MENU_THEME + i, 0, THEMES[i]);
		}
		SubMenu zoom = menu.addSubMenu("Zoom");
		for (int i = 0; i < ZOOMS.length; i++) {
			zoom.add(0, MENU_ZOOM + i, 0, ZOOMS[i] == 0 ? "Default" : ZOOMS[i] + "%");
		}
		for (int i = 0; i < ACTIONS.length; i++) {
			menu.add(0, MENU_ACTION + i, 0, ACTIONS[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Example: 203 is at least MENU_ZOOM but below MENU_ACTION, so it picks ZOOMS[3], 100%. Id
		// 2 picks MENU_KEYS[1], night mode.
		int id = item.getItemId();
		if (id >= MENU_ACTION) {
			runMenuAction(id - MENU_ACTION);
			return true;
		} else if (id >= MENU_ZOOM) {
			Settings.setZoom(ZOOMS[id - MENU_ZOOM]);
		} else if (id >= MENU_THEME) {
			Settings.setTheme(id - MENU_THEME);
		} else if (id >= Menu.FIRST) {
			String key = MENU_KEYS[id - Menu.FIRST];
			// Toggles the stored value rather than reading the item's check mark.
			boolean isOn = !Settings.getSetting(key);
			Settings.setSetting(key, isOn);
			// pages invert back
			if (key.equals(Settings.PREF_WS_NIGHT_MODE) && !isOn) {
				Settings.NIGHT_MODE_CHANGED = true;
			}
		} else {
			// a submenu's own item
			return super.onOptionsItemSelected(item);
		}
		// Every setting, theme or zoom change reaches the web views and bars at once; actions
		// returned early above.
		pagesManager.updateWebViewSettings();
		showBars();
		return true;
	}

	/**
	 * The action is the position in ACTIONS; 0 to 5 are handled and any other value does nothing.
	 */
	private void runMenuAction(int action) {
		switch (action) {
		case 0: // clear history
			// The typed-address list lives in the saved data, so it is saved below; the web views'
			// history is cleared but not saved.
			Settings.data.clearTypeAssist();
			for (MbmWebView view : getWebViews()) {
				view.clearHistory();
			}
			onUpdateTypeAssistAdapter();
			saveData();
			break;
		case 1: // clear cache
			for (MbmWebView view : getWebViews()) {
				view.clearCache(true);
			}
			deleteDatabase(Settings.CACHE_DB);
			deleteDatabase(Settings.WEB_DB);
			break;
		case 2: // clear ad-block lists
			// Only the fixed lists are emptied; the ban and social filter lists stay.
			Settings.data.clearAbWhiteDomainFixed();
			Settings.data.clearAbBlackDomainFixed();
			Settings.data.clearAbWhitePageFixed();
			saveData();
			break;
		case 3:
			new MbmBookmarksImporter(this).importBookmarks();
			break;
		case 4:
			new MbmBookmarksImporter(this).exportBookmarks();
			break;
		case 5: // Flash plugin
			Downloader downloader = new Downloader(this);
			if (downloader.isFlashPluginInstalled()) {
				Util.msg("Flash plugin is installed");
			} else {
				downloader.askForDownloadFlashPlugin();
			}
			break;
		}
	}
}
