/*
 * Keeps the ordered list of tabs, the index of the selected one, and one shared home page. Page
 * ids always equal list positions: createNewPage appends with id equal to the current size, and
 * removePage renumbers after removing. Web views are created only through initWebView and are
 * sized by setWebViewLayout, which reserves two bar heights above and one below when bars are
 * shown.
 */
package com.zaltatra.mbm;

import android.widget.FrameLayout;

import java.util.ArrayList;

public class MbmPagesManager {
	private MbmActivity mbmActivity;
	private MbmHomePage homePage;
	private ArrayList<MbmPage> pages = null;
	private int selectedId;
	
	public MbmPagesManager(MbmActivity activity) {
		mbmActivity = activity;
		// The field initializer has just set pages to null, so this always creates the list.
		if (pages == null) {
			pages = new ArrayList<MbmPage>();
		}
		// Starts with one selected page, and removePage recreates one, so the list is never left
		// empty.
		createNewPage();
		
		homePage = new MbmHomePage(activity);
	}
	
	public void createNewPage() {
		MbmPage page = new MbmPage();
		page.id = pages.size();
		// A new page becomes the selected one.
		selectedId = page.id;
		pages.add(page);
	}
	
	
	/**
	 * No range check; a bad id only fails later, for example in currentView.
	 */
	public void selectPage(int id) {
		selectedId = id;
	}
	
	/**
	 * The selection shifts down when the removed page is at or before it. Example: pages 0-2 with
	 * 2 selected; removing 1 selects 1, the same page after renumbering. Removing the only page
	 * leaves -1, then a new page is created and the selection is clamped to 0.
	 */
	public void removePage(int id) { 
		if (selectedId >= id) {
			selectedId--;
		}
		
		if (pages.get(id).webView != null) {	
			// Replaces the content with a placeholder before the page is dropped from the list.
			pages.get(id).webView.loadData("closing...", "text/html", "Utf-8");
		}
		
		pages.remove(id);
		
	    	
	    // Renumbers so ids match positions again after the removal.
	    for (int i=0; i<pages.size(); i++) {
	    	pages.get(i).id = i;
	    }
	    if (pages.size() == 0) {
	    	createNewPage();
	    }
		  
	    if (selectedId < 0) {
	    	selectedId = 0;
	    }		
	}
	
	public int getPagesCount() {
		return pages.size(); 
	}
	
	public MbmPage getPageAt(int id) {
		return pages.get(id);
	}
	
	public int getSelectedPageId() {
		return selectedId;
	}
	
	public boolean isPageSelected(int id) {
		return selectedId == id;
	}
	
	public MbmWebView initWebView(int id) {
		MbmWebView webView = new MbmWebView(mbmActivity);
		setWebViewLayout(webView, true);
		mbmActivity.registerForContextMenu(webView);
		
		pages.get(id).webView = webView;
		return webView;
	}
		
	public MbmWebView currentView() {
		return pages.get(selectedId).webView;
	}
	
	public MbmHomePage homeView() {
		return homePage;
	}
	
	/**
	 * Returns an empty string while the selected page has no web view yet.
	 */
	public String getCurrentPageUrl() {
		return currentView() != null ? currentView().getDisplayUrl() : "";
	}
	
	public void updateWebViewSettings() {
		for (MbmPage p : pages) {
			if (p.webView != null) {	
				p.webView.applyNewWebSettings();
			}
		}
	}
	
	public void reLayoutWebViews(boolean isShowBars) {
		for (MbmPage p : pages) {
			if (p.webView != null) {	
				setWebViewLayout(p.webView, isShowBars);
			}
		}
	}
	
	private void setWebViewLayout(MbmWebView view, boolean isShowBars) {
		if (!isShowBars) {
			FrameLayout.LayoutParams pFullScreen = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
					FrameLayout.LayoutParams.FILL_PARENT);
			view.setLayoutParams(pFullScreen);
		} else {
			// Example: SCREEN_Y 800 and BAR_Y 54 give a height of 638 with a 108 top margin,
			// leaving one bar height free at the bottom.
			FrameLayout.LayoutParams pNormScreen = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
					Settings.SCREEN_Y - MbmLayoutManager.BAR_Y*3);
			pNormScreen.setMargins(0, MbmLayoutManager.BAR_Y*2, 0, 0);
			view.setLayoutParams(pNormScreen);
		}
	}
}
