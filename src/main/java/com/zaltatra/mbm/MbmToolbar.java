/*
 * Builds one image button per entry in ICONS, each placed by its left margin inside a
 * bottom-aligned frame, and passes each click to the matching MbmActivity action. The activity
 * reruns reLayout from showBars when settings change, which recolours the bar and shows or hides
 * Exit.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Bottom bar: Back, Forward, Home, Reload, Menu and Exit, the last shown while exit_show is on.
 */
public class MbmToolbar extends FrameLayout implements View.OnClickListener {
	/**
	 * Indexes into buttons and ICONS, in left-to-right order.
	 */
	private static final int BACK = 0;
	private static final int FORWARD = 1;
	private static final int HOME = 2;
	private static final int RELOAD = 3;
	private static final int MENU = 4;
	private static final int EXIT = 5;
	private static final int ICONS[] = {R.drawable.back_selector, R.drawable.forward_selector, R.drawable.home_selector,
		R.drawable.reload_selector, R.drawable.menu_selector, R.drawable.exit_selector};

	private MbmActivity mbmActivity;
	private ImageButton buttons[];

	public MbmToolbar(Context context) {
		super(context);

		mbmActivity = (MbmActivity) context;
		// TOOLBAR_ICONS_COUNT must be 6: a larger count overruns ICONS, and a smaller one leaves
		// buttons[EXIT] out of range.
		buttons = new ImageButton[MbmLayoutManager.TOOLBAR_ICONS_COUNT];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new ImageButton(context);
			buttons[i].setImageResource(ICONS[i]);
			buttons[i].setBackgroundColor(Color.TRANSPARENT);
			buttons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			buttons[i].setPadding(0, 0, 0, 0);
			buttons[i].setOnClickListener(this);
			addView(buttons[i]);
		}

		reLayout();
	}

	public void reLayout() {
		setBackgroundColor(Settings.getBarBgrColor());
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MbmLayoutManager.BAR_Y, Gravity.BOTTOM));

		// ICON_X_TB_SIZE wide, ICON_X_TB_OFFSET apart, so the icons' centres spread evenly
		for (int i = 0; i < buttons.length; i++) {
			FrameLayout.LayoutParams pButton = new FrameLayout.LayoutParams(MbmLayoutManager.ICON_X_TB_SIZE, MbmLayoutManager.BAR_Y);
			// Example with icons 40 wide and an offset of 20: margins are 10, 70, 130 and so on,
			// each button 60 past the one before.
			pButton.leftMargin = MbmLayoutManager.ICON_X_TB_OFFSET / 2 + i * (MbmLayoutManager.ICON_X_TB_SIZE + MbmLayoutManager.ICON_X_TB_OFFSET);
			buttons[i].setLayoutParams(pButton);
		}
		// Hiding Exit leaves the other buttons where they are, since every margin is absolute.
		buttons[EXIT].setVisibility(Settings.getSetting(Settings.PREF_WS_EXIT_SHOW) ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == buttons[BACK]) {
			mbmActivity.goHistory(-1);
		} else if (v == buttons[FORWARD]) {
			mbmActivity.goHistory(1);
		} else if (v == buttons[HOME]) {
			mbmActivity.showHomePage();
		} else if (v == buttons[RELOAD]) {
			mbmActivity.onReloadCurrentPage();
		} else if (v == buttons[MENU]) {
			mbmActivity.openOptionsMenu();
		} else if (v == buttons[EXIT]) {
			// Saved here as well as in onPause.
			mbmActivity.saveData();
			mbmActivity.finish();
		}
	}
}
