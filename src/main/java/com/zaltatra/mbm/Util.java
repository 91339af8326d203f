/*
 * Static helpers used across the app: debug logging, plus toasts and an Ok dialog shown through
 * the context kept by MbmApp. The rest is string work on URLs and file names. Every string helper
 * maps null to "" first, so none returns null.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;

public class Util {

	public static void log(String text) {
		// Silent unless Settings.DEBUG_MODE is on.
		if (Settings.DEBUG_MODE) {
			Log.d("MBM", text);
		}
	}

	public static void msg(String text) {
		// Uses MbmApp's context, so MbmApp.onCreate must have run.
		Toast.makeText(MbmApp.getContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void msgWarning(String text) {
		Toast.makeText(MbmApp.getContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void msgWarningLong(String text) {
		Toast.makeText(MbmApp.getContext(), text, Toast.LENGTH_LONG).show();
	}

	public static void msgOkDialog(Context context, String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(title);
		builder.setMessage(text);
		// A null listener just closes the dialog.
		builder.setPositiveButton("Ok", null);
		builder.create().show();
	}

	// null becomes ""
	public static String toString(String s) {
		return s == null ? "" : s;
	}

	// null becomes "", and blanks around the text are dropped
	public static String getSafeString(String s) {
		return toString(s).trim();
	}

	// "http://a.example/x.png" gives "a.example"; "" when the URL has no server
	public static String getDomainFromUrl(String url) {
		return toString(Uri.parse(toString(url)).getHost());
	}

	// icon file of the bookmark at this position, in the app's files dir
	public static String getBmpFileName(Context context, String url, int position) {
		// Position 3 gives a name like bm3_ followed by the hex hash of the URL and .png, so the
		// name depends on both position and URL.
		return new File(context.getFilesDir(), "bm" + position + "_" + Integer.toHexString(toString(url).hashCode()) + ".png").getPath();
	}

	// the file name of a Content-Disposition header, "" when it gives none
	public static String getFileNameFromDownloadRequest(String contentDisposition) {
		String cd = toString(contentDisposition);
		int pos = cd.toLowerCase().indexOf("filename=");
		if (pos < 0) {
			return "";
		}
		// For attachment; filename="report.pdf", the text after the 9 characters of filename= is
		// cut at the first ';' and its quotes are dropped, giving report.pdf. The key is found in
		// any letter case.
		return cd.substring(pos + 9).split(";")[0].replace("\"", "").trim();
	}

	public static String getDownloadFileNameFromUrl(String url) {
		return URLUtil.guessFileName(url, null, null);
	}

	// drops the characters that a file name cannot hold
	public static String stripFileName(String name) {
		// Removes backslash, slash, colon, star, question mark, double quote, angle brackets and
		// bar, then trims.
		return toString(name).replaceAll("[\\\\/:*?\"<>|]", "").trim();
	}

	// "example.com/ " gives "example.com"
	public static String trimUrl(String url) {
		String s = toString(url).trim();
		// Only one trailing slash is removed: "a//" gives "a/".
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}
}
