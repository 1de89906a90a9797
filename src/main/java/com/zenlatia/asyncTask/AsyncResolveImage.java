package com.zenlatia.asyncTask;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.Api;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.Callback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is here to cache the images, when you need to access
 * them sequentially
 * 
 */
public class AsyncResolveImage extends
		AsyncTask<Integer, Integer, ParcelFileDescriptor> {

	private String[] images = null;
	private Callback callback = null;

	/**
	 * A single image is kept as the URI path.
	 */
	public AsyncResolveImage(Uri uri, Callback callback) {
		images = new String[1];
		images[0] = uri.getPath();
		this.callback = callback;
	}

	public AsyncResolveImage(JSONArray images, Callback callback) {
		this.callback = callback;
		this.images = new String[images.length()];
		try {
			for (int i = 0; i < images.length(); i++) {
				this.images[i] = images.get(i).toString()
						.replace("http://", "");
			}
		} catch (JSONException e) {

		}
	}

	@Override
	protected ParcelFileDescriptor doInBackground(Integer... paramsArray) {

		String image = null;
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getDataDirectory()).append("/data/")
				.append(Api.PACKAGE_NAME).append("/images/");
		String basePath = sb.toString();
		File dirFile = new File(basePath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		ParcelFileDescriptor parcel = null;
		for (int i = 0; i < images.length; i++) {

			if (this.isCancelled())
				break;
			image = images[i];
			sb.setLength(0);
			// The cache file name replaces slashes and dots with underscores, so "a.com/x.jpg"
			// becomes "a_com_x_jpg".
			sb.append(basePath).append(image.replace("/", "_")
					.replace(".", "_"));

			File tmpFile = new File(sb.toString());
			try {

				// A file already cached is reused without a request.
				if (!tmpFile.exists()) {

					HttpURLConnection conn = (HttpURLConnection) new URL(
							"http://" + image).openConnection();
					conn.setUseCaches(false);

					// Read file and write into a local file
					BufferedInputStream inStream = new BufferedInputStream(
							conn.getInputStream());
					final int BUFFER_SIZE = 2048;
					byte[] data = new byte[BUFFER_SIZE];
					int bytesRead = 0;
					FileOutputStream fout = new FileOutputStream(tmpFile);
					// read returns -1 at end of stream, which ends the loop.
					while ((bytesRead = inStream.read(data, 0, BUFFER_SIZE)) >= 0) {
						fout.write(data, 0, bytesRead);
					}

					// finally close the local file.
					fout.close();
					inStream.close();

				}

				// Create a URI for the cached file
				URI fileURI = URI.create("file://" + sb.toString());
				File file = new File(fileURI);
				// parcel is replaced on each success, so the latest image that opened is returned.
				// A failed image keeps the previous descriptor.
				parcel = ParcelFileDescriptor.open(file,
						ParcelFileDescriptor.MODE_READ_ONLY);

			} catch (FileNotFoundException fileEx) {
				Log.d("resolving image", "file not found" + image);
				Crashlytics.getInstance()
						.core
						.log(Log.DEBUG, "MyProvider not found",
								"file " + image + " not found");
			} catch (MalformedURLException malEx) {
				Log.d("resolving image", "malformed url exception" + image);
				Crashlytics.getInstance()
						.core
						.log(Log.DEBUG, "MyProvider",
								"file " + image + " not found");
			} catch (IOException ioEx) {
				// a download cut short leaves no partial file to be taken for the image later
				tmpFile.delete();
				Log.d("resolving image", "io exception" + image);
				Crashlytics.getInstance()
						.core
						.log(Log.DEBUG, "MyProvider",
								"file " + image + " not found");
			} finally {
				// Here we publish the progression, however, it is shown
				// only if there are many currently downloaded
				this.publishProgress(i);
			}
		}

		return parcel;

	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(ParcelFileDescriptor pfd) {
		// Hand the first image back to the caller
		if (images.length > 0) {
			// The callback receives the stored image string, not the descriptor, and runs even if
			// that image failed.
			callback.execute(images[0]);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... integers) {
		// publish the progression, however, we do only if there are
		// many currently downloaded
		if (images.length > 1 && !this.isCancelled()) {
			// Uses the 0 to 50 range and only for more than one image. For example, 4 images and i
			// 2 gives 25.0.
			PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Offline.setProgress("
					+ (50.0F * integers[0] / images.length) + ")");
		}
	}
}
