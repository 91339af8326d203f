/*
 * Downloads one URL to a named file under public Downloads/MiniBrowser on a background thread
 * while a horizontal progress dialog is shown. execute takes the URL and then the file name.
 * Cancelling the dialog cancels the task. Both normal completion and cancellation go through
 * onPostExecute, which dismisses the dialog and reports exactly one of FINISHED, CANCELED or
 * FAILED to the listener.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Generic types are String inputs, Long progress values (bytes read so far, content length) and a
 * Boolean success result.
 */
public class DownloaderTask extends AsyncTask<String, Long, Boolean> {

	private Context context;
	private ProgressDialog progressDialog;
	private long fileSize;
	TaskListener listener;
	
	public interface TaskListener	{
		public void onDownloaderClosed(E_STATUS status);
		public enum E_STATUS { CANCELED, FINISHED, FAILED  }
	}
	
	public DownloaderTask(Context context,   TaskListener listener, long fileSize)	{
		this.context = context;
		this.listener = listener;
		this.fileSize = fileSize;
		
		progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Initial maximum comes from the caller's expected size; onProgressUpdate later replaces
		// it with the server's content length.
		progressDialog.setMax((int) this.fileSize);
		progressDialog.setCancelable(true);
		// Back can cancel the dialog, but touches outside it cannot.
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onPreExecute()	{
		super.onPreExecute();
		progressDialog.setTitle("Downloading Flash plugin installation file...");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(false) does not interrupt the thread; the read loop stops at its next
				// isCancelled check.
				DownloaderTask.this.cancel(false);				
			}
		});
		progressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(String... arg) {
		
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpGet request = new HttpGet(arg[0]);

		// Create output folder
		 
		try {

			// If mkdirs fails, the FileOutputStream below throws and the task returns false.
			File rootFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/MiniBrowser");
	
			rootFolder.mkdirs();
	
			HttpResponse response = httpClient.execute(request);
			// Any status other than 200 returns false, which ends as FAILED.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return false;
	
			InputStream input = response.getEntity().getContent();
			// This can be negative when the server sends no length; it is still published as the
			// dialog maximum.
			long lengthOfFile = response.getEntity().getContentLength();
	
			FileOutputStream output = new FileOutputStream(new File(rootFolder, "/"+arg[1]));
	
			int count;
			byte[] data = new byte[1024];
			long total = 0;
	
			// Stops on cancel or when read returns 0 or -1; each 1024-byte chunk publishes the
			// running total, for example 3072 after three full reads.
			while (!isCancelled() && (count = input.read(data)) > 0)	{
				total += count;
				publishProgress(total, lengthOfFile);
				output.write(data, 0, count);
			}

			output.close();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
		
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		progressDialog.setProgress(values[0].intValue());
		progressDialog.setMax(values[1].intValue());
	}
	
	@Override
	protected void onCancelled(Boolean result) {
		// Routes cancellation through onPostExecute so the dialog is dismissed and the listener is
		// still notified.
		onPostExecute(result);
	}

	@Override
	protected void onPostExecute(Boolean result)	{
		progressDialog.dismiss();		

		// Cancellation wins over result: a cancelled download whose loop exited and returned true
		// still reports CANCELED, and Downloader then deletes the file.
		if(result && !isCancelled())
		{
		
			listener.onDownloaderClosed(TaskListener.E_STATUS.FINISHED);
		}
		else if(this.isCancelled())
		{
			listener.onDownloaderClosed(TaskListener.E_STATUS.CANCELED);
		}
		else
		{
			listener.onDownloaderClosed(TaskListener.E_STATUS.FAILED);
		}
	}
}
