/*
 * Builds the start screen shown in place of a web page: a logo pinned bottom-right, a bookmarks
 * list, and a white text panel that shows either a command help sheet or a "no bookmarks" notice.
 * The constructor creates the three children and then hands off to reLayout. reLayout re-reads
 * colors and the logo from Settings and sizes from the offsets in MbmLayoutManager, so
 * MbmLayoutManager.calculateLayout must have run first. It also decides whether the bookmarks list
 * or the text panel is visible.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MbmHomePage extends FrameLayout {
	private ImageView logo;
	private MbmBookmarksView bookmarks;
	private TextView translateTable;
	private MbmActivity mbmActivity;
	
	public MbmHomePage(Context context) {
		super(context);
		// The cast requires the context to be an MbmActivity; any other context throws
		// ClassCastException here.
		mbmActivity  = (MbmActivity)context;
		logo = new ImageView(context);
		logo.setImageResource(Settings.getHomepageLogo());
		addView(logo);
		
		bookmarks = new MbmBookmarksView(context);
		addView(bookmarks);
		
		translateTable = new TextView(context);
		addView(translateTable);
		translateTable.setTextColor(Color.WHITE);		
		
		reLayout();
	}
	
	public void reLayout() {
		setBackgroundColor(Settings.getHomepageBgrColor());
		logo.setImageResource(Settings.getHomepageLogo());
		// The text panel only gets the bm_bgr drawable when the bar color is black; otherwise
		// resource 0 clears its background.
		if (Settings.getBarBgrColor() == Color.BLACK) {
			translateTable.setBackgroundResource(R.drawable.bm_bgr);
		} else {
			translateTable.setBackgroundResource(0);
		}
		
		LayoutParams pLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pLayout.setMargins(0, 0, 0, 0);                                      
		setLayoutParams(pLayout);
		
		LayoutParams pLogo = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The logo sits 40 px further in than the bookmarks' side offset and 30 px above their
		// bottom offset.
		pLogo.setMargins(0, 0, MbmLayoutManager.BOOKMARKS_X_OFFSET+40, MbmLayoutManager.BOOKMARKS_Y_BOTTOM_OFFSET+30);
		pLogo.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		logo.setLayoutParams(pLogo);
		
		LayoutParams pBookmarks = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pBookmarks.setMargins(MbmLayoutManager.BOOKMARKS_X_OFFSET, MbmLayoutManager.BOOKMARKS_Y_TOP_OFFSET, 
				MbmLayoutManager.BOOKMARKS_X_OFFSET, MbmLayoutManager.BOOKMARKS_Y_BOTTOM_OFFSET);
		pBookmarks.gravity = Gravity.TOP | Gravity.LEFT;                                         
		bookmarks.setPadding(MbmLayoutManager.BOOKMARKS_INSIDE_PADDING, MbmLayoutManager.BOOKMARKS_INSIDE_PADDING, 
				MbmLayoutManager.BOOKMARKS_INSIDE_PADDING, MbmLayoutManager.BOOKMARKS_INSIDE_PADDING);
		bookmarks.setLayoutParams(pBookmarks);
		bookmarks.reLayout();

		// The text panel uses the same margins as the bookmarks list, so both fill the same area;
		// the visibility rules below show at most one of them.
		LayoutParams pTranslateTable = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pTranslateTable.setMargins(MbmLayoutManager.BOOKMARKS_X_OFFSET, MbmLayoutManager.BOOKMARKS_Y_TOP_OFFSET, 
				MbmLayoutManager.BOOKMARKS_X_OFFSET, MbmLayoutManager.BOOKMARKS_Y_BOTTOM_OFFSET);
		pTranslateTable.gravity = Gravity.TOP | Gravity.LEFT;                                         
		translateTable.setPadding(MbmLayoutManager.BOOKMARKS_INSIDE_PADDING*3, MbmLayoutManager.BOOKMARKS_INSIDE_PADDING, 
				MbmLayoutManager.BOOKMARKS_INSIDE_PADDING*3, MbmLayoutManager.BOOKMARKS_INSIDE_PADDING);
		translateTable.setLayoutParams(pTranslateTable);
		
		// -1 means the choice has not been made yet. On the first layout the panel is turned on
		// (1) only when there are no bookmarks, else off (0). The result is stored in the static
		// field, so later calls keep it.
		if (Settings.SHOW_TRANSLATIONS_TABLE == -1) {
			if (Settings.data.getBookmarksCount() <= 0) {
				Settings.SHOW_TRANSLATIONS_TABLE = 1;
			} else {
				Settings.SHOW_TRANSLATIONS_TABLE = 0;
			}
		}
		// When the setting is 1, the help sheet always shows. When it is 0, the list shows if
		// there are bookmarks, else the "NO BOOKMARKS" notice. Example: setting -1 with 3
		// bookmarks becomes 0, so the list is shown.
		if (Settings.SHOW_TRANSLATIONS_TABLE == 1) {
			bookmarks.setVisibility(GONE);
			setTranslationTableText(true);
			translateTable.setVisibility(VISIBLE);
		} else {
			if (Settings.data.getBookmarksCount() <= 0) {
				bookmarks.setVisibility(GONE);
				setTranslationTableText(false);
				translateTable.setVisibility(VISIBLE);
			} else {
				bookmarks.setVisibility(VISIBLE);
				translateTable.setVisibility(GONE);
			}
		}
	}
	
	/**
	 * Only reloads the list and leaves visibility alone; reLayout is what switches between the
	 * list and the notice when the count reaches or leaves zero.
	 */
	public void updateBookmarks() {
		bookmarks.loadList();
	}
	
	/**
	 * true gives the size-12 help sheet; false gives the size-22 notice, whose two leading
	 * newlines push it down from the top.
	 */
	private void setTranslationTableText(boolean isShowText) {		
		if (isShowText) {
			translateTable.setTextSize(12);			
			
			String text = "Translate with Google:";
			text +="\n\"t eg My Text\"  (e - from English, g - to German)";
			text +="\n";
			text +="\nSearch in Wikipedia:";
			text +="\n\"w s My Text\"  (s - in Spanish wikipedia)";
			text +="\n";
			text +="\ne - English";
			text +="\ng - German";
			text +="\ns - Spanish";
			text +="\ni - Italian";
			text +="\nf - French";
			text +="\nr - Russian";
			text +="\nd - Danish";
			text +="\nw - Swedish";
			text +="\nn - Norwegian";
			translateTable.setText(text);
		} else {
			translateTable.setTextSize(22);
			String text = "\n";
			text +="\n  NO BOOKMARKS";
			translateTable.setText(text);
		}		
	}
	
}
