/*
 * Shows a map of the current visit, centred on the hotel or on a point passed in the intent
 * extras, and shows the hotel and that point as fixed markers. When the device is offline and the
 * visit has a stored map zoom, tiles come from a local MBTiles file and zoom is limited to a range
 * around the stored bounds; onResume applies the same choice again. Category markers are built in
 * onEvent, and the "select all" box later adds or removes them. On phones a category panel slides
 * up and down, with its state kept in static fields. Back and home both close the screen and call
 * a script in PortalActivity's web view.
 */
package com.zenlatia.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlatia.DbHelper;
import com.zenlatia.ImageHelper;
import com.zenlatia.MainApp;
import com.zenlatia.MyLocationCircle;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.adapter.AdapterMapCategory;
import com.zenlatia.adapter.PoiCustomInfoWindow;
import com.zenlatia.event.InitMapCategoriesEvent;
import com.zenlatia.model.MapPOI;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; static code and the click handlers use it, so it always
     * points at the latest instance.
     */
    public static Activity act;
    public static MapView mapView;
    public static LinearLayout llMenuCategories;
    /**
     * True while a slide animation of the category panel is running; each animation's end listener
     * clears it.
     */
    static boolean mIsAnimating = false;
    public static ListView lv_categories;
    public static AdapterMapCategory amc;
    public static TextView tvShowCategories;
    /**
     * How far the category panel is pushed down when it is collapsed; it is computed in onCreate
     * and used by both slide animations.
     */
    public static int height;
    double gps_lat;
    double gps_long;
    public MyLocationCircle locationCircle;
    public LocationListener locationListener;
    public LocationManager locationManager;
    public Location savedLocation;
    public Double user_latitude;
    public Double user_longitude;
    public Boolean constrainted = false;
    public Boolean locationMode = false;
    /**
     * Static, so onCreate resets it to null first; a point from an earlier launch would otherwise
     * stay.
     */
    private static MapPOI mapPoi;
    /**
     * Whether the category panel is open; the touch listener, toggleCategories and the two slide
     * methods keep it in step.
     */
    boolean showCategories = false;
    private MBTilesLayer mbtiles;
    /**
     * Null until haveDirectionService() first runs, then holds the cached answer.
     */
    private Boolean haveDirectionService = null;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        act = this;
        // The tablet layout has no sliding category panel, so the phone-only setup below is
        // skipped on tablets.
        setContentView(Utils.isTablet(this) ? R.layout.activity_map_tablet : R.layout.activity_map);

        getWindow().setBackgroundDrawable(null);
        invalidateOptionsMenu();
        Utils.blockOrientation(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Must come before the InitMapCategoriesEvent post further down; a subscriber that is not
        // registered yet does not get that event.
        EventBus.getDefault().register(this);

        mapView = (MapView) findViewById(R.id.mapview);
        lv_categories = (ListView) findViewById(R.id.map_categories);

        final float scale = getResources().getDisplayMetrics().density;

        Bundle extras = getIntent().getExtras();
        mapPoi = null;

        // A point is only taken when "poi_name" exists and is not empty. onCreateOptionsMenu hides
        // the point button under the exact opposite test, so that button's handler always has a
        // mapPoi.
        if (extras != null && extras.containsKey("poi_name") && extras.getString("poi_name").length() > 0) {
            String poi_title = extras.getString("poi_name");
            // The two coordinates are joined into one "lat,long" text for the MapPOI constructor;
            // 48.5 and 2.25 give "48.5,2.25".
            String poi_location = extras.getDouble("gps_lat") + "," + extras.getDouble("gps_long");
            mapPoi = new MapPOI(poi_title, poi_location);
        }


        if (!Utils.isTablet(this)) {
            mapView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the map closes an open panel. Returning false lets the map
                    // still get the touch for panning.
                    if (showCategories && !mIsAnimating) {
                        showCategories = false;
                        hideCategories();
                    }
                    return false;
                }
            });
        
            llMenuCategories = (LinearLayout) findViewById(R.id.menu_categories);
            tvShowCategories = (TextView) findViewById(R.id.show_categories);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Worked example: 1920 px of screen height at density 3 gives 1152 − 210 = 942. The
            // panel starts at 40% of the screen (768 px) and is 1152 px tall, so after a 942 px
            // shift only 210 px (70 dp) stays on screen.
            height = (int) Math.round((dm.heightPixels * 0.6) - (70 * scale));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, (int) Math.round(dm.heightPixels * 0.4), 0, 0);
            llMenuCategories.setLayoutParams(params);
            llMenuCategories.setTranslationY(height);

            tvShowCategories.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleCategories();
                }
            });
        }


        Integer zoom;
        Double[] map_center;

        // Hotel coordinates are stored as text. A missing or malformed value makes parseDouble
        // throw, so the screen cannot open.
        Double hLat = Double.parseDouble(MainApp.getCurrentUser().getVisit().hotelDatas.get("latitude"));
        Double hLong = Double.parseDouble(MainApp.getCurrentUser().getVisit().hotelDatas.get("longitude"));

        if (extras != null && extras.containsKey("gps_lat")) {
            // The extras are read crosswise: gps_long holds the "gps_lat" value and gps_lat holds
            // the "gps_long" value. The calls below therefore get the values in the same order as
            // the hotel pair beside them (hLong, hLat).
            gps_long = extras.getDouble("gps_lat");
            gps_lat = extras.getDouble("gps_long");
            zoom = Utils.getZoom(gps_lat, gps_long, hLong, hLat);
            map_center = Utils.getCenter(gps_lat, gps_long, hLong, hLat);
        } else {
            zoom = 14;
            // With no point passed in, the centre of the hotel with itself is used, at fixed zoom
            // 14.
            map_center = Utils.getCenter(hLong, hLat, hLong, hLat);
        }

        // Offline: use the locally stored MBTiles map, limited to zoom levels around the stored bounds
        if (!Utils.isOnline(this) && MainApp.getCurrentUser().getVisit().mapZoom != null) {
            Double latSW = MainApp.getCurrentUser().getVisit().latSW;
            Double longSW = MainApp.getCurrentUser().getVisit().longSW;
            Double latNE = MainApp.getCurrentUser().getVisit().latNE;
            Double longNE = MainApp.getCurrentUser().getVisit().longNE;

            // The zoom taken from the stored bounds replaces the one chosen above.
            zoom = Utils.getZoom(latSW, longSW, latNE, longNE);

            // Worked example: stored-bounds zoom 15 allows 14 to 18, because 19 is capped at 18.
            // Zoom 0 allows 0 to 4, because −1 is raised to 0.
            int minZoom = Math.max(zoom - 1, 0);
            int maxZoom = Math.min(zoom + 4, 18);

            mapView.setMaxZoomLevel(maxZoom);
            mapView.setMinZoomLevel(minZoom);


            String fileName = getApplicationInfo().dataDir + "/zenlatia_maps.mbtiles";

            DbHelper dbHelper = new DbHelper(act, fileName);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            mbtiles = new MBTilesLayer(db);
            mapView.setTileSource(mbtiles);
        }

        // LatLng takes latitude first, so index 1 of map_center is used as latitude and index 0 as
        // longitude.
        mapView.setCenter(new LatLng(map_center[1], map_center[0]));
        mapView.setZoom(zoom);
        mapView.setUserLocationEnabled(true);

        List<Marker> fixes = new ArrayList<>();

        // When maskLocation is set there is no hotel marker; the hotel menu button is skipped
        // under the same flag.
        if (!MainApp.getCurrentUser().getVisit().maskLocation) {
            Marker hotelMarker = new Marker(mapView, MainApp.getCurrentUser().getVisit().hotelDatas.get("name"), MainApp.getCurrentUser().getVisit().hotelDatas.get("address"), new LatLng(hLat, hLong));
            hotelMarker.setMarker(ImageHelper.iconDrawable('H', Color.BLACK, Utils.getDensity(getApplicationContext())));
            hotelMarker.setToolTip(new PoiCustomInfoWindow(mapView, haveDirectionService()));
            fixes.add(hotelMarker);
        }

        // The passed point only gets a marker when some category POI has exactly the same
        // coordinates (compared with ==). It then takes that category's letter and pin colour.
        // Each match adds one marker, and no match adds none.
        if (mapPoi != null) {
            for (int i = 0; i < MainApp.getCurrentUser().getVisit().getMapCategories().size(); i++) {
                for (int j = 0; j < MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPois().length; j++) {
                    MapPOI poi = MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPois()[j];
                    if (mapPoi.getLongitude() == poi.getLongitude() && mapPoi.getLatitude() == poi.getLatitude()) {


                        Marker poiMarker = new Marker(mapView, mapPoi.getTitle(), mapPoi.getAddress(), new LatLng(mapPoi.getLatitude(), mapPoi.getLongitude()));
                        poiMarker.setMarker(ImageHelper.iconDrawable(MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getLetter(), MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPinColor(), Utils.getDensity(getApplicationContext())));
                        poiMarker.setToolTip(new PoiCustomInfoWindow(mapView, haveDirectionService()));

                        fixes.add(poiMarker);
                    }
                }
            }
        }

        // The fixed markers go on their own overlay with no gesture listener. They stay apart from
        // the category markers, which are added to the map one by one.
        Overlay ol = new ItemizedIconOverlay(this,fixes,null);

        ol.setOverlayIndex(10);

        mapView.addOverlay(ol);


        // If categories are already loaded, the event builds their markers at once. Otherwise the
        // visit's mapData is called with this activity, and no markers are built here.
        if (MainApp.getCurrentUser().getVisit().getMapCategories().size() > 0) {
            EventBus.getDefault().post(new InitMapCategoriesEvent());
        } else {
            MainApp.getCurrentUser().getVisit().mapData(act);
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Bundle extras = getIntent().getExtras();
        getMenuInflater().inflate(R.menu.menu_map, menu);
        MenuItem user_location = menu.findItem(R.id.button_user_location);
        MenuItem hotel_location = menu.findItem(R.id.button_hotel_location);
        MenuItem poi_location = menu.findItem(R.id.button_poi_location);




        if (extras == null || !extras.containsKey("poi_name") || extras.getString("poi_name").length() == 0) {
            poi_location.setVisible(false);
        }


        // Centres on the user only once the map knows a user location; before that a tap does
        // nothing visible.
        if (user_location != null) {
            user_location.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    locationMode = true;
                    if (mapView.getUserLocation() != null) {
                        mapView.setCenter(new LatLng(mapView.getUserLocation().getLatitude(), mapView.getUserLocation().getLongitude()));
                    }
                    return true;
                }
            });
        }
        if (hotel_location != null && !MainApp.getCurrentUser().getVisit().maskLocation) {
            hotel_location.setVisible(true);
            hotel_location.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    locationMode = false;
                    mapView.setCenter(new LatLng(Double.parseDouble(MainApp.getCurrentUser().getVisit().hotelDatas.get("latitude")), Double.parseDouble(MainApp.getCurrentUser().getVisit().hotelDatas.get("longitude"))));
                    return true;
                }
            });
        }

        if (poi_location != null) {
            poi_location.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    locationMode = false;
                    if (mapView != null) {
                        mapView.setCenter(new LatLng(mapPoi.getLatitude(), mapPoi.getLongitude()));
                    }
                    return true;
                }
            });
        }

        // Returning true lets the inflated menu be shown.
        return true;
    }



    /**
     * Ignored while a slide is running. The flag is set here and cleared by the animation's end
     * listener, so fast double taps cannot start two slides.
     */
    private void toggleCategories() {
        if (!mIsAnimating) {
            mIsAnimating = true;
            if (showCategories) {
                showCategories = false;
                hideCategories();
            } else {
                showCategories = true;
                showCategories();
            }
        }
    }

    /**
     * Flips the "select all" box, then applies its new state to every category, adding the markers
     * of a category not shown yet or removing all of that category's markers.
     */
    public void selectAll(View v) {
        CheckBox checkBox = (CheckBox) act.findViewById(R.id.select_all);
        // The box is flipped here by hand, and its new state then drives every category below.
        checkBox.setChecked(!checkBox.isChecked());

        for (int i = 0; i < MainApp.getCurrentUser().getVisit().getMapCategories().size(); i++) {
            // Read before it is overwritten. When checking, only categories that were not shown
            // get their markers added, so no marker is added twice.
            boolean shown = MainApp.getCurrentUser().getVisit().getMapCategories().get(i).isSelected();
            MainApp.getCurrentUser().getVisit().getMapCategories().get(i).setSelected(checkBox.isChecked());

            // Redraws the category rows. amc is created in onEvent, which must have run before
            // this handler.
            amc.notifyDataSetChanged();
            List<Marker> markers = MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getMarker();
            for (int g = 0; g < markers.size(); g++) {
                if (checkBox.isChecked() && !shown)
                    mapView.addMarker(markers.get(g));
                else if (!checkBox.isChecked())
                    mapView.removeMarker(markers.get(g));
            }
            mapView.invalidate();
        }
    }


    /**
     * Slides the panel from its collapsed shift (height) to 0 in 150 ms. The end listener clears
     * mIsAnimating and switches the toggle's icon.
     */
    public static void showCategories() {
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(llMenuCategories, "translationY",
                new float[]{height, 0});
        AnimatorSet s = new AnimatorSet();
        s.setDuration(150);
        s.playTogether(slideAnimator);
        s.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mIsAnimating = false;
                tvShowCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_expand, 0, 0, 0);
            }
        });
        s.start();
    }

    /**
     * Reverse of showCategories: slides from 0 back down to height, then restores the other icon.
     */
    public static void hideCategories() {
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(llMenuCategories, "translationY",
                new float[]{0, height});
        AnimatorSet s = new AnimatorSet();
        s.setDuration(150);
        s.playTogether(slideAnimator);
        s.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mIsAnimating = false;
                tvShowCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_collapse, 0, 0, 0);
            }
        });
        s.start();
    }

    /**
     * Repeats the offline tile and zoom setup on each resume, so a change of connectivity while
     * away is picked up. When online, the layer kept in mbtiles is taken off the map.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!Utils.isOnline(this) && MainApp.getCurrentUser().getVisit().mapZoom != null) {
            Double latSW = MainApp.getCurrentUser().getVisit().latSW;
            Double longSW = MainApp.getCurrentUser().getVisit().longSW;
            Double latNE = MainApp.getCurrentUser().getVisit().latNE;
            Double longNE = MainApp.getCurrentUser().getVisit().longNE;

            Integer zoom = Utils.getZoom(latSW, longSW, latNE, longNE);

            int minZoom = Math.max(zoom - 1, 0);
            int maxZoom = Math.min(zoom + 4, 18);

            mapView.setMaxZoomLevel(maxZoom);
            mapView.setMinZoomLevel(minZoom);


            String fileName = getApplicationInfo().dataDir + "/zenlatia_maps.mbtiles";

            DbHelper dbHelper = new DbHelper(this, fileName);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            mbtiles = new MBTilesLayer(db);
            mapView.setTileSource(mbtiles);
        } else {
            mapView.removeTileSource(mbtiles);
        }
    }


    /**
     * BACK closes the screen and tells the portal web view's script that back was pressed; every
     * other key goes to the default activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Finishes first, then tells the portal page that back was pressed, and then lets
                // the default handling run.
                act.finish();
                PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Navigation.buttonBackPressed();");
                super.onKeyDown(keyCode, event);
            }
        }
        // BACK is always reported as handled, even when event is null and nothing was finished.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves exactly like the back key.
            case android.R.id.home:
                act.finish();
                PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Navigation.buttonBackPressed();");
                return true;
        }
        // Every other item is also reported as handled.
        return true;
    }

    /**
     * Rebuilds each category's markers from its POIs. clearMarkers runs first so that a repeated
     * event does not grow the category's marker list. Every marker is stored in its category for
     * selectAll, but only selected categories put theirs on the map now.
     */
    public void onEvent(InitMapCategoriesEvent event) {
        for (int i = 0; i < MainApp.getCurrentUser().getVisit().getMapCategories().size(); i++) {
            MainApp.getCurrentUser().getVisit().getMapCategories().get(i).clearMarkers();

            for (int j = 0; j < MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPois().length; j++) {
                MapPOI p = MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPois()[j];
                Marker m = new Marker(mapView, p.getTitle(), "", new LatLng(p.getLatitude(), p.getLongitude()));

                m.setDescription(MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPois()[j].getAddress());
                // The marker carries the category's pin colour as its related object and the POI
                // link as its sub-description.
                m.setRelatedObject(MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPinColor());
                m.setSubDescription(MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPois()[j].getLink());
                m.setMarker(ImageHelper.iconDrawable(MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getLetter(), MainApp.getCurrentUser().getVisit().getMapCategories().get(i).getPinColor(), Utils.getDensity(getApplicationContext())));

                PoiCustomInfoWindow infoWindow = new PoiCustomInfoWindow(mapView, haveDirectionService());
                m.setToolTip(infoWindow);

                MainApp.getCurrentUser().getVisit().getMapCategories().get(i).addMarker(m);

                if (MainApp.getCurrentUser().getVisit().getMapCategories().get(i).isSelected()) {
                    mapView.addMarker(m);
                }
            }
        }

        amc = new AdapterMapCategory(act, MainApp.getCurrentUser().getVisit().getMapCategories());
        // Looked up again here because the phone-only branch of onCreate is the only place it was
        // set before.
        llMenuCategories = (LinearLayout) findViewById(R.id.menu_categories);
        // With no categories the panel is hidden altogether.
        if (MainApp.getCurrentUser().getVisit().getMapCategories().size() == 0) {
            llMenuCategories.setVisibility(View.GONE);
        } else {
            llMenuCategories.setVisibility(View.VISIBLE);
            lv_categories = (ListView) findViewById(R.id.map_categories);
            // The event may arrive on the thread that posted it, so the adapter is set on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lv_categories.setAdapter(amc);
                }
            });
        }
    }

    /**
     * Computed once and cached. It first asks whether a navigation intent bound to a given maps
     * package can be handled, then whether any app handles a plain "geo:" view. The answer is
     * passed to every info window.
     */
    private Boolean haveDirectionService() {
        if (haveDirectionService == null) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=0,0");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(act.getPackageManager()) != null) {
                haveDirectionService = true;
            } else {
                Uri geoLocation = Uri.parse("geo:0,0");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(geoLocation);
                if (intent.resolveActivity(act.getPackageManager()) != null) {
                    haveDirectionService = true;
                } else {
                    haveDirectionService = false;
                }
            }
        }
        return haveDirectionService;
    }
}
