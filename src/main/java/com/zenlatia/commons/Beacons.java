/*
 * Detects beacons in one region identified by a fixed proximity UUID and reports which ones came
 * into range or left it. init creates the shared BeaconManager and a ranging listener that
 * compares each scan with the last-seen times, collecting entries and exits that trackBeacons
 * posts as JSON to the API. start needs init to have run first, since it uses the static manager:
 * with Bluetooth off it may ask the user to enable it, with Bluetooth on it connects and starts
 * ranging. destroy disconnects the manager, and a server reply flagging a new stay refreshes the
 * user's sites.
 */
package com.zenlatia.commons;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.exception.UserNotRegisteredException;
import com.zenlatia.model.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class Beacons {

  /**
   * Static, so a later init on another instance replaces the manager that start and destroy use.
   */
  private static BeaconManager beaconManager = null;
  private static final String ESTIMOTE_PROXIMITY_UUID = "DD3E8277-CB73-427F-8B84-FE1F862662B7";
  /**
   * Major and minor are null, so every beacon carrying this UUID falls in the region.
   */
  private static final Region ALL_ESTIMOTE_BEACONS = new Region("HotelRegion",
      ESTIMOTE_PROXIMITY_UUID, null, null);

  /**
   * Keyed by "major-minor", holding the time in milliseconds when the beacon was last seen.
   */
  private HashMap<String, Long> myBeacons = new HashMap<>();

  /**
   * Pending entries and exits, kept free of duplicates and cleared after each report.
   */
  private List<String> bIn = new ArrayList<>();
  private List<String> bOut = new ArrayList<>();

  private boolean initSend = false;

  public static final int BEACONS_REQUEST_CODE = 20;
  private static AlertDialog mAlBluetooth;
  private static boolean deniedActivation = false;

  /**
   * Null on devices without Bluetooth, which is why start and destroy check it first.
   */
  static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

  public void init(Context context) {
    // Init Beacon
    initSend = false;
    beaconManager = new BeaconManager(context);
    beaconManager.setRangingListener(new BeaconManager.RangingListener() {
      @Override
      public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
        // Check if beacons accessible from the last capture
        Iterator it = myBeacons.entrySet().iterator();
        // One timestamp for the whole scan, used both for the age test and for refreshing the map.
        Long timestamp = System.currentTimeMillis();

        while (it.hasNext()) {
          Map.Entry pairs = (Map.Entry) it.next();

          boolean present = false;
          for(int i =0; i < beacons.size(); i++) {
            String tmp = beacons.get(i).getMajor()+"-"+beacons.get(i).getMinor();
            if(tmp.equals(pairs.getKey())) {
              present = true;
            }
          }
          if(!present) {
            // Absent beacons get a 26000 ms grace period: last seen at 100000 and checked at
            // 120000 gives 20000, so it is kept; checked at 130000 gives 30000, so it is reported
            // out and dropped.
            if(timestamp - ((Long)pairs.getValue()) > 26000) {
              // Beacons out
              if(!bOut.contains(pairs.getKey().toString())) {
                bOut.add(pairs.getKey().toString());
              }
              // Removing through the iterator avoids a ConcurrentModificationException, and once
              // removed the beacon counts as a new entry when it is seen again.
              it.remove();
            }
          }
        }

        for(int i = 0; i < beacons.size(); i++) {
          Beacon b = beacons.get(i);
          // Only beacons missing from the map are entries; the put below refreshes the time of
          // every beacon in this scan.
          if(!myBeacons.containsKey(b.getMajor()+"-"+b.getMinor())) {
            // Beacons in
            String bid = b.getMajor() + "-" + b.getMinor();
            if(!bIn.contains(bid)) {
              bIn.add(bid);
            }
          }
          myBeacons.put(b.getMajor()+"-"+b.getMinor(), timestamp);
        }

        // A report is sent only when something changed; trackBeacons copies the lists into JSON
        // arrays before returning, so clearing them afterwards does not alter the request.
        if(bIn.size()>0 || bOut.size()>0) {
          trackBeacons(bIn, bOut);
          bIn.clear();
          bOut.clear();
        }
      }
    });
  }

  /**
   * Does nothing on devices without Bluetooth. The prompt is built once per activity and reused. After Cancel
   * it is never shown again for the life of the process.
   */
  public static void start(Boolean askActivation, final Activity mActivity) {
    if (bluetoothAdapter != null) {
      if (!bluetoothAdapter.isEnabled()) {
        if (askActivation && !deniedActivation) {
          // The dialog is rebuilt when none exists yet or when it belongs to a different activity.
          if (mAlBluetooth == null || mAlBluetooth.getOwnerActivity() != mActivity) {
            String msg = mActivity.getString(R.string.nslocationalwaysusagedescription) + "\r\n" + mActivity.getString(R.string.error_gps_desactivated);
            mAlBluetooth = new AlertDialog.Builder(mActivity)
                .setMessage(msg)
                .setPositiveButton(R.string.label_activate, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Opens the Bluetooth settings screen; the outcome comes back to the activity
                    // under BEACONS_REQUEST_CODE.
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    mActivity.startActivityForResult(myIntent, BEACONS_REQUEST_CODE);

                    if (mAlBluetooth != null) {
                      // hide rather than dismiss keeps the dialog object so it can be shown again
                      // for the same activity.
                      mAlBluetooth.hide();
                    }
                  }
                })
                .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    deniedActivation = true;
                    if (mAlBluetooth != null) {
                      mAlBluetooth.hide();
                    }
                  }
                }).create();
            mAlBluetooth.setOwnerActivity(mActivity);
          }
          if (!mAlBluetooth.isShowing()) {
            mAlBluetooth.show();
          }
        }
      } else {
        // Ranging can only start once the service is connected, so startRanging runs in the ready
        // callback.
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
          @Override
          public void onServiceReady() {
            try {
              beaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
            } catch (RemoteException e) {
              Log.e("ESTIMOTE", "Cannot start monitoring", e);
            }
          }
        });

        // Scan and wait times in milliseconds: 2500 and 10000 in the foreground, 5000 and 20000 in
        // the background.
        beaconManager.setForegroundScanPeriod(2500, 10000);
        beaconManager.setBackgroundScanPeriod(5000, 20000);
      }
    }
  }
  public void stop() {
  }

  public void destroy() {
    if (bluetoothAdapter != null) {
      if (beaconManager != null) {
        beaconManager.disconnect();
      }
    }
  }


  /**
   * Sends a body shaped like {"auth": ..., "in": [...], "out": [...]} with beacon ids in
   * "major-minor" form.
   */
  public static void trackBeacons(List<String> beaconsIn, List<String> beaconsOut) {
    JSONObject json = new JSONObject();
    JSONArray jIn = new JSONArray();
    JSONArray jOut = new JSONArray();

    for (int i = 0; i < beaconsIn.size(); i++) {
      jIn.put(beaconsIn.get(i));
    }

    for (int i = 0; i < beaconsOut.size(); i++) {
      jOut.put(beaconsOut.get(i));
    }

    try {
      json.put("auth", User.getAuth());
      json.put("in", jIn);
      json.put("out", jOut);

      // The JSON is sent as raw UTF-8 bytes with a JSON content type instead of being converted by
      // Retrofit.
      TypedInput in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));

      MainApp.apiService.trackBeacons(in, new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
          JSONObject r = Utils.responseToJSON(response);
          try {
            // The site list is refreshed only when "new_stay" is present and true; an unregistered
            // user is ignored.
            if (r.has("new_stay") && r.getBoolean("new_stay")) {
              try {
                User.userSites(true);
              } catch (UserNotRegisteredException unre) {}
            }
          } catch (JSONException e) {
            e.printStackTrace();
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
}
