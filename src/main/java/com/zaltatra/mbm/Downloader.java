/*
 * Offers to fetch and install a Flash plugin package. It checks whether the package is installed
 * and whether a file of the expected size already sits in Downloads/MiniBrowser. It then asks the
 * user and either opens the installer on that file or starts a DownloaderTask. The task reports
 * back through onDownloaderClosed: FINISHED opens the installer, while CANCELED or FAILED deletes
 * the file. The Context given must be able to show dialogs and start activities.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class Downloader implements DownloaderTask.TaskListener {
	
	private DownloaderTask task;
	private Context parent;
	
	public Downloader(Context cnt) {
		parent = cnt;
	}

	/**
	 * Returns true unless getPackageInfo throws NameNotFoundException; any other exception from
	 * the lookup propagates to the caller.
	 */
	public boolean isFlashPluginInstalled() {
		boolean app_installed = true;
	    PackageManager pm = parent.getPackageManager();
	    try {
	        pm.getPackageInfo("com.adobe.flashplayer", PackageManager.GET_ACTIVITIES);
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}
	
	public boolean isFlashPluginDownloaded() {
		
		// destination
		try {

			// Same path that DownloaderTask writes to: Downloads plus "MiniBrowser/" plus the file
			// name.
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiniBrowser/" + Settings.FLASH_PLUGIN_APK_NAME);
	
			// An exact size match is the only completeness check, so a truncated file counts as
			// not downloaded; a missing file has length 0 and also fails unless the expected size
			// is 0.
			if (file.length() == Settings.FLASH_PLUGIN_APK_SIZE) {
				return true;
			}
		
		} catch (Exception e) {}

		return false;
		
	}
	
	public void askForDownloadFlashPlugin() {
		
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(parent, AlertDialog.THEME_HOLO_DARK);

		builder.setTitle("Adobe Flash Player plugin");
		builder.setCancelable(true);
		// Drops " download and" from the question when a complete file is already present.
		builder.setMessage("Do you wish to"+((isFlashPluginDownloaded())?"":" download and")+" install plugin from Adobe Flash Player archives?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   // Rechecked at click time rather than reusing the answer computed when the
	        	   // message was built.
	        	   if (isFlashPluginDownloaded()) {
	        		   launchFlashPluginApk();
	        	   } else {
	        		   downloadFlashPlugin();	        	   
	        	   }
	           }
		});

		// "No" only dismisses the dialog.
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   
	           }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	private void downloadFlashPlugin() {
		// Every call replaces the stored task; the expected size seeds the progress dialog's
		// maximum.
		task = new DownloaderTask(parent, this, Settings.FLASH_PLUGIN_APK_SIZE);
		// Argument order matters: DownloaderTask reads the URL from arg[0] and the file name from
		// arg[1].
		task.execute(Settings.FLASH_PLUGIN_APK_URL, Settings.FLASH_PLUGIN_APK_NAME);
	}

	@Override
	public void onDownloaderClosed(DownloaderTask.TaskListener.E_STATUS status) {
		
		switch (status) {
		// CANCELED falls through to FAILED, so a user cancel shows the same message and deletes
		// the same file.
		case CANCELED:
		case FAILED:
			Util.msg("Download failed.");
			
			try {
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiniBrowser/" + Settings.FLASH_PLUGIN_APK_NAME);
				file.delete();
			} catch (Exception e) {}			
			
			break;
		case FINISHED:
			launchFlashPluginApk();
			break;
		}
		
	}

	private void launchFlashPluginApk() {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiniBrowser/" + Settings.FLASH_PLUGIN_APK_NAME);
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with the package-archive MIME type hands the file: URI to the system
        // installer.
        i.setDataAndType(Uri.fromFile(file) ,"application/vnd.android.package-archive");     
		parent.startActivity(i);		
	}

}
