/*
 * Holds the browser's saved user data: typed-URL history, bookmarks with icons, the start page's
 * requested links with their allowed or blocked states, and ad-block filter lists, whitelists and
 * blacklists. Most lists start as null, and a private init helper creates each one on first use,
 * so the public accessors call that helper before touching the list. saveObject first compares the
 * bookmark list size with the count kept in Settings. It then writes the fields in a fixed order
 * through writeObject to the app-private DATA_FILE, storing each bookmark icon as a separate PNG
 * named from its URL and position. getObject reads the same order back through readObject, and
 * adding, deleting and loading bookmarks keep the Settings count in step with the list.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class MbmData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values passed as the state argument of linksAddRequestedLink and stored in arrReqState.
	 */
	public static final int STATE_ALLOWED = 0;
	public static final int STATE_BLOCKED = 1;

	private int version = 1; // Do not change this
	private ArrayList<String> arrTypeAssist = null;
	private ArrayList<MbmBookmark> arrBookmarks = null;

	/* Start page requested urls */
	private ArrayList<String> arrReqUrl = null;
	/**
	 * Parallel to arrReqUrl: index n holds the state of the URL at index n, because
	 * linksAddRequestedLink appends to both lists together.
	 */
	private ArrayList<Integer> arrReqState = null; 
	private String sReqMainUrl = "";
	/* Start page requested urls */

	private ArrayList<String> arrAbBanFilterList = null;
	private ArrayList<String> arrAbSocialFilterList = null;
	private ArrayList<String> arrAbWhiteDomains = null;
	private ArrayList<String> arrAbWhitePagesFixed = null;
	private ArrayList<String> arrAbWhiteDomainsFixed = null;
	private ArrayList<String> arrAbBlackPagesFixed = null;
	private ArrayList<String> arrAbBlackDomainsFixed = null;


	/**
	 * The constructor creates only the fixed white-domain list and resets the Settings bookmark
	 * count to 0. If loading fails before readObject stores its count, the count therefore still
	 * matches the empty bookmark list.
	 */
	public MbmData() {
		initAbWhiteDomainsFixed();
		Settings.setBookmarksCount(0); 
	}

	/* Start page data */ 

	// This is main window url
	public void linksSetMainUrl(String url) {
		// Starts a new page record by storing the main URL and emptying both request lists so they
		// stay index-aligned. It must run before linksAddRequestedLink, which does not create the
		// lists.
		sReqMainUrl = Util.toString(url);
		if (arrReqUrl == null) {
			arrReqUrl = new ArrayList<String>(); 
		} else {
			arrReqUrl.clear();
		}
		if (arrReqState == null) {
			arrReqState = new ArrayList<Integer>(); 
		} else {
			arrReqState.clear();
		}
	}

	// Add one more url
	public void linksAddRequestedLink(String url, int state) {
		arrReqUrl.add(url); 
		arrReqState.add(state);  
	}

	public String linksGetMainUrl() {
		return sReqMainUrl;
	}

	/**
	 * Returns the live list, not a copy, and it is null until linksSetMainUrl has run once.
	 */
	public ArrayList<String> linksGetUrls() {
		return arrReqUrl;
	}

	public ArrayList<Integer> linksGetStates() {
		return arrReqState;
	} 

	/* END Start page data */ 



	/* BEGIN Adblock data */
	public ArrayList<String> getAbBanFilterList() {
		if (arrAbBanFilterList == null) {
			// Built once from the Settings default array into a mutable list, and later calls
			// return that same list. writeObject does not write it, so after each load it starts
			// again from the defaults.
			arrAbBanFilterList = new ArrayList<String>(Arrays.asList(Settings.BANNER_FILTER_LIST));
		}
		return arrAbBanFilterList;
	}

	public ArrayList<String> getAbSocialFilterList() {
		if (arrAbSocialFilterList == null) {
			arrAbSocialFilterList = new ArrayList<String>(Arrays.asList(Settings.SOCIAL_FILTER_LIST));
		}
		return arrAbSocialFilterList;
	}

	private void initAbWhiteDomains() {
		if (arrAbWhiteDomains == null) {
			arrAbWhiteDomains = new ArrayList<String>();
		}
	}

	public ArrayList<String> getAbWhiteDomains() {
		initAbWhiteDomains();
		return arrAbWhiteDomains;
	}

	public void addAbWhiteDomain(String url) {
		initAbWhiteDomains();
		// Only the domain is stored. An empty result from Util.getDomainFromUrl is ignored and
		// duplicates are skipped.
		String domain = Util.getDomainFromUrl(url);
		if (domain.equals("")) return;
		if (!arrAbWhiteDomains.contains(domain)) arrAbWhiteDomains.add(domain);
	}


	// Whitelist and blacklist fixed (user defined)

	private void initAbWhiteDomainsFixed() {
		if (arrAbWhiteDomainsFixed == null) {
			arrAbWhiteDomainsFixed = new ArrayList<String>();
		}
	}

	/**
	 * Appends each Settings.FIXED_WHITE_AB entry that is not already present, changing the given
	 * list in place and returning it.
	 */
	private ArrayList<String> addAbWhiteDomainsFixedDefault(ArrayList<String> array) {
		for (String url : Settings.FIXED_WHITE_AB) {
			if (array.indexOf(url) == -1) array.add(url);
		}
		return array;
	}


	public ArrayList<String> getAbWhiteDomainsFixed() {
		initAbWhiteDomainsFixed();
		// Works on a clone so the built-in defaults appear in the returned list but are never
		// stored in arrAbWhiteDomainsFixed or written to the data file.
		ArrayList<String> allUrls = (ArrayList<String>) arrAbWhiteDomainsFixed.clone();
		return addAbWhiteDomainsFixedDefault(allUrls);
	}

	public void addAbWhiteDomainFixed(String url) {
		initAbWhiteDomainsFixed();
		String domain = Util.getDomainFromUrl(url);
		if (domain.equals("")) return;
		// A domain is kept in only one of the two fixed lists, so adding it here first removes it
		// from the fixed blacklist. The raw url is passed on, and that method derives the same
		// domain from it.
		if (!arrAbWhiteDomainsFixed.contains(domain)) {
			removeFromAbBlackDomainFixed(url);
			arrAbWhiteDomainsFixed.add(domain);
		}
	}

	public boolean isExistInAbWhiteDomainFixed(String url) {
		initAbWhiteDomainsFixed();
		String domain = Util.getDomainFromUrl(url); 
		if (domain.equals("")) return false;
		return arrAbWhiteDomainsFixed.contains(domain);
	}

	public void removeFromAbWhiteDomainFixed(String url) {
		initAbWhiteDomainsFixed();
		String domain = Util.getDomainFromUrl(url);
		if (domain.equals("")) return;
		if (arrAbWhiteDomainsFixed.contains(domain)) {
			// Removes by index, which drops only the first match; the add methods keep entries
			// unique, so one match is all there is.
			arrAbWhiteDomainsFixed.remove(arrAbWhiteDomainsFixed.indexOf(domain));
		}
	}

	public void clearAbWhiteDomainFixed() {
		initAbWhiteDomainsFixed();
		arrAbWhiteDomainsFixed.clear();
	}


	// Blacklist

	private void initAbBlackDomainsFixed() {
		if (arrAbBlackDomainsFixed == null) {
			arrAbBlackDomainsFixed = new ArrayList<String>();
		}
	}	

	public ArrayList<String> getAbBlackDomainsFixed() {
		initAbBlackDomainsFixed();
		// Returns a copy, so changes must go through the add, remove and clear methods.
		return (ArrayList<String>) arrAbBlackDomainsFixed.clone();
	}

	public void addAbBlackDomainFixed(String url) {
		initAbBlackDomainsFixed();
		String domain = Util.getDomainFromUrl(url);
		if (domain.equals("")) return;
		if (!arrAbBlackDomainsFixed.contains(domain)) {
			// Mirror of addAbWhiteDomainFixed: the domain is first taken out of the fixed
			// whitelist.
			removeFromAbWhiteDomainFixed(url);
			arrAbBlackDomainsFixed.add(domain);
		}
	}

	public boolean isExistInAbBlackDomainFixed(String url) {
		initAbBlackDomainsFixed();
		String domain = Util.getDomainFromUrl(url);
		if (domain.equals("")) return false;
		return arrAbBlackDomainsFixed.contains(domain);
	}

	public void removeFromAbBlackDomainFixed(String url) {
		initAbBlackDomainsFixed();
		String domain = Util.getDomainFromUrl(url);
		if (domain.equals("")) return;
		if (arrAbBlackDomainsFixed.contains(domain)) arrAbBlackDomainsFixed.remove(arrAbBlackDomainsFixed.indexOf(domain));
	}

	public void clearAbBlackDomainFixed() {
		initAbBlackDomainsFixed();
		arrAbBlackDomainsFixed.clear();
	}

	// Pages

	private void initAbWhitePagesFixed() {
		if (arrAbWhitePagesFixed == null) {
			arrAbWhitePagesFixed = new ArrayList<String>();
		}
	}	

	public ArrayList<String> getAbWhitePagesFixed() {
		initAbWhitePagesFixed();
		return (ArrayList<String>) arrAbWhitePagesFixed.clone();
	}

	public void addAbWhitePageFixed(String url) {
		initAbWhitePagesFixed();
		// Pages are matched on the whole URL string rather than reduced to a domain.
		String page = Util.toString(url);
		if (page.equals("")) return;
		if (!arrAbWhitePagesFixed.contains(page)) arrAbWhitePagesFixed.add(page);
	}

	public boolean isExistInAbWhitePageFixed(String url) {
		initAbWhitePagesFixed();
		String page = Util.toString(url);
		if (page.equals("")) return false;
		return arrAbWhitePagesFixed.contains(page);
	}

	public void removeFromAbWhitePageFixed(String url) {
		initAbWhitePagesFixed();
		String page = Util.toString(url);
		if (page.equals("")) return;
		if (arrAbWhitePagesFixed.contains(page)) arrAbWhitePagesFixed.remove(arrAbWhitePagesFixed.indexOf(page));
	}

	public void clearAbWhitePageFixed() {
		initAbWhitePagesFixed();
		arrAbWhitePagesFixed.clear();
	}

	/* END Adblock data */



	/* Type assist data */ 
	private void initTypeAssist() {
		if (arrTypeAssist == null) {
			arrTypeAssist = new ArrayList<String>(); 
		}
	}

	private ArrayList<String> addTypeAssistDefault(ArrayList<String> array) {
		for (String url : Settings.TYPE_ASSIST_DEFAULT) {
			// Appends each Settings.TYPE_ASSIST_DEFAULT entry not already present, changing and
			// returning the given list.
			if (array.indexOf(url) == -1) array.add(url);
		}
		return array;
	}

	public void addTypeAssistUrl(String url) {
		initTypeAssist();
		// A repeated URL is moved to the front instead of being duplicated, so the list runs from
		// most recent to least recent.
		int i = arrTypeAssist.indexOf(url);
		if (i > -1) {
			arrTypeAssist.remove(i);
		}
		arrTypeAssist.add(0,url);
	}

	public String[] getTypeAssistList() {
		initTypeAssist();
		// Cloned so the defaults are appended after the user's URLs only in the returned array,
		// never in the saved list.
		ArrayList<String> allUrls = (ArrayList<String>) arrTypeAssist.clone();
		allUrls = addTypeAssistDefault(allUrls);
		return allUrls.toArray(new String[allUrls.size()]);
	}

	public void clearTypeAssist() {
		initTypeAssist();
		arrTypeAssist.clear();
	}
	/* END Type assist data/methods */



	/* Bookmarks data */
	private void initBookmarks() {
		if (arrBookmarks == null) {
			arrBookmarks = new ArrayList<MbmBookmark>(); 
		}
	}

	public void addBookmark(Bitmap icon, String text, String url, boolean isAddSilently, boolean isInsertOnTop) {
		// An empty title or URL is rejected. An existing URL is not added again, and when
		// isAddSilently is false the user gets a message in either case.
		if (Util.getSafeString(text).equals("") || Util.getSafeString(url).equals("")) return;
		initBookmarks();
		for (MbmBookmark bookmark : arrBookmarks) {
			if (bookmark.getUrl().equals(url)) {
				// URL already exists
				if (!isAddSilently) Util.msg("Bookmark already exists");
				return;
			}
		}
		MbmBookmark bm = new MbmBookmark(icon, text, url);
		if (isInsertOnTop) {
			arrBookmarks.add(0,bm);
		} else {
			arrBookmarks.add(bm);
		}
		// Each real insertion raises the Settings count by one so the size check in saveObject
		// still passes.
		Settings.setBookmarksCount(Settings.getBookmarksCount() + 1);
		if (!isAddSilently) Util.msg("Bookmark added to the list"); 
	}

	public void deleteBookmark(Context context, int position) {
		try {
			// The URL is read before removal because the icon file name comes from the URL and
			// position. Any exception, such as a bad position, is swallowed, and if it happens
			// before remove the list and count stay unchanged.
			String url = arrBookmarks.get(position).getUrl();
			arrBookmarks.remove(position);
			Settings.setBookmarksCount(Settings.getBookmarksCount() - 1);
			// Icon files of later bookmarks keep their old position in their names until
			// writeObject writes them again at their new positions.
			File file = new File(Util.getBmpFileName(context, url, position));
			file.delete();
		} catch (Exception e) {}
	}

	public void moveBookmarks(int from, int to) {
		try {
			// Example with from=1, to=3: the item is inserted at 3, and the original at index 1 is
			// removed. With from=3, to=1: after insertion at 1 the original shifts to index 4,
			// hence the +1.
			arrBookmarks.add(to, arrBookmarks.get(from));
			arrBookmarks.remove(from + (to > from ? 0 : 1));
		} catch (Exception e) {

		}
	}

	public void refreshBookmarkIcon(Bitmap icon, String url) {
		if (Util.getSafeString(url).equals("")) return;
		try {
			if (icon == null || url == null) return;

			initBookmarks();
			// Only the first bookmark with this URL gets the new icon, and the icon reaches disk
			// on the next save.
			for (MbmBookmark bookmark : arrBookmarks) {
				if (bookmark.getUrl().equals(url)) {
					// URL exists
					bookmark.setIcon(icon);
					return;
				}
			}
		} catch (Exception e) {}
	}

	public void renameBookmark(Context context, final int position) {
		try {
			final MbmBookmark bm = arrBookmarks.get(position);
			final Context cnt = context;
			LayoutInflater factory = LayoutInflater.from(context);
			// Reuses the download dialog layout, whose file_name field serves as the title editor.
			final View fileNameView = factory.inflate(R.layout.download_dlg_layout, null);
			AlertDialog.Builder builder;
			// Uses the dark Holo theme on HONEYCOMB_MR2 and later, and the default builder
			// otherwise.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			    builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
			} else {
			    builder = new AlertDialog.Builder(context);
			}		
			builder.setTitle("Rename bookmark");
			builder.setView(fileNameView);
			builder.create();
			final EditText fileName = (EditText) fileNameView.findViewById(R.id.file_name);
			fileName.setText(bm.getText());
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String s = fileName.getText().toString();
					// An empty entry leaves the title unchanged. The context must be an
					// MbmActivity, and a failing cast here happens in the click handler, outside
					// the surrounding try.
					if (Util.getSafeString(s).equals("")) return;
					bm.setText(s);
					((MbmActivity) cnt).onBookmarksChangesDone();
				}     
			});		
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});		
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			// Any failure while building the dialog, such as a position out of range, ends here.
			Util.msg("Oops! Cannot rename.");
		}
	}

	public MbmBookmark getBookmarkAt(int position) {
		// No init call here: this throws if bookmarks were never added or loaded, or if the
		// position is out of range.
		return arrBookmarks.get(position);
	}

	public int getBookmarksCount() {
		initBookmarks();
		return arrBookmarks.size();
	}

	/**
	 * Because it is private and takes a Context, Java serialization does not call it; saveObject
	 * calls it directly. The field order must match readObject exactly.
	 */
	private synchronized void writeObject(Context context, ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		out.writeObject(arrTypeAssist);

		// write bookmarks
		out.writeInt(arrBookmarks.size());
		int i = 0;
		for (MbmBookmark bookmark : arrBookmarks) {
			try {
				out.writeUTF(bookmark.getText());
				out.writeUTF(bookmark.getUrl());
				ArrayList<Byte> arr = new ArrayList<Byte>();
				// Each icon slot is a one-element list. readObject reads any list of size two or
				// less as meaning the icon sits in its own file.
				arr.add(new Byte("1"));
				out.writeObject(arr);
				if (bookmark.getIcon() != null) {
					FileOutputStream fos = null;
					try {
						// The file name comes from the URL and the loop index i, the same index
						// readObject uses when loading.
						fos = new FileOutputStream(Util.getBmpFileName(context, bookmark.getUrl(), i));
						bookmark.getIcon().compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {fos.close();} catch (Exception e) {e.printStackTrace();} 
					}
				}
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Adblock whitelist and blacklist fixed
		out.writeObject(arrAbWhiteDomainsFixed);
		// The blacklist and page lists stay null until first used, and a null written here comes
		// back as null.
		out.writeObject(arrAbBlackDomainsFixed);
		out.writeObject(arrAbWhitePagesFixed);
		out.writeObject(arrAbBlackPagesFixed);
	}
	private synchronized void readObject(Context context, ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Each read must follow the write order, or a cast fails and loading stops.
		version = in.readInt();
		arrTypeAssist = (ArrayList<String>) in.readObject();
		int bmCount = in.readInt();
		for (int i = 0; i < bmCount; i++) {
			try {
				String title = in.readUTF();
				String url = in.readUTF();

				byte bmp0[];
				ArrayList<Byte> arr = (ArrayList<Byte>) in.readObject();
				Bitmap bmp = null;
				// A list longer than two bytes holds encoded image bytes inline and is decoded
				// directly, while the one-byte marker from writeObject takes the file branch.
				if (arr.size() > 2) {
					// Bitmap is here (it exists in 'data' file for sure)
					bmp0 = new byte[arr.size()];
					int s = arr.size();
					for (int j = 0; j < s; j++) {
						bmp0[j] = arr.get(j).byteValue();
					}
					bmp = BitmapFactory.decodeByteArray(bmp0, 0, bmp0.length);
				} else {
					// If bitmap was saved individually now it is time to load it
					try {
						// Index i must equal the i writeObject used, so icon files line up with
						// list order.
						bmp = BitmapFactory.decodeFile(Util.getBmpFileName(context, url, i));
					} catch (Exception e) {
						bmp = null;
					}
				}
				MbmBookmark bm = new MbmBookmark(bmp, title, url);
				initBookmarks();
				arrBookmarks.add(bm);	
			} catch (Exception e) {
				// A failed entry is skipped and the loop continues, so the list can end shorter
				// than bmCount.
				e.printStackTrace();
			}
		}		
		// The count stored in the file is kept, so saveObject's integrity check refuses to replace
		// the file with a list that was loaded only in part.
		Settings.setBookmarksCount(bmCount); 

		// Adblock whitelist and blacklist fixed
		arrAbWhiteDomainsFixed = (ArrayList<String>) in.readObject();
		arrAbBlackDomainsFixed = (ArrayList<String>) in.readObject();
		arrAbWhitePagesFixed = (ArrayList<String>) in.readObject();
		arrAbBlackPagesFixed = (ArrayList<String>) in.readObject();
	}

	// Typeassist, Bookmarks, Adblock lists
	public static boolean saveObject(Context context, MbmData obj) {
		boolean isOK = true;
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		obj.initBookmarks();
		// In Settings, -1 means no count has been recorded yet, so the current size is adopted.
		if (Settings.getBookmarksCount() == -1) {
			Settings.setBookmarksCount(obj.arrBookmarks.size()); 
		}
		// Example: if 5 bookmarks were stored but only 4 loaded, the count 5 against size 4 stops
		// the save and the file is left untouched.
		if (obj.arrBookmarks.size() != Settings.getBookmarksCount()) {
			Util.msgWarning("Problems with data integrity! Please restart the browser.");
			return false;
		} 
		try {
			// MODE_PRIVATE opens DATA_FILE for overwriting, so from here the old contents are
			// replaced.
			fos = context.openFileOutput(Settings.DATA_FILE, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			obj.writeObject(context, out);
		} catch (Exception e) {
			isOK = false;
			e.printStackTrace();
			Util.msgWarning("Cannot save the data!");
		} finally {
			try {
				if (out != null) out.close();
				if (fos != null) fos.close();
			} catch (Exception e) {
			} 
		}
		return isOK;
	} 

	// Typeassist, Bookmarks, Adblock lists
	public static MbmData getObject(Context context) {
		// Starts from a fresh object, so a missing or unreadable file yields empty data. Errors
		// are printed, not thrown, and whatever readObject filled in before a failure is kept.
		MbmData result = new MbmData();
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = context.openFileInput(Settings.DATA_FILE);
			in = new ObjectInputStream(fis);
			result.readObject(context, in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) fis.close();
				if (in != null) in.close();
			} catch (Exception e) {}
		}
		return result;
	}
}
