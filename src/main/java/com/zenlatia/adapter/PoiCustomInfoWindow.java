/*
 * Info window for Mapbox markers showing a title, a description and, if enabled, a directions
 * button. onOpen fills the views from the opened marker, storing a page URL in the title's tag and
 * a "lat,lng" point in the directions button's tag; the listeners set in the constructor read
 * these tags when tapped. Tapping the title, or, without directions, releasing a touch anywhere on
 * the window, loads that page in the portal web view through a JavaScript call, finishes the map
 * activity and closes the window. The directions button passes its point to a navigation intent
 * and falls back to a geo: URI.
 */
package com.zenlatia.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.activity.MapActivity;
import com.zenlatia.activity.PortalActivity;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class PoiCustomInfoWindow extends InfoWindow {

    private boolean showDirectionService = false;

    /**
     * Creates a new PoiCustomInfoWindow.
     *
     * @param mv the MapView the InfoWindow is anchored to.
     */
    public PoiCustomInfoWindow(MapView mv, boolean showDirectionService) {
        super(R.layout.info_window_marker, mv);

        this.showDirectionService = showDirectionService;

        TextView tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        LinearLayout tvStartNavigation = (LinearLayout) getView().findViewById(R.id.tvMapDirection);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        tvStartNavigation.setVisibility((showDirectionService) ? View.VISIBLE : View.INVISIBLE);


        // With directions on, only the title opens the page, so the directions button gets its own
        // taps; with directions off, a touch listener on the whole window handles them.
        if (showDirectionService) {
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the tag's URL, {MEDIA} becomes "tablet" or "smartphone", and
                    // escapeJsString encodes the result so it stays inside the single-quoted
                    // JavaScript string literal.
                    PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Navigation.loadMainframe('" + escapeJsString(mView.findViewById(R.id.tvTitle).getTag().toString().replace("{MEDIA}", (Utils.isTablet) ? "tablet" : "smartphone")) + "');");
                    MapActivity.act.finish();
                    close();
                }
            });

            tvStartNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String point = (String) v.getTag();
                    navigateRoute(point);
                }
            });
        } else {
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Navigation.loadMainframe('" + escapeJsString(mView.findViewById(R.id.tvTitle).getTag().toString().replace("{MEDIA}", (Utils.isTablet) ? "tablet" : "smartphone")) + "');");
                        MapActivity.act.finish();
                        close();
                    }
                    // Returning true consumes every touch event, not only the ACTION_UP that
                    // triggers navigation.
                    return true;
                }
            });
        }
    }

    @Override
    public void onOpen(Marker item) {
        String title = item.getTitle();
        TextView tvTitle = (TextView) mView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        // The marker's related object has to be an Integer color; any other type throws a
        // ClassCastException here.
        tvTitle.setBackgroundColor((Integer) item.getRelatedObject());
        tvTitle.setTag(item.getSubDescription());

        String description = item.getDescription();
        ((TextView) mView.findViewById(R.id.tvDescription)).setText(description);

        if (showDirectionService) {
            //point
            LinearLayout tvMapDirection = (LinearLayout) mView.findViewById(R.id.tvMapDirection);
            // Stored as "latitude,longitude", e.g. "48.85,2.35", which navigateRoute appends to
            // the navigation or geo: URI.
            tvMapDirection.setTag(item.getPoint().getLatitude() + "," + item.getPoint().getLongitude());
        }

    }

    /**
     * Tries the turn-by-turn navigation intent in the maps app first, then a generic geo: view
     * intent; if neither resolves to an activity, nothing happens.
     */
    private void navigateRoute(String address) {

        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + address);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(MapActivity.act.getPackageManager()) != null) {
            MapActivity.act.startActivity(mapIntent);
        } else {

            Uri geoLocation = Uri.parse("geo:" + address);
            Intent geoIntent = new Intent(Intent.ACTION_VIEW);
            geoIntent.setData(geoLocation);
            if (geoIntent.resolveActivity(MapActivity.act.getPackageManager()) != null) {
                MapActivity.act.startActivity(geoIntent);
            }
        }
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }
}
