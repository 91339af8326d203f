/*
 * A single-line address field that autocompletes from Settings.data's type-assist list. The Enter
 * key and the IME Go action both send the current text to MbmActivity.onRun. A click selects all
 * the text. The context must be an MbmActivity, because the constructor casts it.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

public class MbmAddress extends AutoCompleteTextView implements View.OnClickListener {

	private MbmActivity mbmActivity;
	
	public MbmAddress(Context context) {
		super(context);
		
		// Throws ClassCastException if the context is not an MbmActivity.
		mbmActivity = (MbmActivity) context;
		
		setCursorVisible(true);
		setTextColor(Color.WHITE);
		setTextSize(MbmLayoutManager.TEXT_SIZE);
		setSingleLine(true);
		setHint("URL or Google or Translate or Wikipedia");
		setHintTextColor(0xff999999);
		setPadding(MbmLayoutManager.ADDRESS_Y_OFFSET, 0, MbmLayoutManager.ADDRESS_Y_OFFSET, 0);
		
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		setSelectAllOnFocus(true);
		setOnClickListener(this);
		// Suggestions appear after the first typed character.
		setThreshold(1);
		setDropDownVerticalOffset(MbmLayoutManager.ADDRESS_DROPDOWN_Y_OFFSET);
		
		// NO_EXTRACT_UI keeps the field itself visible instead of a full-screen editor; ACTION_GO
		// makes the keyboard action arrive in onEditorAction.
		setImeOptions(this.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
		
		updateTypeAssistAdapter();

		
	}
	
	/**
	 * Builds a fresh adapter from the current list, so it must be called again after the list
	 * changes; MbmAddressBar forwards to it.
	 */
	public void updateTypeAssistAdapter() {
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mbmActivity, R.layout.dropdown_item_line, Settings.data.getTypeAssistList());
        setAdapter(adapter);
				
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);		
		int height = bottom-top;
		Util.log("on layout: "+height);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
				
		// Enter is consumed and not passed to super; all other keys get default handling.
		if(keyCode==KeyEvent.KEYCODE_ENTER) 
		{
			mbmActivity.onRun(getText().toString());
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}	
	
	@Override
	public void onEditorAction(int actionCode) 
	{
		// Only the Go action is handled; other actions are ignored and super is not called.
		if(actionCode == EditorInfo.IME_ACTION_GO)
		{
			mbmActivity.onRun(getText().toString());
		}
		
	}


	@Override
	public void onClick(View v) {
		selectAll();
		
	}	

}
