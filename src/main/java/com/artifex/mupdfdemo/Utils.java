/*
 * Reads screen width and density from the activity's default display on first use and keeps them
 * in static fields, so later calls return the cached values without querying the display again.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Utils {
	static Integer pxWidth = 0;
	public static DisplayMetrics metrics;
	
	/*
	 * returneaza width-ul ecranului in pixeli
	 */
	public static Integer getDeviceWidth (Activity act)
	{
		if (pxWidth == 0) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			pxWidth = displaymetrics.widthPixels;
		}
		return pxWidth;
	}
	
	/*
	 * converteste o valoare dip in pixeli
	 */
	public static float dipToPixels(float dipValue, Activity act) {
		if (metrics == null) {
			metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
		}
		// densityDpi divided by 160 is the scale factor; at 480 dpi a value of 10 dip gives 30
		// pixels.
		return dipValue * (metrics.densityDpi / 160f);
	}
	
}
