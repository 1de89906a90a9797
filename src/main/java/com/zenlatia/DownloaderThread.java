/*
 * Background thread that fetches a document over HTTP and stores it AES-encrypted under the
 * current user's key and IV. run first reports that it is connecting to
 * DownloadReadPdf.activityHandler. When an existing file is usable it reports completion at once;
 * otherwise it sends a start message, progress percentages while streaming, and completion.
 * Interrupting the thread stops the copy loop and deletes the output, and failures end as an error
 * message carrying a string resource.
 */
package com.zenlatia;

import android.os.Message;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class DownloaderThread extends Thread
{
	//the activity that will handle the downloaded payload (reader)
	private DownloadReadPdf parentActivity; 
	private String downloadUrl = "";
	
	//the directory the document is written to
	private String path;
	
	//the file name of the document
	private String title;
	
	private final static  int DOWNLOAD_BUFFER_SIZE = 8 * 1024;

	public DownloaderThread(DownloadReadPdf inParentActivity, String inUrl, String inTitle, String inPath)
	{
		title = inTitle;
		path = inPath;
		// A null URL leaves "", which makes new URL throw MalformedURLException and ends in the
		// bad-URL error message.
		if (inUrl != null)
		{
			downloadUrl = inUrl;
		}
		parentActivity = inParentActivity;
	}
	
	/**
	 * overriding the run method
	 */
	@Override
	public void run()
	{
		//let activity know that the connection has started
		Message message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);
		parentActivity.activityHandler.sendMessage(message);
		
		URL url;

		try 
		{
			File tmp = new File(path + title);
			// Offline with a file already present, the stored copy is reported complete without
			// any network access.
			if( tmp.exists() && !Utils.isOnline(parentActivity) )
			{
				message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_DOWNLOAD_COMPLETE);
				parentActivity.activityHandler.sendMessage(message);
			}else {
				url = new URL(downloadUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				
				//check if connections was redirected
				boolean wasRedirected = false;

				int responseCode = conn.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					// Only these three statuses count as a redirect, and only one hop is followed,
					// via the Location header; any other status falls through unchanged.
					if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
							|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
							|| responseCode == HttpURLConnection.HTTP_SEE_OTHER)
					{
						wasRedirected = true;
					}
				}

				if (wasRedirected)
				{
					String newUrl = conn.getHeaderField("Location");
					conn = (HttpURLConnection) new URL(newUrl).openConnection();
				}
				// getContentLength is -1 when the length is unknown; integer division then gives
				// max 0, which turns progress messages off.
				int base = conn.getContentLength();

				// The local file is kept when it is newer than the server copy; with no
				// Last-Modified header getLastModified returns 0, so any existing file counts as
				// current.
				if (tmp.exists() && tmp.lastModified() > conn.getLastModified()) {
					if( !this.isInterrupted() )
					{
						message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_DOWNLOAD_COMPLETE);
						parentActivity.activityHandler.sendMessage(message);
					}
				}
				else
				{
					String name = title;

					int max = base;
					// Sizes are in kilobytes: 5,242,880 bytes gives max 5120.
					max /= 1024;
					message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_DOWNLOAD_STARTED, max, 0, name);
					parentActivity.activityHandler.sendMessage(message);

					InputStream input = new BufferedInputStream(conn.getInputStream());
					OutputStream output = null;

						File outputFile = new File (path+name);
						output = new BufferedOutputStream(new FileOutputStream(outputFile), DOWNLOAD_BUFFER_SIZE);

					byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
					int count;
					long total = 0;

					// Each chunk is encrypted as it arrives, so the file on disk receives only
					// cipher output.
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

					IvParameterSpec ivspec = new IvParameterSpec(MainApp.getCurrentUser().getIv());


					cipher.init(Cipher.ENCRYPT_MODE, MainApp.getCurrentUser().getSecretKey(), ivspec);

					final byte[] crypt = new byte[DOWNLOAD_BUFFER_SIZE ];


					//read at most half of the buffer so the cipher output always fits in crypt
					while(!this.isInterrupted() && (count = input.read(data, 0, data.length/2)) >= 0)
					{

						// update may hold back a partial block, so outCount can be less than
						// count; doFinal later writes the held bytes plus padding.
						int outCount =
								cipher.update(data, 0, count, crypt);
						output.write(crypt, 0, outCount);
						total += count;
						// Worked case: with max 5120 and 2,621,440 bytes read, percentileVal is
						// 2560 and the progress is 2560*100/5120 = 50.
						int percentileVal = (int) (total/1024);

						if (percentileVal > 0 && max > 0)
						{
							message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_UPDATE_PROGRESS_BAR, Math.round(((percentileVal * 100) / max)), 0);
							parentActivity.activityHandler.sendMessage(message);
						}

					}
					// doFinal and the closes run even after an interruption, so the streams are
					// closed before the file is removed below.
					output.write(cipher.doFinal());
					output.flush();
					output.close();
					input.close();

					if( this.isInterrupted() )
					{
						//remove the file
						outputFile.delete();
					}
					else
					{
						//the file was downloaded successfully 

						message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_DOWNLOAD_COMPLETE);
						parentActivity.activityHandler.sendMessage(message);
					}
				}
			}
		} 
		catch (MalformedURLException e) 
		{
			// Each catch logs to Crashlytics and sends MESSAGE_ENCOUNTERED_ERROR with a String
			// payload, the only kind of payload the handler acts on.
			Crashlytics.getInstance().core.logException(e);
			String errMsg = parentActivity.getString(R.string.kiosk_download_bad_url);
			
			message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_ENCOUNTERED_ERROR, 0, 0 , errMsg);
			parentActivity.activityHandler.sendMessage(message);
		} 
		catch (FileNotFoundException e)
		{
			Crashlytics.getInstance().core.logException(e);
			String errMsg = parentActivity.getString(R.string.kiosk_download_file_not_found);
			message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_ENCOUNTERED_ERROR, 0, 0 , errMsg);
			parentActivity.activityHandler.sendMessage(message);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			Crashlytics.getInstance().core.logException(e);
			String errMsg = parentActivity.getString(R.string.error_title);
			message = Message.obtain(parentActivity.activityHandler, DownloadReadPdf.MESSAGE_ENCOUNTERED_ERROR, 0, 0 , errMsg);
			parentActivity.activityHandler.sendMessage(message);
		}

	}

}
