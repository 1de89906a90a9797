/*
 * Gets a PDF named by intent extras into the app's files folder and passes its path to
 * AsyncDecryptPdf. onCreate first checks that the name stays inside that folder. It then opens an
 * existing copy when offline, asks the portal web view to handle a token of "0", or starts a
 * DownloaderThread. The thread reports through activityHandler, whose messages drive the progress
 * dialog, toasts, deletion of partial files and, on completion, startPdfReader. The Cancel button
 * interrupts the thread, and onStop cancels the decryption task.
 */
package com.zenlatia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenlatia.activity.PortalActivity;
import com.zenlatia.asyncTask.AsyncDecryptPdf;

import java.io.File;
import java.io.IOException;

public class DownloadReadPdf extends Activity {

	private DownloadReadPdf thisActivity;
	public String urlInput;
	public String token;
	public String paperTitle;
	public String title;
	public String path;
	public ProgressDialog pdf_dialog;
	public AsyncDecryptPdf adp;
	private ProgressDialog dialog;
	final public static int MESSAGE_DOWNLOAD_STARTED 		= 1000;
	final public static int MESSAGE_DOWNLOAD_COMPLETE 		= 1001;
	final public static int MESSAGE_UPDATE_PROGRESS_BAR 	= 1002;
	final public static int MESSAGE_DOWNLOAD_CANCELED 		= 1003;
	final public static int MESSAGE_CONNECTING_STARTED 		= 1004;
	final public static int MESSAGE_ENCOUNTERED_ERROR 		= 1005;
	private Thread downloaderThread;
	public static String file;
	   @Override
	   public void onCreate(Bundle savedInstanceState) 
	   {
		   super.onCreate(savedInstanceState);
		   Utils.deleteTmpFile();
		   thisActivity = this;
		   downloaderThread = null;
		   setContentView(R.layout.download);
		   Bundle extras = getIntent().getExtras();
		   
		   urlInput = extras.getString("url");
		   token = extras.getString("token");
		   paperTitle =  extras.getString("paperTitle");
		   title = extras.getString("title") + ".pdf";
		   extras.remove("url");
		   extras.remove("title");
		   extras.remove("token");
		  
		   Utils.blockOrientation(thisActivity);
		   // path ends with a separator because file names are appended to it directly, both here
		   // and in DownloaderThread.
		   path = Environment.getDataDirectory() + "/data/" + getString(R.string.package_name) + "/files/";
		   // Rejects names such as "../shared_prefs/x" whose canonical path leaves the files
		   // folder; the activity closes before any dialog or thread exists.
		   if (!isInsideFolder(path, title))
		   {
			   thisActivity.finish();
			   return;
		   }
		   dialog = new ProgressDialog(this);
		   dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		   dialog.setTitle(getString(R.string.label_downloading));
		   dialog.setCancelable(false);
		   dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.logout_cancel), new DialogInterface.OnClickListener() {

	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    			dialog.cancel();
	    			// Besides removing the partial file here, interrupting the thread makes
	    			// DownloaderThread leave its copy loop and delete its own output.
	    			File f = new File(path + title);
				    if(f.exists())
				    {
				    	f.delete();
				    }
	    			if(downloaderThread != null && !downloaderThread.isInterrupted()){
	    				downloaderThread.interrupt();
					}
	    			thisActivity.finish();
	    		}
	    	});
		   File f = new File(path + title);
		   // An existing copy is reused here only when offline; when online, the thread decides by
		   // comparing modification times.
		   if(f.exists() && !Utils.isOnline(this))
		   {
			   startPdfReader(path + title, paperTitle);
		   }
		   else if(token.equals("0"))
		   {
			   // A token of "0" hands the download to the portal page's script and creates no
			   // thread, so downloaderThread stays null.
			   PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Interface.callbacks.features.kioskDownload();");
		   }else{
			   downloaderThread = new DownloaderThread(thisActivity, urlInput, title, path);
			   downloaderThread.start();
		   }
		   
	   }
	   
	   private static boolean isInsideFolder(String folder, String name)
	   {
		   try {
			   String basePath = new File(folder).getCanonicalPath();
			   String filePath = new File(folder + name).getCanonicalPath();
			   // Appending the separator makes both the folder itself and sibling folders sharing
			   // its prefix, such as files2, fail the check; an IOException also counts as
			   // outside.
			   return filePath.startsWith(basePath + File.separator);
		   } catch (IOException e) {
			   return false;
		   }
	   }

	   @Override
	   public void onStop()
	   {
		   // Stops a running decryption once the activity leaves the screen.
		   if (adp != null && !adp.isCancelled())
			   adp.cancel(true);
		   // The dialog goes with the screen; with it null, later progress messages are ignored.
		   if (dialog != null) dialog.dismiss();
		   dialog = null;
		   this.activityHandler.removeMessages(0);
		   super.onStop();
	   }
	   
	   
	/**
	 * Counts entries in files/titles; that directory must exist, because listFiles returns null
	 * for a missing one.
	 */
	public int pdfTitles()
	{
		  String p = getString(R.string.package_name);
		  File path =  new File( Environment.getDataDirectory()
				  + "/data/" + p + "/files/titles/");
		  return path.listFiles().length;
	}
	
	/**
	 * Created on the thread that builds the activity, so messages sent by DownloaderThread are
	 * handled there and can touch the dialog and show toasts.
	 */
	public Handler activityHandler = new Handler(){
		   @Override
			public void handleMessage(Message msg){
				switch (msg.what)
				{				
				case MESSAGE_DOWNLOAD_STARTED:
					if (msg.obj != null && msg.obj instanceof String){
						dismissCurrentProgressDialog();
						Message m = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
						if (dialog != null){
						}
					}
					break;
				
				case MESSAGE_CONNECTING_STARTED:
					if (msg.obj != null && msg.obj instanceof String)
					{
						String url = (String) msg.obj;
						//shrink really long URLs: substitute end of string with elipsis
						if (url.length() > 16)
						{
							String tempUrl = url.substring(0, 15);
							tempUrl += "...";
							url = tempUrl;
						}
						dismissCurrentProgressDialog();
					}
					break;
				
				case MESSAGE_DOWNLOAD_COMPLETE:
					dismissCurrentProgressDialog();
					displayMessage(getString(R.string.kiosk_download_complete));
					startPdfReader(path + title, paperTitle);
					break;
				
				// arg1 is the percentage computed by DownloaderThread; the dialog is first shown
				// here, and shown again after an earlier hide.
				case MESSAGE_UPDATE_PROGRESS_BAR:
						if (dialog != null){
							if (!dialog.isShowing()){
								dialog.show();
							}
							//update progress bar with new value
							dialog.setProgress(msg.arg1);
						}
					break;
				case MESSAGE_DOWNLOAD_CANCELED:
					if (downloaderThread != null){
						downloaderThread.interrupt();
					}
					dismissCurrentProgressDialog();
					displayMessage(getString(R.string.kiosk_download_cancel));
					//if there is a partially downloaded file then delete it
					File fileObj = new File (path + title);
					if (fileObj.exists()){
						fileObj.delete();
					}
					break;
					
				case MESSAGE_ENCOUNTERED_ERROR:
					// Without a String payload the message is ignored and any partial file stays
					// on disk.
					if (msg.obj != null && msg.obj instanceof String){
						String error = (String) msg.obj;					
						dismissCurrentProgressDialog();					
						displayMessage(error);
						File f = new File (path + title);
						if (f.exists()){
							f.delete();
						}
					}
					break;
				}
			}
		};
		
		public void startPdfReader(String title , final String paperTitle )
		{
			// A new task is made on each call and kept in adp so onStop can cancel it; title here
			// is the full file path, not the field.
			adp = new AsyncDecryptPdf(thisActivity, title, paperTitle);
			adp.execute(1);
		}
		
		public void dismissCurrentProgressDialog(){
				if (dialog != null){
					// hide rather than dismiss keeps the dialog, so a later progress message can
					// show it again.
					dialog.hide();
				}
		}
		
		public void displayMessage(String message){
			if(message != null){
				Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
			}
		}
		
}
