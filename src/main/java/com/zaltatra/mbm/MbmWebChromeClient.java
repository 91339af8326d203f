/*
 * Forwards WebView chrome events to the owning MbmWebView and its activity: load progress,
 * received favicons, and full-screen video views. Both onShowCustomView overloads call the same
 * onShowVideo and drop the requested orientation.
 */
package com.zaltatra.mbm;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MbmWebChromeClient extends WebChromeClient {
	private MbmWebView webView;
	
	public MbmWebChromeClient(MbmWebView webView) {
		super();
		this.webView = webView;
	}
	
	@Override
    public void onProgressChanged(WebView view, int newProgress) {
		webView.setProgress(newProgress);
	}
	
	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
	    Util.log("ON receive favicon");
	    webView.setRealFavicon(icon);
	}
	
	@Override
	public View getVideoLoadingProgressView() {
	    Util.log("## getVideoProgressView");
	    // Inflated with no parent; whoever receives the view attaches it.
	    return LayoutInflater.from(webView.mbmActivity).inflate(R.layout.progress_video, null);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Util.log("## onShowCustomView");
		webView.mbmActivity.onShowVideo(view, callback);
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
	    Util.log("## onShowCustomView2");	 
	    webView.mbmActivity.onShowVideo(view, callback);
	}

}
