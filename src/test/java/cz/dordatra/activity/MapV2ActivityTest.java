package cz.dordatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dordatra.R;
import cz.dordatra.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MapV2ActivityTest {

    @Before
    public void server() throws Exception {
        TestApp.startServer();
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void markersDetailsInfoWindowListAndMapTypes() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.mapsV2);
        MapV2Activity activity = Robolectric.buildActivity(MapV2Activity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapv2)).getMap();

        assertEquals(5, map.getMarkers().size());
        assertEquals(50.0875, marker(map, "Bus 101").getPosition().latitude, 1e-4);

        TestApp.setData("vehicle.101.position", "50.2,14.6");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApp.idleUntil(() -> Math.abs(marker(map, "Bus 101").getPosition().latitude - 50.2) < 1e-4);
        assertEquals(50.2, marker(map, "Bus 101").getPosition().latitude, 1e-4);

        Marker servis = marker(map, "Servis 301");
        map.tapMarker(servis);
        assertTrue(servis.getSnippet().contains("Speed: 30 km/h"));
        assertTrue(servis.isInfoWindowShown());
        map.tapInfoWindow(servis);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("301", detail.getStringExtra("id"));
        assertEquals("Servisní vozy", detail.getStringExtra("operator"));

        activity.findViewById(R.id.listButton2).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleList.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getStringExtra("init").contains("Servis 301"));

        shadowOf(activity).clickMenuItem(R.id.V2satelite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        shadowOf(activity).clickMenuItem(R.id.V2Terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
    }
}
