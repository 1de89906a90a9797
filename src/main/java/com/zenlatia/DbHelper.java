package com.zenlatia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the offline map database, an MBTiles file at the given path. A new file gets the MBTiles
 * tables: tiles, filled by AsyncDownloadTiles, and metadata, which the map's MBTiles layer reads
 * (an empty one gives it its defaults). The unique index makes a second copy of a tile fail with
 * a constraint error.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	/**
	 * @param context the context that opens the database
	 * @param dbPath absolute path of the .mbtiles file; it is created if missing
	 */
	public DbHelper(Context context, String dbPath) {
		super(context, dbPath, null, DATABASE_VERSION);
	}

	/**
	 * IF NOT EXISTS lets a file that already holds the tables, but no schema version, open too.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tile_index ON tiles (zoom_level, tile_column, tile_row)");
		db.execSQL("CREATE TABLE IF NOT EXISTS metadata (name text, value text)");
	}

	/**
	 * There is only one schema version, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
