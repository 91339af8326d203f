/*
 * Shows the stored bookmarks as a single-choice list that runs inside the activity that creates
 * it. A tap opens the bookmark at that position. A long press records the position and opens a
 * dialog whose move, rename and delete options are built for it. The chosen option is found again
 * by index in the same shared option list, then sent to the activity. loadList builds a new
 * adapter from the current bookmark data each time it is called.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MbmBookmarksView extends ListView{
	private MbmActivity mbmActivity;
	private final static String DELETE = "DELETE";
	private final static String UP = "Move up";
	private final static String DOWN = "Move down";
	private final static String TOP = "Move on top";
	private final static String BOTTOM = "Move to botttom";
	private final static String RENAME = "Rename";
	
	private int selectedItem;
	private ArrayList<CharSequence> arrOptions;
	
	public MbmBookmarksView(Context context) {
		super(context);
	    // The constructor requires the Context to be an MbmActivity, or this cast throws
	    // ClassCastException.
	    mbmActivity = (MbmActivity)context;
		loadList();
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(3);
		setFadingEdgeLength(0);
	    
		this.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mbmActivity.openBookmark(position);
			}
	    });
		this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog callback only reports which option was picked, so the bookmark's
				// position is kept here for runSelection.
				MbmBookmarksView.this.selectedItem = position;
				launchSelectionDlg(position);
				return true;
			}
	    });
		reLayout();
	}
	
	public void reLayout(){
		// The background is only set for a black bar colour; other colours leave it as it is.
		if(Settings.getBarBgrColor() == Color.BLACK)
			setBackgroundResource(R.drawable.bm_bgr);
	}
	
	/**
	 * The list is reused on each call. Example with 5 bookmarks at pos 2: UP, DOWN, TOP (pos>=2),
	 * BOTTOM (2<=5-3), RENAME, DELETE. At pos 1, TOP is left out because UP already reaches the
	 * top.
	 */
	private CharSequence[] getOptions(int pos){
		if(arrOptions == null)
			arrOptions = new ArrayList<CharSequence>();
		else
			arrOptions.clear();
		int count = Settings.data.getBookmarksCount();
		
		if(count==1){
			arrOptions.add(RENAME);
			arrOptions.add(DELETE);
		}else if(pos==0){ //first bookmark
			arrOptions.add(DOWN);
			// With exactly two bookmarks, DOWN already reaches the last place, so BOTTOM would
			// repeat it.
			if(count>2)
				arrOptions.add(BOTTOM);
			arrOptions.add(RENAME);
			arrOptions.add(DELETE);
		}else if(pos==count-1){ //last bookmark
			arrOptions.add(UP);
			if(count>2)
				arrOptions.add(TOP);
			arrOptions.add(RENAME);
			arrOptions.add(DELETE);
		}else{//some bookmark in the middle
			arrOptions.add(UP);
			arrOptions.add(DOWN);
			if(pos>=2)
				arrOptions.add(TOP);
			if(pos<=count-3)
				arrOptions.add(BOTTOM);
			arrOptions.add(RENAME);
			arrOptions.add(DELETE);
		}
		
		// The array keeps the list's order, so the dialog's item index maps straight back into
		// arrOptions.
		return arrOptions.toArray(new CharSequence[arrOptions.size()]);
	}
	
	private void runSelection(int index){
		// This relies on arrOptions being unchanged since the dialog was built. The cast holds
		// because only the String constants are ever added.
		String selected = (String) arrOptions.get(index);
		if(selected.equals(DELETE))
			mbmActivity.deleteBookmark(selectedItem);
		else if(selected.equals(DOWN))
			mbmActivity.moveBookmark(selectedItem +1, selectedItem);
		else if(selected.equals(UP))
			mbmActivity.moveBookmark(selectedItem, selectedItem -1);
		else if(selected.equals(TOP))
			mbmActivity.moveBookmark(selectedItem, 0);
		else if(selected.equals(BOTTOM))
			mbmActivity.moveBookmark(selectedItem, Settings.data.getBookmarksCount());
		else if(selected.equals(RENAME))
			mbmActivity.renameBookmark(selectedItem);
	}
	
	private void launchSelectionDlg(int pos){
	      Builder builder;
	      final CharSequence[] items = getOptions(pos);

	      // The themed Builder constructor is used only on API levels from HONEYCOMB_MR2 up; older
	      // devices get the default dialog look.
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	  builder = new Builder(mbmActivity, AlertDialog.THEME_HOLO_DARK);
	      } else {
	    	  builder = new Builder(mbmActivity);
	      }

	      builder.setItems(items, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int item) {
	              runSelection(item);
	          }
	      });

	      AlertDialog alert = builder.create();
	      alert.show();		
	}
	
	public void loadList(){
		// Titles are copied once here, so rows show the titles as they were when loadList last
		// ran.
		ArrayList<String> arrTitles = new ArrayList<String>();
		int bmCount = Settings.data.getBookmarksCount();
		for (int i = 0; i < bmCount; i++) {
			MbmBookmark bm = Settings.data.getBookmarkAt(i);
			arrTitles.add(bm.getText());
		}
		BookmarksArrayAdapter adapter = new BookmarksArrayAdapter(mbmActivity, arrTitles.toArray(new String[arrTitles.size()]));
		setAdapter(adapter);	
	}
	
	private class BookmarksArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] values;

		  public BookmarksArrayAdapter(Context context, String[] values) {
			super(context, R.layout.bookmarks_layout, values);
			this.context = context;
			this.values = values;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A new row is inflated on every call, and convertView is not reused.
		    View rowView = inflater.inflate(R.layout.bookmarks_layout, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.label);
		    textView.setTextSize(MbmLayoutManager.TEXT_SIZE);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		    imageView.getLayoutParams().height = MbmLayoutManager.BM_ICON_SIZE;
		    imageView.getLayoutParams().width = MbmLayoutManager.BM_ICON_SIZE;
		    textView.setText(values[position]);

		    try{
		    	// The icon is read live from the bookmark data by position. A null icon, or any
		    	// exception while fetching it, falls back to the bundled mbm_icon.
		    	Bitmap icon = Settings.data.getBookmarkAt(position).getIcon();
		    	if(icon == null){
		    		icon = BitmapFactory.decodeResource(mbmActivity.getResources(), R.drawable.mbm_icon);
		    	}
		    	imageView.setImageBitmap(icon);
		    }catch(Exception ex){
		    	imageView.setImageBitmap(BitmapFactory.decodeResource(mbmActivity.getResources(), R.drawable.mbm_icon));
		    }
		    
		    return rowView;
		  }
	}
	
}
