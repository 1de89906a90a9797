/*
 * Holds one map category of points of interest: its name, its first letter, a pin colour parsed
 * from a colour string, its POIs and a selection flag. It also owns a growable list of Mapbox
 * markers, filled through addMarker and emptied through clearMarkers, so that the markers placed
 * for the category can be found again.
 */
package com.zenlatia.model;

import android.graphics.Color;

import com.mapbox.mapboxsdk.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to display categories of POI on the map
 */
public class MapCategory {

    private String name;
    private char letter;
    private boolean selected = false;
    private int pinColor;
    private MapPOI[] pois;

    /**
     * Keep the POI marker of this category
     */
    private List<Marker> markers;

    //---------------------------------------------------------------------------------------------
    public MapCategory(String name, String pinColor, MapPOI[] pois)
    //---------------------------------------------------------------------------------------------
    {
        this.markers = new ArrayList<Marker>();
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for an unknown string, so a bad colour fails construction;
        // "#FF0000" gives opaque red.
        this.pinColor = Color.parseColor(pinColor);
        this.name = name;
        // The letter is the first char of the name, so "Beaches" gives 'B'. An empty name throws
        // StringIndexOutOfBoundsException, and a null name throws NullPointerException.
        this.letter = name.charAt(0);
        // The array is stored as given, not copied, so later changes made by the caller show
        // through getPois.
        this.pois = pois;
    }

    //---------------------------------------------------------------------------------------------
    public String getName()
    //---------------------------------------------------------------------------------------------
    {
        return name;
    }

    //---------------------------------------------------------------------------------------------
    public char getLetter()
    //---------------------------------------------------------------------------------------------
    {
        return letter;
    }

    //---------------------------------------------------------------------------------------------
    public int getPinColor()
    //---------------------------------------------------------------------------------------------
    {
        return pinColor;
    }

    //---------------------------------------------------------------------------------------------
    public MapPOI[] getPois()
    //---------------------------------------------------------------------------------------------
    {
        return pois;
    }

    //---------------------------------------------------------------------------------------------
    public boolean isSelected()
    //--------------------------------------------------------------------------------------------
    {
        return this.selected;
    }

    //---------------------------------------------------------------------------------------------
    public void setSelected(boolean value)
    //---------------------------------------------------------------------------------------------
    {
        this.selected = value;
    }

    //---------------------------------------------------------------------------------------------
    public void addMarker(Marker m)
    //---------------------------------------------------------------------------------------------
    {
        this.markers.add(m);
    }

    //---------------------------------------------------------------------------------------------
    public void clearMarkers()
    //---------------------------------------------------------------------------------------------
    {
        // Only empties this list; it does nothing to markers already placed on a map.
        this.markers.clear();
    }

    //---------------------------------------------------------------------------------------------
    public List<Marker> getMarker()
    //---------------------------------------------------------------------------------------------
    {
        // Returns the live list, so additions or removals made by callers change this category's
        // markers.
        return this.markers;
    }

}
