package com.zenlatia.model;

/**
 * One map tile to store offline: zoom level, column and row as the MBTiles tiles table keeps them
 * (the row counted from the bottom edge).
 */
public class Tile {

    private int zoom;
    private int x;
    private int y;

    public Tile(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
