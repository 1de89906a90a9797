/*
 * Downloads the map tiles that are not yet stored into the local tiles table, on a background
 * thread, and reports progress to the portal web view. For each tile, doInBackground looks up its
 * zoom, column and row, and only when no row exists fetches the PNG from the tiles server and
 * inserts it as a blob. Each finished index goes to onProgressUpdate, which scales it onto the 50
 * to 100 range and pushes only changed values to the page. When the task ends without being
 * cancelled, onPostExecute tells PortalActivity.
 */
package com.zenlatia.asyncTask;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.zenlatia.Api;
import com.zenlatia.DbHelper;
import com.zenlatia.R;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.model.Tile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * This class is here to handle the offline mode feature for the maps:
 * it saves tiles for the current the region provided by the API
 *
 */
public class AsyncDownloadTiles extends AsyncTask<Integer, Integer, Boolean> {
	
	private static AsyncDownloadTiles adt = null; 
    
	/** 
	 * List of tiles to store into a DB in the application
	 */
	private List<Tile> tiles = null;
	
	/**
	 * DB path for the offline database on the system
	 */
	private String dbPath = null;
	
	private Activity act = null;
	/**
	 * total is the divisor for progress; current and previous_value start at 50 because this task
	 * reports the upper half of the progress range.
	 */
	private Integer total = 0;
	private Integer previous_value = 50;
	private Integer current = 50;
	private Bitmap bitmap;
	private Drawable d;
	

    /**
     * total is fixed from the list here, so the list must not change size while the task runs; an
     * empty list publishes no progress, so nothing divides by zero.
     */
    public AsyncDownloadTiles(Activity act, List<Tile> tiles, String dbPath) {
        this.act = act;
        adt = this;
        this.tiles = tiles;
        this.dbPath = dbPath;
        total = tiles.size();
    }

	@Override
	protected void onPreExecute() {

	}
	
	@Override
	protected Boolean doInBackground(Integer... paramsArray) {
		DbHelper helper = new DbHelper(act, dbPath);
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES(?, ?, ?, ?)";
		byte[] byteChunk = new byte[4096]; 
	    URL url_mb;
		Cursor cursor;
		Tile tmp_tile;
		StringBuilder query = new StringBuilder();
	    // Cancellation is checked only between tiles; the database is still closed and true
	    // returned, but AsyncTask then calls onCancelled instead of onPostExecute.
	    for(int i = 0; i < tiles.size() && !this.isCancelled(); i++){
	    	
	    	try{

	    		tmp_tile = tiles.get(i);
	    		/* Check if tile already exists, otherwise, download it */
	    		query.setLength(0); 
	    		query.append("SELECT zoom_level FROM tiles WHERE zoom_level=");
	    		query.append(tmp_tile.getZoom());
	    		query.append(" AND tile_column=");
	    		query.append(tmp_tile.getX());
	    		query.append(" AND tile_row=");
	    		query.append(tmp_tile.getY());
	    		cursor = db.rawQuery(query.toString(), null);
	    		
	    		
	    		// An empty cursor means the tile is not stored yet; tiles already present cost no
	    		// network request.
	    		if (!cursor.moveToFirst()){
	    			
	    			/* Download Tile */
		    		query.setLength(0); 
		    		query.append(Api.TILES_URL + "/v4/");
		    		query.append(act.getString(R.string.mapbox_access_token));
		    		query.append("/");
		    		query.append(tmp_tile.getZoom());
		    		query.append("/");
		    		query.append(tmp_tile.getX());
		    		query.append("/");
                    // The row in the URL is flipped while the stored tile_row keeps the tile's own
                    // value: at zoom 3, row 2 becomes 8 - 1 - 2 = 5.
                    int y = (int)Math.pow(2, tmp_tile.getZoom())-1 - tmp_tile.getY();
		    		query.append(y);
		    		query.append(".png?access_token=");
		    		query.append(act.getString(R.string.mapbox_access_token));
		    		url_mb = new URL(query.toString());
				    InputStream input = url_mb.openStream();
				    
				    /* Store in the local db */
				    ByteArrayOutputStream baos = new ByteArrayOutputStream();
				     
				    int n; 
				    while ( (n = input.read(byteChunk)) > 0 ) { 
				    	baos.write(byteChunk, 0, n); 
				    }
				    SQLiteStatement insertStmt = db.compileStatement(sql);
				    Log.d("inserting tile #"+baos.size(), "INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES("+tmp_tile.getZoom()+","+tmp_tile.getX()+", "+tmp_tile.getY()+", ?)");
				    // All three keys are bound as strings rather than integers.
				    insertStmt.bindString(1, String.valueOf(tmp_tile.getZoom()));    
				    insertStmt.bindString(2, String.valueOf(tmp_tile.getX()));
				    insertStmt.bindString(3, String.valueOf(tmp_tile.getY()));
				    insertStmt.bindBlob(4, baos.toByteArray());
				          
				    insertStmt.execute();    
				    insertStmt.clearBindings();
				    insertStmt.close();
				    
				    input.close();
	    			baos.close();
	    				    			
	    		}

			    cursor.close();
	    		
	    	} catch (SQLiteConstraintException | IOException e) {
	    		
	    	}

	        // Progress is published for every index, including tiles that were skipped or whose
	        // download or insert failed.
	        this.publishProgress(i);
	       
	    }
		db.close();		
		return true;

	}

	
    /**
     * current = 50 + i * 50 / total uses integer division: with 200 tiles, index 3 gives 50, so
     * the page is not called, and index 4 gives 51. The last index gives at most 99.
     */
    @Override
    protected void onProgressUpdate(Integer... integers){ 
    	
		/* Update DOM */
		current = 50 + integers[0] * 50 / total;
		
		//do not update the DOM for every percentage
		if (!this.isCancelled() && previous_value != current) {
			PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Offline.setProgress("+current+")");
			previous_value = current;
		}
		

    }
    
    @Override
    protected void onPostExecute(Boolean result){
    	// Signals the end of the download; this runs only if the task was not cancelled.
    	PortalActivity.offlineDlDone();
    }
}
