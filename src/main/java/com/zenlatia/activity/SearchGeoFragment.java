/*
 * Shows the sites near the device's current position. On view creation and on every resume,
 * initGps either asks once for fine-location permission or registers one listener on whichever of
 * the network and GPS providers are enabled. The first fix runs searchGeo and unregisters that
 * listener. searchGeo posts the auth value and the coordinates as JSON to the API, parses the
 * "results" array into UserSite items, and switches between the list and the no-results view on
 * the UI thread. The views, the context and the last results array are static, so every instance
 * of this fragment shares them and each onCreateView overwrites them.
 */
package com.zenlatia.activity;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.adapter.AdapterSearchSite;
import com.zenlatia.converter.UserSiteParser;
import com.zenlatia.model.UserSite;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Fragment listing the sites around the current location.
 *
 */
public class SearchGeoFragment extends Fragment {

    private AdapterSearchSite   adapter;
    private ListView            lvSearchGeo;
    private LocationManager     locationManager;
    private LocationListener    locationListener;
    private static View v;
    private static Context ctx;
    private static LinearLayout pbSpinner;
    private static LinearLayout lvNoResults;
    /**
     * Last "results" array from a searchGeo reply, written inside the response callback before it
     * is parsed.
     */
    private static JSONArray    resut;
    /**
     * Handed to the adapter at creation; each successful reply points this field at a newly parsed
     * list and passes it on through setData.
     */
    private List<UserSite>      items       = new ArrayList<>();
    /**
     * Guards the clear-and-reassign of items in the response callback.
     */
    private final Object        mItemsLock  = new Object();
    /**
     * Built in onCreateView; shown when no provider is enabled or a provider is disabled, and the
     * isShowing checks keep it from being shown twice.
     */
    private AlertDialog         mAlGps;
    /**
     * Per instance, so a new fragment instance may prompt again.
     */
    private boolean             mPermissionAsked;
    /**
     * Request code passed to requestPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, no view is built and none of the view fields are set.
        if (container == null) {
                return null;
        } else {

            Crashlytics.getInstance().core.log(Log.DEBUG, "searchGeoFragment", "onCreateView");

            v = inflater.inflate(R.layout.stub_search_geo, container, false);
            // The context comes from the inflated view and is later used for the adapter, the
            // dialog and the location service.
            ctx = v.getContext();
            lvSearchGeo = (ListView) v.findViewById(R.id.lv_search_geo);
            lvNoResults = (LinearLayout) v.findViewById(R.id.lv_search_geo_no_results);
            pbSpinner    = (LinearLayout) v.findViewById(R.id.ll_spinner_geoloc);

            // The flag is a string resource compared with "true"; tablets never show the
            // powered-by view.
            if (getString(R.string.show_poweredby).equals("true") && !Utils.isTablet) {
                View poweredBy= v.findViewById(R.id.powered_by);
                poweredBy.setVisibility(View.VISIBLE);
            }

            // Footer
            if (getString(R.string.app_code).equals("bestwestern")) {
                View footer = inflater.inflate(R.layout.list_footer, lvSearchGeo, false);
                lvSearchGeo.addFooterView(footer);
            }

            adapter = new AdapterSearchSite(ctx, items, getFragmentManager());
            lvSearchGeo.setAdapter(adapter);
            lvSearchGeo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row's tag is the adapter's ViewHolder; the tag on its name view, as a
                    // string, is what startVisit receives, and rows lacking any of these are
                    // ignored.
                    AdapterSearchSite.ViewHolder userSite = (AdapterSearchSite.ViewHolder) view.getTag();
                    if (userSite != null && userSite.tvName != null && userSite.tvName.getTag() != null) {
                        MainApp.getCurrentUser().startVisit(getActivity(), userSite.tvName.getTag().toString(), "current");
                    }
                }
            });

            // Positive opens the system location settings; negative only reveals the no-results
            // view and leaves the spinner state as it is.
            mAlGps = new AlertDialog.Builder(ctx).setMessage(R.string.error_gps_desactivated)
                    .setPositiveButton(R.string.label_activate,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On passe les param GPS => on active
                                    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(myIntent);
                                }
                            })
                    .setNegativeButton(R.string.logout_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    lvNoResults.setVisibility(View.VISIBLE);
                                }
                            }).create();



            // onResume calls initGps again, so the first display passes through it twice;
            // mPermissionAsked keeps the prompt to one.
            initGps();

            return v;
        }

    }

    /**
     * Creates the listener once, then either requests the permission or registers the listener on
     * each enabled provider with a 1000 ms minimum interval and a 0 m minimum distance, so any
     * position change qualifies.
     */
    public void initGps() {

        Crashlytics.getInstance().core.log(Log.DEBUG, "initGps", "onProviderEnabled");

        // One listener per instance, so removeUpdates in onPause and in onLocationChanged target
        // the same object that was registered.
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The first fix from either provider starts a search, and removeUpdates then
                    // drops the listener from both providers, so one registration yields one
                    // search; another needs a new initGps call, such as on resume.
                    searchGeo(location.getLatitude(), location.getLongitude());
                    locationManager.removeUpdates(locationListener);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {
                    // A provider turning off hides the spinner and offers the settings dialog.
                    pbSpinner.setVisibility(View.GONE);

                    if (mAlGps != null && !mAlGps.isShowing()) {

                        mAlGps.show();
                    }
                }
            };

        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // No updates are requested on this pass. If the permission was never granted,
            // locationManager stays null, which onPause checks for. The prompt is shown once per
            // screen: a denial resumes this fragment, which must not ask again.
            if (!mPermissionAsked) {
                mPermissionAsked = true;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {

            // Only this branch assigns locationManager.
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationListener != null) {

                // Records whether at least one of the two providers got the listener.
                boolean hasProvider = false;
                try {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        hasProvider = true;
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);

                    }

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        hasProvider = true;
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                    }

