/*
 * A bar with a bookmarks button on the left, a centered address field and a run/stop button on the
 * right, placed by gravity inside a FrameLayout. reLayout sizes the bar and its children from
 * MbmLayoutManager values and must be called again after those change. onUpdateGoIcon swaps the
 * right button's image according to the current page's loading state. Button clicks go to
 * MbmActivity: addToBookmarks, or onRun with the address text.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class MbmAddressBar extends FrameLayout implements View.OnClickListener {

	private MbmActivity mbmActivity;
	private MbmAddress address;
	private ImageButton btnBookmarks;
	private ImageButton btnRun;
	
	public MbmAddressBar(Context context) {
		super(context);
		
		// The context must be an MbmActivity; the cast fails otherwise.
		mbmActivity = (MbmActivity) context;
		setBackgroundColor(Settings.getBarBgrColor());
		
		btnBookmarks = new ImageButton(context);
		btnBookmarks.setBackgroundResource(R.drawable.bookmarks_selector);
		btnBookmarks.setOnClickListener(this);
		btnBookmarks.setScaleType(ImageView.ScaleType.FIT_XY);
		btnBookmarks.setAdjustViewBounds(false);
		// Children are added left button, address, right button; FrameLayout draws later children
		// on top where they overlap.
		addView(btnBookmarks);
		
		address = new MbmAddress(context);
		addView(address);		
				
		btnRun = new ImageButton(context);
		btnRun.setBackgroundResource(R.drawable.go_selector);		
		btnRun.setOnClickListener(this);
		btnRun.setScaleType(ImageView.ScaleType.FIT_XY);
		btnRun.setAdjustViewBounds(false);
		addView(btnRun);
		
		// Runs last because it sets layout params on all three children.
		reLayout();
		
	}
	
	@Override
	public void onClick(View v) {
					
		// Compares view identity to tell the two buttons apart.
		if(v == btnBookmarks)		
		{	
			mbmActivity.addToBookmarks();
		}
		else if(v == btnRun)		{
			mbmActivity.onRun(address.getText().toString());
		}
	}

	public void reLayout() {
		
		
		// bar
		this.setBackgroundColor(Settings.getBarBgrColor());
		// Re-applied here so a changed TEXT_SIZE takes effect on relayout.
		address.setTextSize(MbmLayoutManager.TEXT_SIZE);
		FrameLayout.LayoutParams pLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MbmLayoutManager.BAR_Y);
		// The bar is BAR_Y tall and has a top margin of BAR_Y.
		pLayout.setMargins(0, MbmLayoutManager.BAR_Y, 0, 0);
		this.setLayoutParams(pLayout);
		
		// bookmarks
		FrameLayout.LayoutParams pBookmarks = new FrameLayout.LayoutParams(MbmLayoutManager.BAR_Y, MbmLayoutManager.BAR_Y);
		pBookmarks.setMargins(MbmLayoutManager.ICON_X_AB_OFFSET, 0, MbmLayoutManager.ICON_X_AB_OFFSET, 0);
		pBookmarks.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		btnBookmarks.setLayoutParams(pBookmarks);
		
		// address
		FrameLayout.LayoutParams pAddress = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, MbmLayoutManager.BAR_Y);
		pAddress.setMargins(0, MbmLayoutManager.ADDRESS_Y_OFFSET, 0, MbmLayoutManager.ADDRESS_Y_OFFSET);
		// The BAR_Y height given to the constructor is overwritten: the field ends up ADDRESS_X
		// wide and ADDRESS_Y tall.
		pAddress.width = MbmLayoutManager.ADDRESS_X;
		pAddress.height = MbmLayoutManager.ADDRESS_Y;
		pAddress.gravity = Gravity.CENTER; 
		address.setLayoutParams(pAddress);
		
		// go
		FrameLayout.LayoutParams pRun = new FrameLayout.LayoutParams(MbmLayoutManager.BAR_Y, MbmLayoutManager.BAR_Y);
		pRun.setMargins(MbmLayoutManager.ICON_X_AB_OFFSET, 0, MbmLayoutManager.ICON_X_AB_OFFSET, 0);
		pRun.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		btnRun.setLayoutParams(pRun);
		
	}
		
	public void setUrl(String url)
	{
		address.setText(url);		
	}

	public void onUpdateGoIcon() {
		// With no current page, the go icon is shown; the stop icon appears only while the current
		// page's isLoading is true.
		if(mbmActivity.pagesManager.currentView() != null && mbmActivity.pagesManager.currentView().isLoading)
		{
			btnRun.setBackgroundResource(R.drawable.stop_selector);
		}
		else
		{			
			btnRun.setBackgroundResource(R.drawable.go_selector);
		}		
	}

	public void updateTypeAssistAdapter() {
		address.updateTypeAssistAdapter();		
		
	}

}
