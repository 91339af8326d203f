/*
 * Tests ad-block decisions by calling the page's web view client directly through the Robolectric
 * shadow, after ad-block is turned on and a page is opened. Each check looks at the answer, where
 * null lets the request through, and also at the last entry of the link log in Settings.data.
 * Settings not set here keep whatever MbmTestBase starts with.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class MbmAdBlockTest extends MbmTestBase {
	private MbmWebView page;

	@Before
	public void openPage() {
		Settings.setSetting(Settings.PREF_AB_ENABLED, true);
		// Opens a page, so current() has a web view whose client receives the requests.
		type("a.example");
		page = current();
	}

	private WebResourceResponse request(String url) {
		return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url);
	}

	private void assertBlocked(String url) {
		assertNotNull(url, request(url));
		assertLogged(url, MbmData.STATE_BLOCKED);
	}

	private void assertAllowed(String url) {
		assertNull(url, request(url));
		assertLogged(url, MbmData.STATE_ALLOWED);
	}

	private void assertLogged(String url, int state) {
		ArrayList<String> urls = Settings.data.linksGetUrls();
		// The newest entry is the request just made.
		assertEquals(url, urls.get(urls.size() - 1));
		assertEquals(state, (int) Settings.data.linksGetStates().get(urls.size() - 1));
	}

	@Test
	public void adsAreBlockedAndEveryRequestIsLogged() throws Exception {
		assertBlocked("http://ads.example/banner.gif");
		assertEquals("image/png", request("http://ads.example/banner.gif").getMimeType());
		assertAllowed("http://a.example/logo.png");
		assertEquals("http://a.example", Settings.data.linksGetMainUrl());
		// Three, because each request call is logged, including the repeated banner one.
		assertEquals(3, Settings.data.linksGetUrls().size());
	}

	@Test
	public void blockedRequestsAreAnsweredByKind() throws Exception {
		WebResourceResponse script = request("http://a.example/js/ads.js");
		assertEquals("text/plain", script.getMimeType());
		// A blocked non-image gets a zero-byte body, while a blocked image reads at least one byte
		// of the placeholder.
		assertEquals(-1, script.getData().read());
		assertTrue(request("http://ads.example/banner.gif").getData().read() >= 0);
		Settings.setSetting(Settings.PREF_WS_SHOW_AB_IMAGE, false);
		// With the placeholder setting off, a blocked image is answered like any other blocked
		// request.
		assertEquals("text/plain", request("http://ads.example/banner.gif").getMimeType());
	}

	@Test
	public void listsDecideInTheirOrder() {
		// the fixed whitelist wins over the banner list
		assertAllowed("http://ssl.gstatic.com/images/ads/x.png");
		// '*' stands for any run of characters
		assertBlocked("http://a.example/page?x=1&adspace=top");
		assertAllowed("http://a.example/page&adspace=top");
		// a server on the blacklist, even one the whitelist names
		Settings.data.addAbBlackDomainFixed("http://www.google.com/");
		// The fixed blacklist is checked before any whitelist.
		assertBlocked("http://www.google.com/x.js");

		assertAllowed("http://platform.twitter.com/widgets.js");
		Settings.setSetting(Settings.PREF_WS_BLOCK_AB_SOCIAL, true);
		// Social widgets pass until their setting is on.
		assertBlocked("http://platform.twitter.com/widgets.js");
	}

	@Test
	public void imagesFromOtherServersAreBlockedUntilTheServerIsAllowed() {
		Settings.setSetting(Settings.PREF_WS_BLOCK_AB_IMAGES, true);
		String image = "http://img.other.example/p.jpg";
		assertBlocked(image);
		// Same server, but a .js path is no image, so it passes.
		assertAllowed("http://img.other.example/p.js");
		// The test expects images from the open page's own server to pass.
		assertAllowed("http://a.example/logo.png");

		longPress(page, WebView.HitTestResult.IMAGE_TYPE, null, image);
		choose("Ad-block options");
		choose("Allow images from this server");
		assertAllowed(image);
		// saved at once
		assertTrue(MbmData.getObject(activity).isExistInAbWhiteDomainFixed(image));
	}

	@Test
	public void aShownPageAndAdBlockOffBlockNothing() {
		longPress(page, WebView.HitTestResult.IMAGE_TYPE, null, "http://ads.example/banner.gif");
		choose("Ad-block options");
		choose("Show all content on this page");
		assertTrue(page.isDisabledAdBlockForThisPage);
		assertNull(request("http://ads.example/banner.gif"));
		// A page with ad-block turned off logs nothing.
		assertEquals(0, Settings.data.linksGetUrls().size());

		longPress(page, WebView.HitTestResult.IMAGE_TYPE, null, "http://ads.example/banner.gif");
		choose("Ad-block options");
		choose("Enable Ad-block for this page");
		assertNotNull(request("http://ads.example/banner.gif"));

		Settings.setSetting(Settings.PREF_AB_ENABLED, false);
		// Turning ad-block off for the whole app lets everything through.
		assertNull(request("http://ads.example/banner.gif"));
	}
}
