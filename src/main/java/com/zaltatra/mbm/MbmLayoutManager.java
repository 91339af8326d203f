/*
 * Derives pixel sizes for the bars, tabs, icons, progress bar and bookmarks area from the screen
 * size, the density and the big-buttons setting. Results go into static fields that other views
 * read, and those fields stay 0 until calculateLayout runs.
 */
package com.zaltatra.mbm;

public class MbmLayoutManager {
	public static boolean isPortrait;
	public static float TEXT_SIZE;
	
	public static int TOOLBAR_ICONS_COUNT = 6; // number of toolbar icons
	public static int BAR_Y = 0;	
	public static int BM_ICON_SIZE = 0;	
	public static int ICON_X_AB_OFFSET = 0;	
	public static int ICON_X_TB_SIZE = 0;	
	public static int ICON_X_TB_OFFSET = 0;	
	public static int ADDRESS_X = 0;	
	public static int ADDRESS_Y = 0;	
	public static int ADDRESS_Y_OFFSET = 0;	
	public static int ADDRESS_DROPDOWN_Y_OFFSET = 0;	
	public static int TAB_AREA_X = 0;	
	public static int TAB_CLOSE_X = 0;	
	public static int TAB_SIZE_X = 0;	
	public static int NEW_TAB_X = 0;	
	public static int PROGRESS_BAR_Y = 0;	

	public static int BOOKMARKS_X_OFFSET = 0;
	public static int BOOKMARKS_Y_TOP_OFFSET = 0;
	public static int BOOKMARKS_Y_BOTTOM_OFFSET = 0;
	public static int BOOKMARKS_INSIDE_PADDING = 0;

	
	public static void calculateLayout() {
		isPortrait = Settings.SCREEN_Y >= Settings.SCREEN_X;
		
		int base_size_Y = 36;
		TEXT_SIZE = 18f;
		// Big buttons raise the bar base from 36 to 48 dp and the text from 18 to 24.
		if (Settings.getSetting(Settings.PREF_WS_BIGBUTTONS)) {
			base_size_Y = 48;
			TEXT_SIZE = 24f;
		}
		
		// Example: density 1.5 with normal buttons gives BAR_Y 54, BM_ICON_SIZE 37, ADDRESS_Y 43
		// and ADDRESS_Y_OFFSET 5, with integer division truncating each step.
		BAR_Y = (int)(base_size_Y * Settings.DENSITY);
		BM_ICON_SIZE = BAR_Y*7/10;		
		
		ICON_X_AB_OFFSET = 0;
		
		ADDRESS_Y = BAR_Y*8/10;
		ADDRESS_Y_OFFSET = (BAR_Y - ADDRESS_Y)/2;
		// Leaves room for two bar-height icons beside the address field; ICON_X_AB_OFFSET is set
		// to 0 above, so its term adds nothing.
		ADDRESS_X = Settings.SCREEN_X - BAR_Y*2 - ICON_X_AB_OFFSET*4;
		ADDRESS_DROPDOWN_Y_OFFSET = -5;
		
		// A tab is one bar height wide in portrait and 1.5 in landscape, plus a close area one bar
		// wide.
		TAB_AREA_X = isPortrait ? BAR_Y : BAR_Y*15/10;
		TAB_CLOSE_X = BAR_Y;
		TAB_SIZE_X = TAB_AREA_X + TAB_CLOSE_X;
		NEW_TAB_X = BAR_Y;
		
		PROGRESS_BAR_Y = (int)(8*Settings.DENSITY);
		
		// With BAR_Y 54: side offset 5, top offset 113 (two bars plus a tenth), bottom offset 59
		// (one bar plus a tenth).
		BOOKMARKS_X_OFFSET = (BAR_Y/10);
		BOOKMARKS_Y_TOP_OFFSET = BAR_Y*2 + (BAR_Y/10); 
		BOOKMARKS_Y_BOTTOM_OFFSET = BAR_Y + (BAR_Y/10); 
		BOOKMARKS_INSIDE_PADDING = (int)(6*Settings.DENSITY);
		
		ICON_X_TB_SIZE = BAR_Y*2;
		// Leftover width divided evenly per icon. Example: SCREEN_X 1600 and BAR_Y 54 give icons
		// 108 wide and (1600-648)/6 = 158.
		ICON_X_TB_OFFSET = (Settings.SCREEN_X  - ICON_X_TB_SIZE*TOOLBAR_ICONS_COUNT) / TOOLBAR_ICONS_COUNT;
	}
}
