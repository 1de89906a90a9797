/*
 * Holds the app's server base URLs, JSON field keys and the Retrofit endpoint list, and sends a
 * device report that can prompt the user to update. checkUpdates packs user, app and screen
 * details into a JSON body and posts it through MainApp.apiService.deviceUpdate. If the reply
 * carries a shouldupdate key, it shows a dialog whose positive button opens the store page from
 * the market_url resource. Each LuApi method posts a raw JSON body to a /v3 path and reports back
 * through an asynchronous Retrofit callback.
 */
package com.zenlatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.zenlatia.activity.MainActivity;
import com.zenlatia.model.User;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class Api {
	public final static String TOKEN = "access_token";
	public final static String EXPIRES = "access_expires";
	public final static String f_id = "id";
	public final static String f_key = "key";
	public final static String f_secret = "secret";
	public final static String f_expires = "expires";
	public static String PACKAGE_NAME;
	// The api_url, portal_url, portal_host and tiles_url settings (system properties) point the app at another server.
	public static String API_URL = System.getProperty("api_url", "https://api.hotelapp.example");
	public static String BASE_URL = System.getProperty("portal_url", "https://portal.hotelapp.example");
	/**
	 * Unlike the other settings, this one holds a bare host name with no scheme.
	 */
	public static String TEST_URL = System.getProperty("portal_host", "portal.hotelapp.example");
	public static String TILES_URL = System.getProperty("tiles_url", "http://api.tiles.mapbox.com");
	public static Boolean navigatorOffline = false;
	public final static String f_avatar = "avatar";
	public static int imgHeight;
	public static int imgWidth;
	/**
	 * Nothing is returned and a failed request is dropped without notice; if a JSON or encoding
	 * exception occurs while building the body, it is printed and no request is sent.
	 */
	public static void checkUpdates(final Activity activity)
	{
		JSONObject params = new JSONObject();
		try {
			params.put("auth", User.getAuth());
			// systemVersion is the integer API level, and locale is only the language code, for
			// example "fr" rather than "fr_FR".
			params.put("systemName", activity.getString(R.string.systemName))
			.put("systemVersion", Build.VERSION.SDK_INT)
					.put("name", MainApp.getCurrentUser().getName())
			.put("app", activity.getString(R.string.app_code))
			.put("build", activity.getString(R.string.build_version))
			.put("screenWidth", Utils.getDeviceWidth(activity))
			.put("screenHeight", Utils.getDeviceHeight(activity))
					.put("locale", Locale.getDefault().getLanguage());
			// The body is sent as raw UTF-8 bytes labelled application/json, so no Retrofit
			// converter is involved.
			TypedInput in = new TypedByteArray(
					"application/json",
					params.toString().getBytes("UTF-8"));
			MainApp.apiService.deviceUpdate(in, new Callback<retrofit.client.Response>() {
				@Override
				public void success(retrofit.client.Response t,
						retrofit.client.Response response) {
					JSONObject json = Utils.responseToJSON(t);
					// Only the presence of the key matters; its value is not read.
					if(json.has("shouldupdate"))
					{
						// The dialog is posted through MainActivity.act, so that static must be
						// set when the reply arrives, while activity serves as the dialog's
						// context.
						MainActivity.act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(activity)
								.setTitle(R.string.update_title)
								.setMessage(R.string.update_text)
								.setPositiveButton(R.string.update_title, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse(activity.getString(R.string.market_url)));
										// NO_HISTORY keeps the opened store page out of the back
										// stack once the user leaves it.
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
										activity.startActivity(intent);
									}
								})
								.setNegativeButton(R.string.logout_cancel, null)
								.show();
							}
						});
						
					}
				}

				@Override
				public void failure(RetrofitError retrofitError) {

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void facebookUpdate()
	{
	}

	/**
	 * Each endpoint takes a prebuilt JSON body and returns void, delivering the raw Response to
	 * the callback, so callers read the body themselves as checkUpdates does.
	 */
	public interface LuApi {
		@POST("/v3/sites/welcome")
		void userSites(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/device/register")
		void register(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/device/update")
		void deviceUpdate(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/sites/login")
		void siteLogin(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/sites/logout")
		void closeStay(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/map/data")
		void mapData(@Body TypedInput in, Callback<retrofit.client.Response> callback);
	
		@POST("/v3/device/user")
		void registerDevice(@Body TypedInput in, Callback<retrofit.client.Response> callback);
	
		@POST("/v3/events/login")
		void eventLogin(@Body TypedInput in, Callback<retrofit.client.Response> callback);
	
		@POST("/v3/device/clearUser")
		void clearUser(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/device/beacons")
		void trackBeacons(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/sites/search/geo")
		void searchGeo(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/sites/search/text")
		void searchText(@Body TypedInput in, Callback<retrofit.client.Response> callback);

		@POST("/v3/sites/search/tree")
		void searchTree(@Body TypedInput in, Callback<retrofit.client.Response> callback);
	}
}
