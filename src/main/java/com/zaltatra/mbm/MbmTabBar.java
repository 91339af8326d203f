/*
 * Rebuilds the whole row of tab buttons from mbmActivity.pagesManager on every reLayout. Clicks
 * become page selection, removal or creation, followed by mbmActivity.showCurrentPage, which calls
 * reLayout again. Each tab's tag is its index in the pages manager and its close button's tag is
 * -1 - index, so the sign of a tag tells the two apart.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One tab per page (its favicon or the app icon, then its close button) and the new-tab button;
 * more tabs than fit scroll sideways. A tab's tag is its page id, a close button's tag is -1 - id.
 */
public class MbmTabBar extends HorizontalScrollView implements View.OnClickListener {
	private static final int SELECTED_TAB_COLOR = 0x66ffffff;

	private MbmActivity mbmActivity;
	private LinearLayout tabs;
	private ImageButton btnNewTab;

	public MbmTabBar(Context context) {
		super(context);

		mbmActivity = (MbmActivity) context;
		setHorizontalScrollBarEnabled(false);

		tabs = new LinearLayout(context);
		addView(tabs);

		btnNewTab = new ImageButton(context);
		btnNewTab.setBackgroundResource(R.drawable.new_tab_selector);
		btnNewTab.setOnClickListener(this);

		// Runs during construction, so the activity's pagesManager must already exist.
		reLayout();
	}

	public void reLayout() {
		MbmPagesManager pagesManager = mbmActivity.pagesManager;
		setBackgroundColor(Settings.getBarBgrColor());
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MbmLayoutManager.BAR_Y));

		// Also detaches btnNewTab, which is reused and must have no parent before it is added
		// again at the end.
		tabs.removeAllViews();
		for (int i = 0; i < pagesManager.getPagesCount(); i++) {
			MbmWebView view = pagesManager.getPageAt(i).webView;
			Bitmap icon = (view != null) ? view.getFavicon() : null;
			ImageButton tab = new ImageButton(getContext());
			if (icon != null) {
				tab.setImageBitmap(icon);
			} else {
				tab.setImageResource(R.drawable.mbm_icon);
			}
			tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The selected tab gets a translucent white background and the others none.
			tab.setBackgroundColor(pagesManager.isPageSelected(i) ? SELECTED_TAB_COLOR : Color.TRANSPARENT);
			tab.setPadding(MbmLayoutManager.ADDRESS_Y_OFFSET, MbmLayoutManager.ADDRESS_Y_OFFSET,
					MbmLayoutManager.ADDRESS_Y_OFFSET, MbmLayoutManager.ADDRESS_Y_OFFSET);
			tab.setTag(i);
			tab.setOnClickListener(this);
			tabs.addView(tab, new LinearLayout.LayoutParams(MbmLayoutManager.TAB_AREA_X, MbmLayoutManager.BAR_Y));

			ImageButton btnClose = new ImageButton(getContext());
			btnClose.setBackgroundResource(R.drawable.tab_close_selector);
			// Index 0 gives -1 and index 2 gives -3, never 0 or more, so close tags stay apart
			// from tab tags.
			btnClose.setTag(-1 - i);
			btnClose.setOnClickListener(this);
			tabs.addView(btnClose, new LinearLayout.LayoutParams(MbmLayoutManager.TAB_CLOSE_X, MbmLayoutManager.BAR_Y));
		}
		tabs.addView(btnNewTab, new LinearLayout.LayoutParams(MbmLayoutManager.NEW_TAB_X, MbmLayoutManager.BAR_Y));
	}

	@Override
	public void onClick(View v) {
		MbmPagesManager pagesManager = mbmActivity.pagesManager;
		if (v == btnNewTab) {
			pagesManager.createNewPage();
		} else if ((Integer) v.getTag() >= 0) {
			pagesManager.selectPage((Integer) v.getTag());
		} else {
			// Tag -3 gives back -1 - (-3) = 2.
			pagesManager.removePage(-1 - (Integer) v.getTag());
		}
		mbmActivity.showCurrentPage();
	}
}
