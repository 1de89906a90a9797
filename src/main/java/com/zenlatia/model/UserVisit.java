/*
 * Keeps the state of the current site visit in static fields that every UserVisit instance shares:
 * the welcome URL, the site key, the expiry, hotel details, map bounds and map categories.
 * siteLogin posts the user's auth, plus an optional location and identity, to the API and fills
 * these fields from the reply. It then stores the expiry and key in private storage, restarts the
 * expiration timer and opens PortalActivity. mapData is a separate request that rebuilds
 * mapCategories and announces them with an InitMapCategoriesEvent on the UI thread. clearSession
 * deletes stored credentials and PDFs, then asks for confirmation before closing activities and
 * clearing the user on the server.
 */
package com.zenlatia.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.crashlytics.android.Crashlytics;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.activity.ExternalActivity;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.commons.Animations;
import com.zenlatia.event.InitMapCategoriesEvent;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Details about the visit object, like expire time, welcome URL, location and mapCategories POIS
 */

public class UserVisit implements Serializable {

    /**
     * Static fields are not part of Java serialization, so a serialized UserVisit carries none of
     * the visit state below.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Site key from the last successful siteLogin or setLocation call, shared by all instances.
     */
    private static String mLocation;
    /**
     * Lifetime of the session in seconds, taken from the "expires" field of the site login reply.
     */
    private static Long expires;
    public static String url;
    /**
     * Set from the reply's "maskLocation" on each site login; optBoolean leaves it false when the
     * field is absent.
     */
    public static boolean maskLocation = false;

    /**
     * Expiration state: setSessionExpiration replaces these, and cancelExpirationTimer cancels the
     * timer.
     */
    public static Timer timer;
    public static TimerTask timerTask;
    public static Handler timerHandler;
    static Date today;
    public static Boolean stopTimer = false;
    /**
     * Set to 1 when an expiration is scheduled; the timer task resets it to 0 when the session
     * time is up.
     */
    public static int int_timer = 0;

    /**
     * String values keyed "name", "address", "latitude", "longitude" and "hasBeacons", plus
     * "theme" when the login reply has one.
     */
    public static HashMap<String,String> hotelDatas = new HashMap<String,String>();

    /**
     * Cleared on each site login and refilled by mapData, so it is empty between a login and the
     * next map reply.
     */
    public static List<MapCategory> mapCategories = new ArrayList<>();
    /**
     * Loaded once from R.array.pin_colors on the first mapData call and reused after that.
     */
    public static String[] pinColors;

    /**
     * Map bounds from the login reply's "map.boundaries"; they stay null until a reply includes
     * "map".
     */
    public static Double latNE, longNE, latSW, longSW;
    public static Integer mapZoom;


    /**
     * this.url reads the static field, so every instance returns the same URL.
     */
    public String getUrl() {
        return this.url;
    }

    public Long getExpires() {
        return expires;
    }

    public String getLocation() {
        return mLocation;
    }

    public List<MapCategory> getMapCategories() { return mapCategories;};

