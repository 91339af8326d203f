/*
 * One tab's record: list index, URL, and web view (null until created).
 */
package com.zaltatra.mbm;

public class MbmPage {
	public int id;
	public String url;
	public MbmWebView webView;
}
