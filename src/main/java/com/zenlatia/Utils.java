/*
 * Static helpers shared across the app: network checks, screen size and density math, files in the
 * app's private files folder, hex and key bytes, map zoom and distance on a spherical Earth, and
 * lock task setup. Reads run synchronously, while writes and truncations run later in
 * AsyncWriteFile on a background task. Paths are built from Api.PACKAGE_NAME, which
 * MainApp.onCreate fills in. Screen values (dpHeight, dpWidth, isTablet, metrics) are measured on
 * the first call that passes an Activity and reused afterwards.
 */
package com.zenlatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.zenlatia.exception.OfflineException;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

@SuppressLint("NewApi")
public class Utils {
	
	/**
	 * Throws OfflineException when there is no active network or it is not connected. isOnline
	 * below applies the same test but returns a boolean instead.
	 */
	public static void checkConnection(Context ct) throws OfflineException
	{
		ConnectivityManager cm =
		        (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected())
		    throw new OfflineException();
	}
	
	public static boolean isOnline(Context ct)
	{
		NetworkInfo netInfo = ((ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public static boolean isNewDesign()
	{
		// This is an exact, case-sensitive match on the new_design string resource, so any other
		// value, including "True", reads as false. It relies on MainApp.getInstance, so MainApp
		// must already be constructed.
		return MainApp.getInstance().getString(R.string.new_design).equals("true");
	}

	/**
	 * Starts Fabric with the activity and attaches custom keys to crash reports: base URL, display
	 * language, CPU architecture and the tablet flag. Calling isTablet here also fills the screen
	 * size caches. The current user is logged only if one is set.
	 */
	@SuppressWarnings("deprecation")
	public static void logCrashlytics(Activity act)
	{
		final Crashlytics crashlyticsKit = new Crashlytics.Builder()
	    .core(new CrashlyticsCore.Builder().build())
	    .build();
		Fabric.with(act, crashlyticsKit);
		Crashlytics.setString("Platform", Api.BASE_URL);
		Crashlytics.setString("Language", Locale.getDefault().getDisplayLanguage());
		Crashlytics.setString("CPU Architecture", System.getProperty("os.arch"));
		Crashlytics.setString("Is tablet", String.valueOf(Utils.isTablet(act)));
		if (MainApp.getCurrentUser() != null) Crashlytics.log(Log.DEBUG, "user data", " : " + MainApp.getCurrentUser().toString());
	}
	
	/**
	 * Zero means not yet measured; the first call with an Activity measures once and keeps the
	 * value for the life of the process.
	 */
	static Integer dpHeight = 0;
	static Integer dpWidth = 0;
	/**
	 * Null until the first isTablet call. It is public, so code elsewhere can clear it to force a
	 * new check.
	 */
	public static Boolean isTablet = null;

	public static boolean isTablet(Activity act)
	{
		if (isTablet == null)
		{
			// Height holds the shorter side and width the longer, so this asks whether the shorter
			// side exceeds 450 dp. For example, 1200x1920 px at 320 dpi gives 1200/320*160 = 600
			// dp, a tablet, while 1080x1920 px at 480 dpi gives 360 dp, not a tablet.
			isTablet = ((Utils.getDeviceHeight(act) > 450) && (Utils.getDeviceWidth(act) > 450)); 
		}
		return isTablet;
	}

	public static Integer getDeviceHeight(Activity act)
	{
		if (dpHeight == 0)
		{
			DisplayMetrics displaymetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Takes the shorter pixel side, so the value does not depend on the current rotation.
			// It then converts to dp by dividing by densityDpi and multiplying by 160.
			dpHeight = Math.round(((float) Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels) / displaymetrics.densityDpi) * DisplayMetrics.DENSITY_DEFAULT);
		}
		return dpHeight;
	}
	

	public static Integer getDeviceWidth(Activity act)
	{
		if (dpWidth == 0)
		{
			DisplayMetrics displaymetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Same conversion on the longer side, so 1920 px at 480 dpi gives 640 dp.
			dpWidth = Math.round(((float) Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels) / displaymetrics.densityDpi) * DisplayMetrics.DENSITY_DEFAULT);
		}
		return dpWidth;
	}
	
	/**
	 * Pairs two string-array resources by index. Extra entries in the longer array are dropped,
	 * and a repeated key keeps the value of its last occurrence.
	 */
	public static HashMap loadMapArray(Activity act, int keysArray, int valuesArray)
	{
		String[] keys = act.getResources().getStringArray(keysArray);
		String[] values = act.getResources().getStringArray(valuesArray);
        HashMap<String, String> map = new HashMap();
        for (int i=0;i<Math.min(keys.length, values.length);i++)
        {
        	map.put(keys[i], values[i]);
        }
        return map;
	}
	public static DisplayMetrics metrics = null;

	public static float dipToPixels(float dipValue, Activity act) 
	{
		if (metrics == null)
		{
			metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
	    // Scales by densityDpi/160 rather than by the float density, so at 480 dpi 10 dip gives 30
	    // px. The metrics are captured on the first call and never refreshed.
	    return (float) metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT * dipValue;
	}
	public static float getDensity(Context ctx)
	{
		return ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * Reader state lives in these static fields, so each call to readInternalStoragePrivate
	 * overwrites it.
	 */
	static File newfile;
	static FileReader filereader;
	static BufferedReader read;
	static String line;

	/**
	 * Reads from the files folder under the app's data directory, the same folder AsyncWriteFile
	 * writes to. A missing or unreadable file yields an empty string.
	 */
	public static String readInternalStoragePrivate(String filename) {
		final StringBuilder contenu = new StringBuilder();
		line = "";
		try {
			newfile = new File(Environment.getDataDirectory()+"/data/"+Api.PACKAGE_NAME+"/files/"+filename);
			Log.d("read", Environment.getDataDirectory()+"/data/"+Api.PACKAGE_NAME+"/files/"+filename);
			if (newfile.exists() && newfile.canRead()) {
				filereader = new FileReader(newfile);
				read = new BufferedReader(filereader);
				while ((line = read.readLine()) != null) {
					// readLine strips line terminators and nothing is added between lines, so a
					// file holding "a", newline, "b" comes back as "ab".
					contenu.append(line);
				}
				read.close();
			}
		
		} catch (FileNotFoundException e) {
			// On failure the error goes to Crashlytics, and whatever was read before it is still
			// returned.
			Crashlytics.getInstance().core.log(Log.ERROR,	"ZenlaTia", "File not found Exception on readInternalStoragePrivate");
			Crashlytics.getInstance().core.logException(e);
			e.printStackTrace();
		} catch (IOException e) {
			Crashlytics.getInstance().core.log(Log.ERROR, "ZenlaTia", "IOException on readInternalStoragePrivate");
			Crashlytics.getInstance().core.logException(e);
			e.printStackTrace();
		}
		return contenu.toString();
	}

	final protected static char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF turns the
	 * signed byte -85 into 171, which gives 'A' (171>>>4 = 10) and 'B' (171 & 0x0F = 11). An empty
	 * array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Needs an even number of characters, since each pair forms one byte: "7f" gives 7<<4 | 15 =
	 * 127. An odd trailing character makes the loop read past the end and throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] hexToBytes(char[] hex) {
	    int length = hex.length;
	    byte[] raw = new byte[length >> 1];
	    for (int i = 0, j = 0; j < length; i++) {
	        int high = Character.digit(hex[j++], 16);
	        int low = Character.digit(hex[j++], 16);
	        int value = (high << 4) | low;
	        raw[i] = (byte)(value & 0xFF);
	    }
	    return raw;
	}

	public static Double getEarthCirc(Double lat_nw)
	{
	    // circumference in km for an earth radius of 6366 km, scaled by the latitude
	    final double circ = 39998.75766550525D * Math.cos(Math.toRadians(lat_nw));
	    // Converts km to metres. At latitude 60 the cosine is 0.5, giving about 19,999,379 m.
	    final Double factor = 1000D;
	    return factor * circ;
	}
	
	/**
	 * Great-circle distance in metres by the spherical law of cosines, with cos(a2 - b2) expanded
	 * into the terms t1 and t2.
	 */
	public static Double getDistance(Double lat_nw, Double long_nw, Double lat_se, Double long_se)
	{
		// This is degrees per radian (180/pi), so dividing by it converts the inputs to radians.
		double pk = 57.29577951308232;
		 
		double a1 = lat_nw/pk;
		double a2 = long_nw/pk;
		double b1 = lat_se/pk;
		double b2 = long_se/pk;
		double t1 = Math.cos(a1)*Math.cos(a2)*Math.cos(b1)*Math.cos(b2);
		double t2 = Math.cos(a1)*Math.sin(a2)*Math.cos(b1)*Math.sin(b2);
		double t3 = Math.sin(a1)*Math.sin(b1);
		double tt = Math.acos(t1+t2+t3);
		 
		// Scales the central angle by the same 6366 km radius used in getEarthCirc, giving metres.
		return 6366000*tt;
	}
	
	public static Integer getZoom(Double lat_nw, Double long_nw, Double lat_se, Double long_se)
	{
		// Width zoom is log2 of the circumference at lat_se over the east-west span measured along
		// lat_nw, truncated toward zero. A span of 1/1024 of the circumference gives 10.
		Integer zoom_width = (int)(Math.log(getEarthCirc(lat_se) / getDistance(lat_nw, long_nw, lat_nw, long_se)) / Math.log(2));
		// Height zoom compares the north-south span, measured along long_nw, against a fixed
		// 20,000,000.
		Integer zoom_height = (int)(Math.log(20000000 / getDistance(lat_nw, long_nw, lat_se, long_nw)) / Math.log(2));
		// Returns the smaller of the two levels, so the axis that needs less zoom decides.
		return Math.min(zoom_width, zoom_height);
	}

	public static Double[] getCenter (Double lat_nw, Double long_nw, Double lat_se, Double long_se) //return {lat, long);
	{
		 // Takes the plain arithmetic mean of each coordinate and returns it as {lat, long}.
		 return new Double[] {(lat_nw + lat_se) / 2, (long_nw + long_se) / 2}; 
	}

	/**
	 * Returns before the file is written, because the write runs later in AsyncWriteFile. A
	 * readInternalStoragePrivate call right after may still see the old content.
	 */
	public static void writeInternalStoragePrivate(String filename, final String content) {
		ArrayList<String> passing = new ArrayList<String>();
        passing.add(filename);
        passing.add(content);
		AsyncWriteFile writer = new AsyncWriteFile();
		writer.execute(passing);
	}
	/**
	 * Does not remove the file. The third element "delete" makes AsyncWriteFile truncate it to
	 * empty, after which readInternalStoragePrivate returns "".
	 */
	public static void deleteInternalStoragePrivate(String filename) {
		ArrayList<String> passing = new ArrayList<String>();
        passing.add(filename);
        passing.add("");
        passing.add("delete");
		AsyncWriteFile writer = new AsyncWriteFile();
		writer.execute(passing);
	}
	
	/**
	 * Takes one list per run: the filename, the content, and an optional third element that marks
	 * a truncate.
	 */
	public static class AsyncWriteFile extends AsyncTask<ArrayList<String>, Integer, Long>
	{
		@Override
		protected void onPreExecute() 
		{
		}
		@Override
		protected Long doInBackground(ArrayList<String>... paramsArray) 
		{
			ArrayList<String> params = paramsArray[0];
			try {
			Log.d("file path", Environment.getDataDirectory()+"/data/"+Api.PACKAGE_NAME+"/files/"+" // "+ params.get(0));
			// The same folder readInternalStoragePrivate reads from, created if missing.
			File folder =	new File(Environment.getDataDirectory()+"/data/"+Api.PACKAGE_NAME+"/files/");
			if (!folder.exists())
			{
			folder.mkdirs();
			}
			File tmpFile = new File(folder, params.get(0));
			// Truncation happens only when the file already exists and is writable; otherwise
			// nothing is touched.
			if (params.size() > 2 && params.get(2) == "delete") 
			{
				if (tmpFile.exists() && tmpFile.canWrite()) 
				{
					FileWriter out = new FileWriter(tmpFile, false);
					out.write("");
					out.close();
				}
			}
			else 
			{
				if (!tmpFile.getParentFile().exists()) tmpFile.getParentFile().mkdirs();
				if (!tmpFile.exists()) tmpFile.createNewFile();
				// The writer opens with append set to false, so existing content is replaced
				// rather than added to. Null content leaves an empty file.
				if (tmpFile.exists() && tmpFile.canWrite()) 
				{
					FileWriter out = new FileWriter(tmpFile, false);
					BufferedWriter bw = new BufferedWriter(out);
					if (bw != null && params.get(1) != null) {
						out.write(params.get(1));
					}
					out.close();
				}
			}
			} catch (FileNotFoundException e) {
				Crashlytics.getInstance().core.log(Log.ERROR,	"ZenlaTia", "File Not Found Exception on writeInternalStoragePrivate");
				Crashlytics.getInstance().core.logException(e);
				e.printStackTrace();
			} catch (IOException e) {
				Crashlytics.getInstance().core.log(Log.ERROR,	"ZenlaTia", "IOException on writeInternalStoragePrivate / folder : /files/ ; params :"+ params.toString());
				Crashlytics.getInstance().core.logException(e);
				e.printStackTrace();
			}
			// Returns 1 in every case, even after a logged exception, so the result carries no
			// success signal.
			return 1L;
		}
	
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}
	
		@Override
		protected void onPostExecute(Long result) 
		{
			
		}
	}

    /**
     * Returns the encoded 128-bit AES key, 16 bytes long. The key is drawn from a SHA1PRNG that is
     * seeded with the given bytes before KeyGenerator.init.
     */
    public static byte[] generateRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    /**
     * 16 bytes matches the AES block size.
     */
    public static byte[] generateIv() throws NoSuchAlgorithmException {//Generate Random initialization vectors.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    public static void deleteTmpFile(){
        StringBuilder tmp_file = new StringBuilder();
        tmp_file.append(Environment.getDataDirectory()).append("/data/").append(Api.PACKAGE_NAME).append("/files/tmp.pdf");
        File file = new File(tmp_file.toString());
        if (file.exists()) file.delete();
    }
    /**
     * Deletes every plain file directly in the files folder whose name contains ".pdf" anywhere,
     * so "a.pdf.bak" is deleted too. Subfolders are neither entered nor deleted.
     */
    public static void deletePdfFiles() {
        StringBuilder  tmp_file = new StringBuilder();
        tmp_file.append(Environment.getDataDirectory()).append("/data/").append(Api.PACKAGE_NAME).append("/files");
        File folder =  new File(tmp_file.toString());
        if (folder != null && folder.listFiles() != null) {
            for (final File fileEntry : folder.listFiles()) {
                if (!fileEntry.isDirectory()) {
                    if (fileEntry.getName().contains(".pdf")) fileEntry.delete();
                }
            }
        }
    }

	public static void clearFmBackStack(FragmentManager fm){
		// popBackStack is asynchronous, so the entry count stays the same during the loop and one
		// pop is queued per entry.
		for (int i=0;i<fm.getBackStackEntryCount();i++){
			fm.popBackStack();
		}

	}
	public static InputStream drawable_tmp;
	/**
	 * Reads the whole Retrofit response body as one string without line breaks, then parses it. An
	 * empty or non-JSON body makes the parse fail, and the method returns null.
	 */
	public static JSONObject responseToJSON(Response response) {
		StringBuilder out = new StringBuilder();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
			String line ;
			try {
				while  ((line = reader.readLine()) != null) { out.append(line); }
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONObject data = null;
		try {
			data = new JSONObject(out.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}
	public static void blockOrientation(Activity act)
	{
		// Phones are locked to portrait. Tablets are locked to the landscape side they are held
		// in: rotation 0 and 90 give landscape and 270 gives reverse landscape. Rotation 180
		// matches no case and leaves the orientation as it was.
		if (!Utils.isTablet(act)) act.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
		{
			WindowManager windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
			int current_rotation = windowManager.getDefaultDisplay().getRotation();
			switch (current_rotation)
			{
				case Surface.ROTATION_0: 	act.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_90: 	act.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_270: 	act.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;

			}
		}

	}
	/**
	 * Does nothing below Lollipop. If the app is device owner, its package is allowed into lock
	 * task mode; otherwise managed-profile provisioning starts with request code 1. Separately,
	 * lock task starts when permitted, and if not, the user is asked to activate
	 * LuDeviceAdminReceiver as device admin, so one call may launch two activities.
	 */
	public static void startKioskMode(Activity activity) {
		// KIOSK MODE
		DevicePolicyManager mDPM = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdminSample = new ComponentName(activity, LuDeviceAdminReceiver.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String TAG = "LUADM";
			if (mDPM.isDeviceOwnerApp("com.zenlatia")) {
				Log.d(TAG, "isDeviceOwnerApp: YES");
String[] packages = {"com.zenlatia"};
// Set exemption
				mDPM.setLockTaskPackages(mDeviceAdminSample, packages);
			} else {
				Log.d(TAG, "isDeviceOwnerApp: NO");

				Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
				intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
						activity.getApplicationContext().getPackageName());
				activity.startActivityForResult(intent, 1);
			}
			if (mDPM.isLockTaskPermitted("com.zenlatia")) {
				Log.d(TAG, "isLockTaskPermitted: ALLOWED");

				activity.startLockTask();
			} else {
				Log.d(TAG, "isLockTaskPermitted: NOT ALLOWED");
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				ComponentName deviceAdminComponentName = new ComponentName(activity, LuDeviceAdminReceiver.class);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponentName);
				intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, "com.zenlatia");
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "You must enable device administration for certain features of the app to function.");
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Needs a focused view: without one, getCurrentFocus returns null and the call throws
	 * NullPointerException.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * From API 22 on, cookies are removed asynchronously and then flushed. Older versions sync
	 * through a CookieSyncManager built on MainApp.getInstance, so MainApp must already exist.
	 */
	public static void clearCookies(){
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			android.webkit.CookieManager.getInstance().removeAllCookies(null);
			android.webkit.CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(MainApp.getInstance());
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}
}
