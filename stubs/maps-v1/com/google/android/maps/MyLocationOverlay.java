/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): shows the phone's last location,
 * as the app hands it in through onLocationChanged, while enabled.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

public class MyLocationOverlay extends Overlay {
    private final MapView mapView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled;
    private Location location;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        paint.setColor(Color.BLUE);
    }

    public boolean enableMyLocation() {
        // Only sets a flag here; unlike the add-on it starts no location updates, so a fix arrives
        // only through onLocationChanged.
        enabled = true;
        return true;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public void onLocationChanged(Location location) {
        this.location = location;
        mapView.postInvalidate();
    }

    public GeoPoint getMyLocation() {
        if (!enabled || location == null) {
            return null;
        }
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (!shadow && me != null) {
            Point p = mapView.getProjection().toPixels(me, null);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
    }
}
