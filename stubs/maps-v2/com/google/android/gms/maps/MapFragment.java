/*
 * Stand-in for Google Play services' Maps v2 (com.google.android.gms.maps), which no registry serves:
 * a fragment with a plain blank view that holds one GoogleMap. No renderer, no tiles, no network.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Never null here, unlike the real fragment before its map is ready.
        return map;
    }
}