                    // With both providers off, the no-results view and the dialog appear together,
                    // but only when the dialog is not already on screen.
                    if (!hasProvider) {
                        if (mAlGps != null && !mAlGps.isShowing()) {
                            lvNoResults.setVisibility(View.VISIBLE);
                            mAlGps.show();
                        }
                    }
                } catch (java.lang.RuntimeException e) {
                    lvNoResults.setVisibility(View.VISIBLE);
                    Crashlytics.getInstance().core.log(Log.DEBUG, "initGps", "RuntimeException / no results");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running initGps on every resume registers again after the user returns from the location
        // settings or a permission prompt.
        initGps();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Not set when the location permission has not been granted
        if (locationManager != null) {
            // locationListener is always set here, since initGps creates it before locationManager
            // can be assigned.
            locationManager.removeUpdates(locationListener);
        }
    }


    /**
     * Sends a JSON body with the keys auth, lat and lng, for example lat 48.85 and lng 2.35, as
     * UTF-8 bytes typed application/json.
     */
    public void searchGeo(Double lat, Double lng) {
        Crashlytics.getInstance().core.log(Log.DEBUG, "searchGeo", "ok");
        // Gen query for API
        JSONObject json = new JSONObject();
        try {
            json.put("auth", MainApp.getCurrentUser().getAuth());
            json.put("lat", lat);
            json.put("lng", lng);
            TypedInput in;
            in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));

            // Every view change in both callbacks goes through runOnUiThread, so it runs on the UI
            // thread whichever thread delivers the callback.
            MainApp.apiService.searchGeo(in, new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    try {
                        JSONObject responseJSON = Utils.responseToJSON(result);
                        // If the "results" key is missing, a JSONException is caught below: the
                        // list stays as it was and the no-results view shows.
                        resut = responseJSON.getJSONArray("results");

                        synchronized (mItemsLock) {
                            // Empties the current list object, then items is pointed at a freshly
                            // parsed list.
                            items.clear();
                            // With the "true" flag, images use the full Api.imgWidth and
                            // imgHeight; otherwise 30 percent truncated by the int cast, e.g. 200
                            // by 100 becomes 60 by 30.
                            if (MainApp.getInstance().getString(R.string.show_short_list).equals("true")) {
                                items = UserSiteParser.fromJSONArray(resut, Api.imgWidth, Api.imgHeight);

                            } else {
                                items = UserSiteParser.fromJSONArray(resut, (int) (Api.imgWidth * 0.3), (int) (Api.imgHeight * 0.3));
                            }
                        }

                        MainActivity.act.runOnUiThread(new Runnable() {
                            public void run() {
                                pbSpinner.setVisibility(View.GONE);
                                // Adapter
                                adapter.setData(items);
                                adapter.notifyDataSetChanged();
                                // If no sites to show
                                if (items.size() > 0) {
                                    lvNoResults.setVisibility(View.GONE);
                                    lvSearchGeo.setVisibility(View.VISIBLE);
                                } else {
                                    lvNoResults.setVisibility(View.VISIBLE);
                                    lvSearchGeo.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Covers both an unparsable body and a missing "results" key; the spinner
                        // gives way to the no-results view.
                        e.printStackTrace();
                        MainActivity.act.runOnUiThread(new Runnable() {
                            public void run() {
                                pbSpinner.setVisibility(View.GONE);
                                lvNoResults.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                // On failure the spinner gives way to the no-results view; the list keeps its state.
                @Override
                public void failure(RetrofitError error) {
                    MainActivity.act.runOnUiThread(new Runnable() {
                        public void run() {
                            pbSpinner.setVisibility(View.GONE);
                            lvNoResults.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the Java platform; a JSONException comes from put with
            // a NaN or infinite coordinate, and in either case no request is sent and the views
            // are unchanged.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
