// Stand-in for AMap's MapActivity (com.amap.mapapi.map): a plain Activity that keeps the map mode.
package com.amap.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {

	public static final int MAP_MODE_BITMAP = 1;
	public static final int MAP_MODE_VECTOR = 2;

	private int mapMode = MAP_MODE_BITMAP;

	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
	}
}
