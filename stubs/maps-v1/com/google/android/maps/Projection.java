/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): a plain linear projection around
 * the map's centre, 256 << zoom pixels for 360 degrees; no tiles, no network.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final int width;
    private final int height;
    private final GeoPoint center;
    private final double pixelsPerE6;

    Projection(MapView mapView) {
        width = mapView.getWidth();
        height = mapView.getHeight();
        center = mapView.getMapCenter();
        // Latitude gets the same scale as longitude here, unlike the add-on's Mercator map, so
        // points far from the equator land elsewhere.
        pixelsPerE6 = (256.0 * (1 << mapView.getZoomLevel())) / 360e6;
    }

    public GeoPoint fromPixels(int x, int y) {
        return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - height / 2) / pixelsPerE6),
                center.getLongitudeE6() + (int) Math.round((x - width / 2) / pixelsPerE6));
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = width / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
        out.y = height / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
        return out;
    }
}
