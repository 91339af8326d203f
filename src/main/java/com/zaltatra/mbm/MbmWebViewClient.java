/*
 * Keeps one MbmWebView's loading flag, address and type-assist list in step with its page loads,
 * and decides for each resource request whether to block it. A request is checked only while
 * ad-block is on and the page has not turned it off. A checked request is logged in Settings.data
 * with its state. If blocked, it is answered by a placeholder image or an empty text body instead
 * of going to the network.
 */
package com.zaltatra.mbm;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Forwards the page's load events to the MbmWebView given at construction, and blocks ad requests.
 */
public class MbmWebViewClient extends WebViewClient {
	private static final String IMAGE_ENDINGS[] = {".gif", ".jpg", ".jpeg", ".png", ".bmp", ".webp"};

	/**
	 * The wrapped view that every event updates; the WebView argument of the callbacks is not
	 * used.
	 */
	private MbmWebView webView;

	public MbmWebViewClient(MbmWebView webView) {
		super();
		this.webView = webView;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		webView.isLoading = true;
		webView.setTempFavicon(favicon);
		// shows the URL and turns Go into Stop
		webView.setUrl(url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		webView.isLoading = false;
		webView.setUrl(url);
		// Only finished loads reach type assist; the tests expect a load that fails first, after
		// clearRequestedUrl, to stay out.
		webView.addUrlToTypeAssist();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Util.log("ON error: " + description);
		webView.clearRequestedUrl();
	}

	//*### AD-BLOCK ---------------------------------------------------------------------------------------------------*
	// null lets the request through; a blocked one gets the placeholder image or an empty answer.
	// WebViewClient's WebResourceRequest overload hands its URL on to this one.
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (!Settings.getSetting(Settings.PREF_AB_ENABLED) || webView.isDisabledAdBlockForThisPage) {
			// Nothing is logged on this path, so the link log holds only checked requests.
			return null;
		}
		boolean isBlocked = isBlocked(url);
		Settings.data.linksAddRequestedLink(url, isBlocked ? MbmData.STATE_BLOCKED : MbmData.STATE_ALLOWED);
		if (!isBlocked) {
			return null;
		}
		if (isImage(url) && Settings.getSetting(Settings.PREF_WS_SHOW_AB_IMAGE)) {
			// still an image, so that it can be long-pressed for the ad-block options
			return new WebResourceResponse("image/png", null, webView.getResources().openRawResource(R.drawable.ab_image));
		}
		// Zero bytes, so the page gets an empty body rather than the resource.
		return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
	}

	private boolean isBlocked(String url) {
		// The order decides: the fixed blacklist beats everything, and the fixed whitelist beats
		// the filter lists. The social and image rules apply only while their settings are on.
		if (Settings.data.isExistInAbBlackDomainFixed(url)) {
			return true;
		}
		if (isMatchAny(url, Settings.data.getAbWhiteDomainsFixed())) {
			return false;
		}
		return isMatchAny(url, Settings.data.getAbBanFilterList())
				|| (Settings.getSetting(Settings.PREF_WS_BLOCK_AB_SOCIAL) && isMatchAny(url, Settings.data.getAbSocialFilterList()))
				|| (Settings.getSetting(Settings.PREF_WS_BLOCK_AB_IMAGES) && isImage(url)
						&& !Settings.data.getAbWhiteDomains().contains(Util.getDomainFromUrl(url)));
	}

	private static boolean isMatchAny(String url, ArrayList<String> entries) {
		for (String entry : entries) {
			if (isMatch(url, entry)) {
				return true;
			}
		}
		return false;
	}

	// the entry stands in the URL; '*' in it stands for any run of characters
	private static boolean isMatch(String url, String entry) {
		int pos = 0;
		for (String part : entry.split("\\*")) {
			pos = url.indexOf(part, pos);
			if (pos < 0) {
				return false;
			}
			pos += part.length();
		}
		return true;
	}

	private static boolean isImage(String url) {
		// Only the path counts, lowercased, so a query after "p.PNG" does not hide the ending; a
		// URL without a path gives "" and is no image.
		String path = Util.toString(Uri.parse(url).getPath()).toLowerCase();
		for (String ending : IMAGE_ENDINGS) {
			if (path.endsWith(ending)) {
				return true;
			}
		}
		return false;
	}
}
