/*
 * A WebView for one browser tab, built with an MbmActivity as its context, that reports its
 * loading state back to that activity and drives its own menus and downloads. The constructor
 * installs the view and chrome clients, applies settings from Settings, and hooks up long clicks
 * and downloads. loadUrl adds a missing scheme, sets the ad-block state and the shared main URL in
 * Settings.data, then loads. A long press asks WebView for the link under the finger; the reply
 * arrives in mHandler, which fills the hit fields used to build the menu, and the chosen row runs
 * through arrOptions. Downloads ask for a file name, queue the file with DownloadManager, and
 * report the result through a broadcast receiver.
 */
package com.zaltatra.mbm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MbmWebView extends WebView implements View.OnLongClickListener {
	
	//*### PUBLIC VARS ------------------------------------------------------------------------------------------------*
	public boolean isLoading = false;
	/**
	 * Cleared by loadUrl and set by clearRequestedUrl; getFavicon reads it to drop the temporary
	 * icon after a failed load.
	 */
	public boolean isWasError = false;
	/**
	 * Recomputed on every loadUrl from the fixed white-page list.
	 */
	public boolean isDisabledAdBlockForThisPage = false;
	
	//*### PRIVATE VARS ------------------------------------------------------------------------------------------------*
	private MbmWebViewClient webClient;
	private MbmWebChromeClient chromeClient;
	/**
	 * The address after scheme fixing in loadUrl, or whatever setUrl last reported.
	 */
	private String url;
	private String requestedUrl;
	/**
	 * Stays -1 until the first setProgress call.
	 */
	private int loadProgress = -1;
	/**
	 * Cleared on each loadUrl, so an icon from the previous page never carries over; the temporary
	 * icon is not cleared.
	 */
	private Bitmap realFavicon = null;
	private Bitmap tempFavicon = null;
    
    public MbmActivity mbmActivity;
	
	//*### CONTEXT MENU ------------------------------------------------------------------------------------------------*
	private static final String NEW_TAB = "Open in new tab";
	private static final String NEW_BGR = "Open in background";
	private static final String COPY_LINK = "Copy link";
	private static final String COPY_IMG_LINK = "Copy image link";
	private static final String DOWNLOAD = "Download";
	private static final String AB_OPTIONS = "Ad-block options";
	private static final String AB_ALLOW_PAGE = "Show all content on this page";
	private static final String AB_ALLOW_DOMAIN = "Allow images from this server";
	private static final String AB_BLOCK_PAGE = "Enable Ad-block for this page";
	private static final String AB_BLOCK_DOMAIN = "Block images from this server";
	private static final String SHARE_LINK = "Share link";
	private static final String SHARE_IMG_LINK = "Share image link";

	/**
	 * The hit fields are shared state: onLongClick and mHandler fill them, and the dialogs and
	 * their click handlers read them later.
	 */
	private WebView.HitTestResult hitRes;
	private String hitUrl;
	private String hitTitle;
	private String hitPictureUrl;
	private String downloadUrl;
	private String downloadFileName;
	/**
	 * Keeps the exact rows shown in the menu, because runSelection maps the clicked index back
	 * through this list.
	 */
	private ArrayList<CharSequence> arrOptions;

	private ArrayList<CharSequence> arrAbOptions;
	/**
	 * Stays null until the first download, then holds the single receiver this view registers.
	 */
	private BroadcastReceiver downloadReceiver;

	//*############# MBMCONSTRUCTOR ------------------------------------------------------------------------------------*
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public MbmWebView(Context context) {
		super(context);
		// Throws ClassCastException unless the context is an MbmActivity; this must come before
		// applyNewWebSettings, which uses mbmActivity.
		mbmActivity = ((MbmActivity) context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		
		webClient = new MbmWebViewClient(this);
		this.setWebViewClient(webClient);
		
		chromeClient = new MbmWebChromeClient(this); 
		this.setWebChromeClient(chromeClient);
		
		applyNewWebSettings();
		
		this.setLongClickable(true);
        this.setOnLongClickListener(this);
		
        this.setDownloadListener(new DownloadListener() {
			// Handles downloads started by the page itself, which skip the long-press menu.
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Util.log("#DOWNLOAD: " + url);
				Util.log("content: " + contentDisposition);
				// this is when we click directly on download link in HTML page
				downloadUrl = url;
				// The name is taken from the Content-Disposition header first, and from the URL
				// only when the header gives an empty name.
				downloadFileName = Util.getFileNameFromDownloadRequest(contentDisposition);
				if (downloadFileName.equals("")) {
					downloadFileName = Util.getDownloadFileNameFromUrl(url);
				}
				askForDownload();
			}
		});
                
        // Clears the shared main URL in Settings.data; loadUrl sets it again before every load.
        Settings.data.linksSetMainUrl(""); // <<<---- CRITICAL
	}
	
	//*### APPLY NEW WEB SETTINGS --------------------------------------------------------------------------------------*
	public void applyNewWebSettings() {
		// Safe to call again on a live view: each call re-reads every setting, so a change shows
		// up on the next page.
		WebSettings ws = this.getSettings();
		
		// The WebView's built-in agent string is stored only on the first call and is used later
		// as the mobile agent.
		if (Settings.defaultUserAgent.equals("")) {
			Settings.defaultUserAgent = ws.getUserAgentString();
		}

		// Incognito turns off every cache and storage the page could keep; the other branch points
		// caches at fixed paths first and then enables them.
		if (Settings.getSetting(Settings.PREF_WS_INCOGNITO_MODE)) {
			ws.setAppCacheEnabled(false);
			ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
			ws.setDatabaseEnabled(false);
			ws.setDomStorageEnabled(false);
			ws.setSaveFormData(false);
			ws.setSavePassword(false);			
		} else {
			ws.setAppCachePath(Settings.CACHE_DB);
			// 1024 * 1024 * 10 = 10,485,760 bytes.
			ws.setAppCacheMaxSize(1024 * 1024 * 10); // in bytes
			ws.setDatabasePath(Settings.WEB_DB);

			ws.setAppCacheEnabled(true);
			ws.setCacheMode(WebSettings.LOAD_NORMAL);
			ws.setDatabaseEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setSaveFormData(true);
			ws.setSavePassword(false);
		}
		
        // These setters are used only when the API level is at least HONEYCOMB_MR2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	ws.setAllowContentAccess(true);                
        	ws.setDisplayZoomControls(false);
        	ws.setEnableSmoothTransition(true);
        }

        // without the image setting, images are loaded only over Wi-Fi
        boolean isAllowImages = true;
        // This check runs only when images are turned off, so the on-setting never looks at the
        // network.
        if (Settings.getSetting(Settings.PREF_WS_SHOW_IMAGES) == false) {
        	ConnectivityManager conMan = (ConnectivityManager) mbmActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        	if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
        		isAllowImages = true;
        	} else {
        		isAllowImages = false;
        	}
        }

		ws.setAllowFileAccess(true);
		// The same flag both blocks network images and stops automatic image loading, so the two
		// settings always agree.
		ws.setBlockNetworkImage(!isAllowImages);
		ws.setBlockNetworkLoads(false);
		ws.setBuiltInZoomControls(true);
		ws.setGeolocationEnabled(false);
		ws.setJavaScriptEnabled(Settings.getSetting(Settings.PREF_WS_SHOW_JAVA));
		ws.setJavaScriptCanOpenWindowsAutomatically(false);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setLightTouchEnabled(true);
		ws.setLoadWithOverviewMode(true);
		ws.setLoadsImagesAutomatically(isAllowImages);
		ws.setPluginState(Settings.getSetting(Settings.PREF_WS_SHOW_FLASH) ? WebSettings.PluginState.ON : WebSettings.PluginState.ON_DEMAND);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setSupportMultipleWindows(false);
		ws.setSupportZoom(true);
		ws.setUseWideViewPort(true);
		
		// Mobile mode uses the agent string cached above; otherwise the fixed desktop string is
		// used.
		if (Settings.getSetting(Settings.PREF_MOBILE_MODE)) {
			ws.setUserAgentString(Settings.defaultUserAgent); // mobile			
		} else {
			ws.setUserAgentString(Settings.desktopUserAgent); // desktop PC
		}
		
		this.setInitialScale(Settings.getZoom());
		
		// night mode: colour inversion through the hidden WebSettingsClassic.setProperty
		if (Settings.getSetting(Settings.PREF_WS_NIGHT_MODE)) {
            try {
                Class<?> clsWebSettingsClassic = mbmActivity.getClassLoader().loadClass("android.webkit.WebSettingsClassic");
                Method md = clsWebSettingsClassic.getMethod("setProperty", String.class, String.class);
                md.invoke(this.getSettings(), "inverted", "true");
                md.invoke(this.getSettings(), "inverted_contrast", "1");
            } catch (Exception e) {}
			this.setBackgroundColor(Color.BLACK);
		} else if (Settings.NIGHT_MODE_CHANGED) {
			Settings.NIGHT_MODE_CHANGED = false;
            try {
                Class<?> clsWebSettingsClassic = mbmActivity.getClassLoader().loadClass("android.webkit.WebSettingsClassic");
                Method md = clsWebSettingsClassic.getMethod("setProperty", String.class, String.class);
                md.invoke(this.getSettings(), "inverted", "false");
            } catch (Exception e) {}
			this.setBackgroundColor(Color.WHITE);
		}
	}
	
	//*### ONTOUCHEVENT (FULLSCREEN MODE) -----------------------------------------------------------------------------*
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// In fullscreen every touch hides the bars, and the event still goes on to normal WebView
		// handling.
		if (Settings.getSetting(Settings.PREF_WS_FULLSCREEN)) {
			mbmActivity.hideBars();
		}
		return super.onTouchEvent(ev);
	}
	
	//*### SET PROGRESS FOR A WEBVIEW ---------------------------------------------------------------------------------*
	public void setProgress(int value) {
		// Stores the value for getLoadProgress and passes this view along so the activity can tell
		// which tab is reporting.
		loadProgress = value;
		mbmActivity.showProgress(this, value);
	}
	
	// just get the current progress
	public int getLoadProgress() {
		return loadProgress;
	}
	
	//*### SET REAL/TEMP FAVICONS (PROGRESSBAR/LOADING ICON) ----------------------------------------------------------*
	public void setRealFavicon(Bitmap icon) {
		realFavicon = icon;
		// The boolean tells the activity whether the icon is real (true) or temporary (false).
		mbmActivity.onFaviconReceived(true);
	}
	
	public void setTempFavicon(Bitmap icon) {
		tempFavicon = icon;
		mbmActivity.onFaviconReceived(false);
	}

	@Override
    public Bitmap getFavicon() {
        // While loading, the temporary icon is returned. After loading, the real icon is returned
        // if one arrived; without one, the temporary icon is returned unless the load failed, in
        // which case the result is null.
        if (isLoading) {
        	return tempFavicon;
        } else {
        	if (realFavicon != null) { 
        		return realFavicon;
        	} else {
        		return (isWasError ? null : tempFavicon);
        	}
        }
	}
	
	//*### URL MANAGEMENT  ---------------------------------------------------------------------------------------------*
	public void setUrl(String url) {
		this.url = url;
		mbmActivity.onUrlChanged(this);		
	}
	
	public String getDisplayUrl() {
		return url != null ? url.replace("http://", "") : "";
	}
	
	@Override
	public void loadUrl(String url) {
		// Per-page state is reset before the new address is worked out.
		requestedUrl = "";
		isWasError = false;
		realFavicon = null;
		this.url = url;
		if (!url.contains("://")) {
			this.url = "http://" + url;
			requestedUrl = url;
		}
		
		if (Settings.getSetting(Settings.PREF_MOBILE_MODE)) {
			WebSettings ws = this.getSettings();
			// The check runs on the raw argument, so the desktop agent is used only for that
			// translate page and any other page gets the mobile one.
			if (url.contains("translate.google.com/#")) {
				ws.setUserAgentString(Settings.desktopUserAgent); // desktop PC					
			} else {
				ws.setUserAgentString(Settings.defaultUserAgent); // mobile			
			}
		}
		
		// checking for AB:
		Settings.data.addAbWhiteDomain(this.url);
		// The white-page check uses the URL after the scheme is added, matching how pages are
		// stored through this.getUrl() elsewhere.
		if (Settings.data.isExistInAbWhitePageFixed(this.url)) {
			Util.log("...WHITE PAGE...: " + this.url);
			isDisabledAdBlockForThisPage = true;
		} else {
			isDisabledAdBlockForThisPage = false;
		}
		// Set before super.loadUrl, so the shared main URL already names the new page when its
		// requests start.
		Settings.data.linksSetMainUrl(this.url); // <<<---- CRITICAL for AB!
		
		super.loadUrl(this.url);
	}
	
	//*### TYPEASSIST -------------------------------------------------------------------------------------------------*
	public void addUrlToTypeAssist() {
		if (Settings.getSetting(Settings.PREF_WS_INCOGNITO_MODE) == false) {
			// Adds only a non-empty typed address, never in incognito, and not while the activity
			// is finishing; the list is saved and its adapter refreshed right away.
			if ((mbmActivity.isFinishingState == false) && (requestedUrl != null) && (requestedUrl.equals("") == false)) {
				Settings.data.addTypeAssistUrl(Util.trimUrl(requestedUrl));
				mbmActivity.saveData();
				mbmActivity.onUpdateTypeAssistAdapter();
			}
		}
	}
	
	public void clearRequestedUrl() {
		// Dropping the typed text means a failed address is never added to type assist.
		requestedUrl = "";
		isWasError = true;		
	}
	
	//*### BOOKMARKS --------------------------------------------------------------------------------------------------*
	public Bitmap getBookmarkIcon() {
		return realFavicon;
	}
	
	public String getBookmarkTitle() {
		String bmTitle = this.getTitle();
		// Falls back to the URL when the page has no title.
		if (bmTitle == null || bmTitle.equals("")) {
			bmTitle = this.getUrl();
		}
		return bmTitle;
	}
	
	public String getBookmarkUrl() {
		return this.getUrl();
	}	
	
    //*HTTP AUTHENTICATION--------------------------------------------------------------------------------------------*/
    @Override
    public String[] getHttpAuthUsernamePassword(String host, String realm) {
    	Util.log("###getHttpAuthUsernamePassword");
        // Returns two empty strings for every host and realm.
        return new String[] {"", ""};
    } 
	
	//*CONTEXT MENU HANDLER (LONG CLICK MENU)--------------------------------------------------------------------------------------------*/
	@Override
    public boolean onLongClick(View v) {
		try {
        	hitRes = this.getHitTestResult();			
        	// Returning false for these types leaves the long press to default WebView handling,
        	// such as text selection in input fields.
        	if ((hitRes.getType() == HitTestResult.UNKNOWN_TYPE) || 
        		(hitRes.getType() == HitTestResult.EDIT_TEXT_TYPE) ||
    			(hitRes.getType() == HitTestResult.GEO_TYPE) ||
    			(hitRes.getType() == HitTestResult.EMAIL_TYPE) ||
    			(hitRes.getType() == HitTestResult.PHONE_TYPE)
        	) {
        		return false;
        	}
    		Message msg = mHandler.obtainMessage();
    		// The reply arrives later and asynchronously in mHandler, which opens the menu; this
    		// method only starts the request.
    		this.requestFocusNodeHref(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			// If the request throws, the menu opens straight away from the hit fields as they
			// stand.
			launchSelectionDlg();
		}


        // Returning true consumes the long press so WebView shows no menu of its own.
        return true;
    }

	// receives the link data requested by requestFocusNodeHref()
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			hitUrl = Util.toString(msg.getData().getString("url"));
			hitTitle = Util.toString(msg.getData().getString("title"));
			hitPictureUrl = Util.toString(msg.getData().getString("src"));
			// The download target is the image source when there is one, otherwise the link, as
			// the checks below set.
			downloadUrl = hitPictureUrl;
			// The title falls back first to the link, then to the hit-test extra.
			if (hitTitle.equals("")) {
				if (hitUrl.equals("") == false) {
					hitTitle = hitUrl;
				} else {
					hitTitle = Util.toString(hitRes.getExtra());
				}
			}
			if (hitUrl.equals("")) {
				hitUrl = Util.toString(hitRes.getExtra()); 
			}
			if (downloadUrl.equals("")) {
				downloadUrl = hitUrl; 
			}
			if (!Util.toString(downloadUrl).equals("")) {
				downloadFileName = Util.getDownloadFileNameFromUrl(downloadUrl);
			}
			launchSelectionDlg();
	    }
	};
	
	private void launchSelectionDlg() {
			final CharSequence[] items = getOptions();
			// With no applicable option, no dialog is shown.
			if (items.length == 0) {
				return;
			}
		    AlertDialog.Builder builder;
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    	builder = new AlertDialog.Builder(mbmActivity, AlertDialog.THEME_HOLO_DARK);
		    } else {
		    	builder = new AlertDialog.Builder(mbmActivity);
		    }
		    builder.setTitle(hitTitle);
		    Util.log("#hitUrl: " + hitUrl);
		    Util.log("#hitTitle: " + hitTitle);
		    Util.log("#hitPictureUrl: " + hitPictureUrl);
		    Util.log("#extra: " + hitRes.getExtra());
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		    	// The clicked index is meaningful only against arrOptions as built for this
		    	// dialog.
		    	public void onClick(DialogInterface dialog, int item) {
		    		runSelection(item);
		    	}
		    });
		    AlertDialog alert = builder.create();
		    alert.show();
	}
	
	private CharSequence[] getOptions() {
		if (arrOptions == null) {
			arrOptions = new ArrayList<CharSequence>();
		} else {
			arrOptions.clear();
		}
		
		int hitResType = hitRes.getType();
		// Link options appear only for anchor and image hits. For an image inside a link with a
		// different source, the order is NEW_TAB, NEW_BGR, COPY_LINK, SHARE_LINK, COPY_IMG_LINK,
		// SHARE_IMG_LINK, then AB_OPTIONS and DOWNLOAD when they apply.
		if ((hitResType == HitTestResult.SRC_ANCHOR_TYPE) || 
			(hitResType == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) ||
			(hitResType == HitTestResult.IMAGE_ANCHOR_TYPE) ||
			(hitResType == HitTestResult.IMAGE_TYPE)) {
		
			if (hitUrl.equals("") == false) {
				arrOptions.add(NEW_TAB);
			    arrOptions.add(NEW_BGR);
			    arrOptions.add(COPY_LINK);
			    arrOptions.add(SHARE_LINK);
			}
			// Image-link rows are left out when the image source equals the link, so no entry
			// appears twice.
			if ((hitPictureUrl.equals("") == false) && (hitPictureUrl.equals(hitUrl) == false)) {
				arrOptions.add(COPY_IMG_LINK);
				arrOptions.add(SHARE_IMG_LINK);
		    }
		}
		
		// Ad-block options need both an image source and ad-block turned on.
		if ((hitPictureUrl.equals("") == false) && Settings.getSetting(Settings.PREF_AB_ENABLED)) {
			arrOptions.add(AB_OPTIONS);
		}
		
		if (downloadUrl.equals("") == false) {
			arrOptions.add(DOWNLOAD);
		}
		
	  	return arrOptions.toArray(new CharSequence[arrOptions.size()]);
	}
	
	private void runSelection(int index) {
	    // Every entry is one of the String constants, so both the cast and the equals checks hold.
	    String selected = (String) arrOptions.get(index);
	    //---------------------------------------------------------------------* NEW TAB
	    if (selected.equals(NEW_TAB)) { 
	    	mbmActivity.openInNewTab(hitUrl);
	    //---------------------------------------------------------------------* NEW BGR
	    } else if (selected.equals(NEW_BGR)) { 
	    	mbmActivity.openInNewTabBgr(hitUrl);
	    //---------------------------------------------------------------------* COPY LINK
	    } else if (selected.equals(COPY_LINK)) { 
        	// Copying to the clipboard is supported only at API level HONEYCOMB_MR2 or higher;
        	// older versions just show a message.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        		ClipboardManager clipboard = (ClipboardManager) mbmActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
        		ClipData clip = ClipData.newPlainText("url", hitUrl);
        		clipboard.setPrimaryClip(clip);
        	} else {
        		Util.msg("Not supported in Android 2.x");
        	}
	    //---------------------------------------------------------------------* COPY IMG LINK
	    } else if (selected.equals(COPY_IMG_LINK)) { 
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        		ClipboardManager clipboard = (ClipboardManager) mbmActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
        		ClipData clip = ClipData.newPlainText("url", hitPictureUrl);
        		clipboard.setPrimaryClip(clip);
        	} else {
        		Util.msg("Not supported in Android 2.x");
        	}
	    //---------------------------------------------------------------------* DOWNLOAD LINK
	    } else if (selected.equals(DOWNLOAD)) { 
	    	askForDownload();
	    //---------------------------------------------------------------------* AB OPTIONS
	    } else if (selected.equals(AB_OPTIONS)) { 
	    	showAbDialog();
	    //---------------------------------------------------------------------* SHARE LINK
	    } else if (selected.equals(SHARE_LINK)) { 
	    	shareVia(hitUrl);
	    //---------------------------------------------------------------------* SHARE IMG LINK
	    } else if (selected.equals(SHARE_IMG_LINK)) { 
	    	shareVia(hitPictureUrl);
	    }
	    
	}
	
	public void shareVia(String shareUrl) {
		// The chooser lets the user pick the app; the URL is sent as plain text.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "Share via");
		i.putExtra(Intent.EXTRA_TEXT, shareUrl);
		mbmActivity.startActivity(Intent.createChooser(i, "Share via"));
	}	
	
	private void showAbDialog() {
		final CharSequence[] items = getAbOptions();
		if (items.length == 0) {
			return;
		}
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			builder = new AlertDialog.Builder(mbmActivity, AlertDialog.THEME_HOLO_DARK);
		} else {
			builder = new AlertDialog.Builder(mbmActivity);
		}
		// The title names both domains, since the choices below act either on the image server or
		// on this page.
		builder.setTitle("Image server: " + Util.getDomainFromUrl(hitPictureUrl) + 
				 		 "\nThis page: " + Util.getDomainFromUrl(this.getUrl()));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				runAbSelection(item);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	private CharSequence[] getAbOptions() {
		if (arrAbOptions == null) {
			arrAbOptions = new ArrayList<CharSequence>();
		} else {
			arrAbOptions.clear();
		}

		// A whitelisted page offers only re-blocking. Otherwise there are two rows: a domain
		// toggle based on the image server's current state, and allowing the whole page.
		if (Settings.data.isExistInAbWhitePageFixed(this.getUrl())) {
			arrAbOptions.add(AB_BLOCK_PAGE);
		} else {
			if (Settings.data.isExistInAbWhiteDomainFixed(hitPictureUrl)) {
				arrAbOptions.add(AB_BLOCK_DOMAIN);
			} else {
				arrAbOptions.add(AB_ALLOW_DOMAIN);
			}
			arrAbOptions.add(AB_ALLOW_PAGE);
		}
		
		return arrAbOptions.toArray(new CharSequence[arrAbOptions.size()]);
	}
	
	private void runAbSelection(int index) {
		String selected = (String) arrAbOptions.get(index);
		
		if (selected.equals(AB_ALLOW_PAGE)) {
			Settings.data.addAbWhitePageFixed(this.getUrl());
		} else if (selected.equals(AB_ALLOW_DOMAIN)) {
			Settings.data.addAbWhiteDomainFixed(hitPictureUrl);
		} else if (selected.equals(AB_BLOCK_PAGE)) {
			Settings.data.removeFromAbWhitePageFixed(this.getUrl());
		} else if (selected.equals(AB_BLOCK_DOMAIN)) {
			Settings.data.removeFromAbWhiteDomainFixed(hitPictureUrl); 
		} else {
			// Unknown choices return early, so they cause no save and no reload.
			return;
		}

		// Save and reload so the changed lists apply; an unmatched choice returns without reloading.
		mbmActivity.saveData();
		mbmActivity.onReloadCurrentPage();
		
	}
	
	private void askForDownload() {
			// The file name field comes from download_dlg_layout and is filled with the cleaned-up
			// name worked out earlier.
			View fileNameView = LayoutInflater.from(mbmActivity).inflate(R.layout.download_dlg_layout, null);
	        AlertDialog.Builder builder;
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    	builder = new AlertDialog.Builder(mbmActivity, AlertDialog.THEME_HOLO_DARK);
		    } else {
		    	builder = new AlertDialog.Builder(mbmActivity);
		    }
	        builder.setTitle("Download to \\" + Environment.DIRECTORY_DOWNLOADS + "\\MiniBrowser\\:");
	        builder.setView(fileNameView);
	        builder.create();
	        final EditText fileName = (EditText) fileNameView.findViewById(R.id.file_name);
	        fileName.setText(Util.stripFileName(downloadFileName));
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int id) {
	            	String name = fileName.getText().toString();
	            	// An empty name starts nothing and only shows a warning.
	            	if (name.length() > 0) {
		            	startDownload(name);
	            	} else {
	            		Util.msg("File name cannot be blank");
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	}
	
	private void startDownload(String fileName) {
		// The receiver is registered before the request is queued, so a fast completion is not
		// missed.
		registerDownloadReceiver();
		try {
			DownloadManager dm = (DownloadManager)mbmActivity.getSystemService(Context.DOWNLOAD_SERVICE);
			// DownloadManager.Request rejects URIs that are not http or https; that is told apart
			// from storage errors below.
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
			// The system notification stays visible, including after completion.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The public Downloads folder is created if missing; the file lands in its MiniBrowser
			// subfolder.
			path.mkdirs();
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MiniBrowser/" + fileName);
			dm.enqueue(request);
			Util.msg("Download started. Watch phone's status bar for download status.");
		} catch (IllegalArgumentException ex) {
			// IllegalArgumentException, such as one from an unsupported URI, shows its own
			// message; any other failure is reported as a directory problem.
			Util.msgWarning("Cannot download: " + ex.getMessage());
		} catch (Exception ex) {
			Util.msgWarning("Cannot find directory for downloads.");
		}
	}
	
	// once per view: says how each download ended
	private void registerDownloadReceiver() {
		// A second call is a no-op, so each view registers at most one receiver.
		if (downloadReceiver != null) {
			return;
		}
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				// When the id extra is missing, -1 matches no download, moveToFirst is false, and
				// the result is reported as failed.
				Cursor c = dm.query(new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
				boolean isDone = c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
				c.close();
				Util.msg(isDone ? "Download complete." : "Download failed.");
			}
		};
		// Registered on the application context rather than the activity.
		MbmApp.getContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
}
