/*
 * Base for the Robolectric tests: before each test it resets static Settings fields, mounts
 * external storage and builds MbmActivity through the full start sequence. The helpers reach views
 * by fixed child indices in the activity's main layout and play the user's part: typing into the
 * address field with Enter, the WebView's callbacks for a finished load, clicks on the latest
 * dialog and the long-press answer. Helpers that read a dialog idle the main looper first, so that
 * queued work has shown it.
 */
package com.zaltatra.mbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MbmActivity as the launcher does and reaches its views the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MbmTestBase {
	protected MbmActivity activity;
	private ActivityController<MbmActivity> controller;

	@Before
	public void start() {
		// static state lives as long as the process; each test is a new process
		Settings.SHOW_TRANSLATIONS_TABLE = -1;
		Settings.NIGHT_MODE_CHANGED = false;
		Settings.defaultUserAgent = "";
		// A mounted state lets bookmark export and import use the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MbmActivity.class).setup();
		activity = controller.get();
	}

	// the activity again, as at the next start, with what was saved
	protected void restart() {
		// The old activity goes through pause, stop and destroy so that its data is saved before
		// start builds a new activity from it.
		controller.pause().stop().destroy();
		start();
	}

	// content, tab bar, address bar, progress bar, toolbar
	protected FrameLayout mainLayout() {
		// The content frame's first child is the activity's own main layout.
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected View content() {
		return mainLayout().getChildAt(0);
	}

	protected MbmAddressBar addressBar() {
		return (MbmAddressBar) mainLayout().getChildAt(2);
	}

	protected MbmAddress address() {
		return (MbmAddress) addressBar().getChildAt(1);
	}

	protected void type(String text) {
		address().setText(text);
		// Only the key-down event is sent, through the address field's onKeyDown.
		address().onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	protected MbmWebView current() {
		return activity.pagesManager.currentView();
	}

	protected String loaded(MbmWebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	// what the WebView reports for a page that loads without error
	protected void finishLoad(MbmWebView view) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Both callbacks get the last URL the shadow recorded through loadUrl, which is null if
		// nothing was loaded.
		client.onPageStarted(view, loaded(view), null);
		client.onPageFinished(view, loaded(view));
	}

	protected String typeAssistHead() {
		// Index 0 is the most recent entry; this throws if the list is empty.
		return Settings.data.getTypeAssistList()[0];
	}

	protected AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void choose(String item) {
		ShadowAlertDialog dialog = shadowOf(dialog());
		// indexOf returns -1 for a missing title, which fails with the whole item list.
		int index = Arrays.asList(dialog.getItems()).indexOf(item);
		if (index < 0) {
			throw new AssertionError(item + " not in " + Arrays.toString(dialog.getItems()));
		}
		dialog.clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	protected void clickOk() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// the long press asks the WebView for the link and the image; this is the WebView's answer
	protected void longPress(MbmWebView view, int hitType, String url, String src) {
		// The hit-test extra is the link when there is one, otherwise the image source.
		longPress(view, hitType, url != null ? url : src, url, src);
	}

	protected void longPress(MbmWebView view, int hitType, String extra, String url, String src) {
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(hitType, extra));
		if (!view.onLongClick(view)) {
			throw new AssertionError("no long-press menu");
		}
		// The answer arrives as a message on the view's mHandler carrying url and src; idling the
		// looper lets the handler run and show the menu.
		Message msg = view.mHandler.obtainMessage();
		msg.getData().putString("url", url);
		msg.getData().putString("src", src);
		msg.sendToTarget();
		ShadowLooper.idleMainLooper();
	}
}
