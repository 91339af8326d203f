package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Scanner;

public class MbmBookmarksImporter {

	private String fileName;
	private Context mContext;
	
	private final String BM_FILE_NAME_1 = "bookmarks.html";
	private final String BM_FILE_NAME_2 = "bookmarks.htm";
	
	public MbmBookmarksImporter(Context cnt) {
		mContext = cnt;
	}

	public void importBookmarks()
	{
		try {
			
			fileName = BM_FILE_NAME_1;
			File test = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);

			if(!test.exists())
			{
				fileName = BM_FILE_NAME_2;
				test = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
			}

			if(test.exists())
			{		

				AlertDialog.Builder builder;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
					builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
				}else{
					builder = new AlertDialog.Builder(mContext);
				}
			
				builder.setTitle("Import bookmarks");
				builder.setCancelable(true);		
			
				builder.setMessage("Do you wish to import bookmarks from external storage 'bookmarks.html' file?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						runImport();
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {


					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}
			else
			{
				onFileNotFound();
			}

		} catch (Exception e) {
			onFileNotFound();
		}
	}

	private void runImport() {
		try {
			Scanner scanner = new Scanner(new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+fileName), "UTF-8");

			String line;

			while(scanner.hasNextLine())
			{
				line = scanner.nextLine();

				if(line.toUpperCase().contains("<DT><A HREF="))
				{
					tryAddLink(line);
				}
			}
			scanner.close();

			Util.msg("Bookmarks imported to the list");
			((MbmActivity) mContext).onBookmarksChangesDone();

		} catch (Exception e) {
			onFileCorrupted();
		}

	}

	private void onFileNotFound() 
	{
		Util.msgOkDialog(mContext, "Error", "File bookmarks.html not found. Please, export bookmarks from your PC web browser, copy the file to external storage directory as 'bookmarks.html' and try import again.");
	}
	
	private void onFileCorrupted() 
	{
		Util.msgOkDialog(mContext, "Error", "File bookmarks.html has no valid format. Please, export bookmarks from your PC web browser, copy the file to external storage directory as 'bookmarks.html' and try import again.");		
	}

	private void tryAddLink(String line) {

		try {
			String ucLine = line.toUpperCase();

			// link			
			int posStartLink = ucLine.indexOf("<A HREF=\"") + 9;
			int posEndLink = ucLine.indexOf("\" ADD_DATE", posStartLink);
			String link = line.substring(posStartLink, posEndLink);

			//name
			int posStartName = ucLine.indexOf("\">") + 2;
			if(posStartName<5) posStartName = ucLine.indexOf("\" >") + 3; 
			int posEndName = ucLine.indexOf("</A>", posStartName);
			String name = line.substring(posStartName, posEndName);			

			if(!name.equals("") && !link.equals(""))
			{
				//add new bookmark
				Settings.data.addBookmark(null, name, link, true, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// just do nothing
		}	

	}


	public void exportBookmarks()
	{
		if(Settings.data.getBookmarksCount()==0)
		{
			Util.msg("Nothing to export");
				
		}
		else
		{
			try {

				AlertDialog.Builder builder;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
					builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
				}else{
					builder = new AlertDialog.Builder(mContext);
				}
			
				builder.setTitle("Export bookmarks");
				builder.setCancelable(true);

				builder.setMessage("Do you wish to export bookmarks to external storage to 'bookmarks.html' file?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						runExport();
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			} catch (Exception e) {
				e.printStackTrace();
				Util.msgWarning("Oops! Something went wrong");	
			}
		}
	}

	private void runExport() {
		try {
			String spacer = "    ";
			String data = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n";
			data+="<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n";
			data+="<!--This is an automatically generated file.\n";
			data+="It will be read and overwritten.\n";
			data+="Do Not Edit! -->\n";
			data+="<TITLE>Bookmarks</TITLE>\n";
			data+="<H1>Bookmarks</H1>\n";
			data+="<DL><P>\n";
			data+=spacer;
			data+="<DT><H3 ADD_DATE=\"0\">";
			data+="MiniBrowser Homepage";
			data+="</H3>\n";
			data+=spacer;
			data+="<DL><P>\n";

			int bmCount = Settings.data.getBookmarksCount();

			for(int i=0;i<bmCount;i++)
			{				

				MbmBookmark bm = Settings.data.getBookmarkAt(i);

				data+=spacer;
				data+=spacer;
				data+="<DT><A HREF=\"";
				data+=bm.getUrl();
				data+="\" ADD_DATE=\"0\" LAST_VISITED=\"0\">";
				data+=bm.getText();
				data+="</A>\n";

			}			

			data += spacer;
			data += "</DL><P>\n";
			data += "</DL><P>";

			BufferedWriter bw = new BufferedWriter(new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+BM_FILE_NAME_1));
			bw.write(data);

			try {
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Util.msgOkDialog(mContext, "Export bookmarks", "Bookmarks exported to external drive to 'bookmarks.html' file. Now you can use it for backup purpose or import to any PC web browser.");

		} catch (Exception e) {
			e.printStackTrace();
			Util.msgWarningLong("Oops! Something went wrong. Make sure that phone have external storage and it is not write protected.");
		}
	}

}
