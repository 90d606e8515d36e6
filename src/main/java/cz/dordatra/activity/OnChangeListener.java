package cz.dordatra.activity;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Listener for changes of the map center and zoom.
 * 
 */
public interface OnChangeListener {
	/**
	 * Passes both the new and old center and zoom so listeners can compare them directly.
	 */
	void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter,
			int newZoom, int oldZoom);
}
