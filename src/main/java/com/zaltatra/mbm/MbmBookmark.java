/*
 * A Serializable bookmark holding an icon, title text and URL; the URL is set only by the
 * constructor, while the icon and text can be replaced later.
 */
package com.zaltatra.mbm;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MbmBookmark implements Serializable {

	private static final long serialVersionUID = 1L;
	private Bitmap icon;
	private String text;
	private String url;

	public MbmBookmark(Bitmap icon, String title, String url) {
		this.icon = icon;
		text = title;
		this.url = url;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public void setIcon(Bitmap bmp) {
		this.icon = bmp;
	}

	public void setText(String title) {
		this.text = title;
	}

}