    /**
     * Writes the shared static; siteLogin calls it with the value it has just assigned, so the
     * call changes nothing there.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    /**
     * Setup a timer for the current session to exprire smoothly
     * @param expires number of seconds until the session expires
     */
    public static void setSessionExpiration(long expires) {
        // Cancels first, so calling this again does not leave an earlier timer scheduled beside
        // the new one.
        cancelExpirationTimer();

        // A daemon timer, so its background thread does not keep the process alive.
        timer = new Timer(true);
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one; the reset then runs on that thread, not on the timer's.
        timerHandler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timerHandler.post(new Runnable() {
                    public void run() {
                        int_timer = 0;
                    }
                });
            }
        };

        today = new Date();
        // Fire time is now plus expires seconds: with expires = 3600, the task runs 3,600,000 ms
        // from now; expires is a long, so the product does not overflow int.
        today.setTime(today.getTime()  + (1000 * expires));
        timer.schedule(timerTask, today); // 1000 = 1 second
        int_timer = 1;
    }

    public static void cancelExpirationTimer() {
        // The timer is cancelled whether it is pending or has fired, so its thread ends.
        if (timer != null) {
            timer.cancel();
        }
        // This is also reached from setSessionExpiration, so stopTimer is true after a new timer
        // has been scheduled.
        stopTimer = true;
    }
    /**
     * Delete stored user datas, then on confirmation close the open activities and clear the user on the server
     * @param activity the activity hosting the confirmation dialog
     */
    public static void clearSession(final Activity activity) {

        // Local data is deleted before the dialog is shown, so it is gone even if the user never
        // confirms.
        Utils.deleteInternalStoragePrivate("id");
        Utils.deleteInternalStoragePrivate("key");
        Utils.deletePdfFiles();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_text)
                .setPositiveButton(R.string.logout_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject json = new JSONObject();
                        try {

                            // Each activity is reachable only through its static act reference, so
                            // each is finished only when that reference is set.
                            if(PortalActivity.act!=null) PortalActivity.act.finish();
                            if(ExternalActivity.act!=null) ExternalActivity.act.finish();
                            if(MuPDFActivity.act!=null) MuPDFActivity.act.finish();
                            // The body sent is {"auth": ...}, the same shape used by mapData and
                            // siteLogin.
                            json.put("auth", User.getAuth());
                            TypedInput in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
                            // Both callbacks are empty, so the server's answer, success or
                            // failure, has no effect here.
                            MainApp.apiService.clearUser(in, new retrofit.Callback<Response>() {
                                @Override
                                public void success(Response result, Response response) {
                                }
                                @Override
                                public void failure(RetrofitError error) { }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * Gets map places for a site
     *
     * @param activity activity used to load the pin colors and to post the result on the UI thread
     */
    public void mapData(final Activity activity) {

        // Resources are read only the first time; later calls reuse the same array.
        if (pinColors==null) {
            pinColors = activity.getResources().getStringArray(R.array.pin_colors);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("auth", MainApp.getCurrentUser().getAuth());
            TypedInput in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            MainApp.apiService.mapData(in, new retrofit.Callback<Response>() {

                @Override
                public void success(Response result, Response response) {
                    try {
                        // Cleared before parsing, so if parsing throws part way, the categories
                        // built so far remain in the list.
                        mapCategories.clear();
                        JSONObject r = Utils.responseToJSON(result);
                        int colorIndex = 0;
                        int colorsNb = pinColors.length;
                        if (r != null) {

                            MapCategory mapCategory;
                            // Each top-level key of the reply is a category name whose value is an
                            // array of points.
                            Iterator cat = r.keys();
                            while (cat.hasNext()) {
                                String name = (String) cat.next();
                                JSONArray points = r.getJSONArray(name);
                                // Sized to every point, so indexes match the JSON array; skipped
                                // points stay as null entries.
                                MapPOI[] pois = new MapPOI[points.length()];
                                for (int p = 0; p < points.length(); p++) {
                                    // Points without "lat,long" coordinates are left null
                                    if (points.getJSONObject(p).getString("location").contains(",")) {
                                        MapPOI poi = new MapPOI(
                                                points.getJSONObject(p).getString("title"),
                                                points.getJSONObject(p).getString("location"),
                                                points.getJSONObject(p).getString("address"),
                                                points.getJSONObject(p).getString("link")
                                        );
                                        pois[p] = poi;
                                    }
                                }

                                // Colors are handed out in turn: with three pin colors the fourth
                                // category gets the first color again (3 % 3 = 0); order follows
                                // the key iteration of the reply.
                                mapCategory = new MapCategory(name, pinColors[(colorIndex++) % colorsNb], pois);
                                mapCategories.add(mapCategory);
                            }
                            Log.d("userVisit", "map categories size"+ mapCategories.size());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so the event is posted even when the reply is null or
                        // parsing fails, but not on a network failure, whose callback is empty.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new InitMapCategoriesEvent());
                            }
                        });

                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * Calls the sitelogin API path, result is a visit object
     *
     * @param act the host activity
     * @param location the site key
     * @param type specifies the caller; the key of a poststay site login is not stored
     * @param identity optional identity object sent with the request
     */
    public static void siteLogin(final Activity act, final String location, final String type, JSONObject identity) {
        try {
            JSONObject json = new JSONObject();
            json.put("auth", MainApp.getCurrentUser().getAuth());
            // Each optional field is sent only when non-null.
            if (location != null) json.put("location", location);
            if (identity != null) json.put("identity", identity);

            TypedInput in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            MainApp.apiService.siteLogin(in, new retrofit.Callback<Response>() {

                @Override
                public void success(Response result, Response res) {
                    try {
                        Date date = new Date();
                        long t = date.getTime();
                        JSONObject response = Utils.responseToJSON(result);

                        // "coord" must hold "lat,long"; index 0 becomes latitude and index 1
                        // longitude.
                        String[] coords = response.getString("coord").split(",");
                        hotelDatas.put("name", response.getString("name"));
                        hotelDatas.put("address", response.getString("address"));
                        hotelDatas.put("latitude", coords[0]);
                        hotelDatas.put("longitude", coords[1]);
                        mapCategories.clear();

                        // Beacons are only usable on devices supporting Bluetooth LE
                        if(!MainApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
                            // Devices without Bluetooth LE always get "false", whatever the
                            // reply's "beacons" says.
                            hotelDatas.put("hasBeacons", "false");
                        }else {
                            hotelDatas.put("hasBeacons", response.getBoolean("beacons")?"true":"false");
                        }

                        expires = response.getLong("expires");
                        url = response.getString("url");
                        mLocation = location;

                        // Stores the absolute expiry in epoch seconds: t/1000 truncates
                        // milliseconds, so t = 1,700,000,000,500 with expires 3600 stores
                        // 1,700,003,600.
                        Utils.writeInternalStoragePrivate("expires", String.valueOf(Math.round(t/1000) + Integer.parseInt(response.get("expires").toString())));


                        //Crashlytics logging
                        Crashlytics.getInstance().core.setString("site name", response.get("name").toString());

                        if (response.has("map")) {
                            JSONObject map = response.getJSONObject("map");
                            JSONObject boundaries = map.getJSONObject("boundaries");
                            // Each corner is a "lat,long" string; index 0 is latitude and index 1
                            // longitude.
                            String[] swCorner = boundaries.get("SW").toString().split(",");
                            String[] neCorner = boundaries.get("NE").toString().split(",");
                            latNE = Double.parseDouble(neCorner[0]);
                            longNE = Double.parseDouble(neCorner[1]);
                            latSW = Double.parseDouble(swCorner[0]);
                            longSW = Double.parseDouble(swCorner[1]);
                        }

                        if(response.has("theme")) {
                            hotelDatas.put("theme", response.getString("theme"));

                        }

                        maskLocation = response.optBoolean("maskLocation");

                        // The key is kept for later logins except for poststay logins and for
                        // locations containing "*".
                        if (!"poststay".equals(type)) {
                            if (location != null && !location.contains("*")) Utils.writeInternalStoragePrivate("key", location);
                        }
                        // These setters write the same statics already assigned above.
                        MainApp.getCurrentUser().getVisit().setUrl(url);
                        MainApp.getCurrentUser().getVisit().setLocation(location);
                        // Restarts the expiration timer with the new lifetime, cancelling any
                        // earlier one first.
                        setSessionExpiration(expires);

                        // The calling activity closes and PortalActivity opens with
                        // FLAG_ACTIVITY_NEW_TASK.
                        act.finish();
                        Intent i = new Intent(act, PortalActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(i);

                        //Removing all fragments
                        Utils.clearFmBackStack(MainActivity.fm);

                        /*Animate toolbar for SEH*/
                        if (MainActivity.act != null && MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                            // Toolbar changes touch views, so they are posted to MainActivity's UI
                            // thread. This happens only when app_code is "seh" and it is open.
                            MainActivity.act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Animations.removeLogo(MainActivity.toolbar);
                                    MainActivity.act.findViewById(R.id.llRainbowColors).setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void failure(RetrofitError error) {
                    String errorMessage;
                    // An HTTP error's reason ("409 Conflict" gives "conflict"); no reply is "offline".
                    switch (error.getResponse() == null ? "offline" : error.getResponse().getReason().toLowerCase()) {
                        // A conflict reply means the key was rejected.
                        case "conflict":
                            errorMessage = act.getString(R.string.error_invalid_key);
                            break;
                        case "offline":
                            errorMessage = act.getString(R.string.error_connection);
                            break;
                        // Forbidden shows the same message as conflict, with "#1" appended so the
                        // two cases can be told apart.
                        case "forbidden":
                            errorMessage = act.getString(R.string.error_invalid_key)+" #1";
                            break;
                        default:
                            // Any other HTTP reason gets a fixed English message, not a string
                            // resource.
                            errorMessage = "Internal Error #2. Please contact support";
                            break;
                    }
                    // Failures are only reported by a long toast; no visit state is changed.
                    Toast toast = Toast.makeText(act, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } catch (Exception e) { }
    }
}
