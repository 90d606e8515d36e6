/*
 * Stand-in for Google Play services' Maps v2 (com.google.android.gms.maps): a camera move, which the
 * stand-in GoogleMap, having no renderer, does not carry out.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
