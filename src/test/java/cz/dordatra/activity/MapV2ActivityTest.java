/*
 * Robolectric tests for the Google Maps v2 screen, opened from Login's mapsV2 menu item. The
 * GoogleMap is read from the MapFragment with id mapv2, and markers are found by title. The tests
 * check marker placement, two-second polling, behaviour while paused, the info window and its
 * Detail Intent, the list button, map types, and the return to Login when the server does not
 * answer.
 */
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
import org.robolectric.android.controller.ActivityController;

import cz.dordatra.R;
import cz.dordatra.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MapV2ActivityTest {

    @Before
    public void server() throws Exception {
        TestApp.startServer();
    }

    /**
     * Linear search by exact title; returns null if no marker matches.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    /** Opens the screen from Login's menu, as the user does, and waits for its markers. */
    private static ActivityController<MapV2Activity> open() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.mapsV2);
        ActivityController<MapV2Activity> controller = Robolectric.buildActivity(MapV2Activity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Waits until at least one marker is placed, so each test starts with the vehicles loaded.
        TestApp.idleUntil(() -> map(controller.get()).getMarkers().size() > 0);
        return controller;
    }

    private static GoogleMap map(MapV2Activity activity) {
        // Reads the GoogleMap synchronously from the fragment declared with id mapv2.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapv2)).getMap();
    }

    @Test
    public void markersDetailsInfoWindowListAndMapTypes() throws Exception {
        MapV2Activity activity = open().get();
        GoogleMap map = map(activity);

        assertEquals(5, map.getMarkers().size());
        assertEquals(50.0875, marker(map, "Bus 101").getPosition().latitude, 1e-4);

        TestApp.setData("vehicle.101.position", "50.2,14.6");
        // Two seconds of looper time make the next poll due, after which Bus 101 should sit at
        // 50.2 degrees within 1e-4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApp.idleUntil(() -> Math.abs(marker(map, "Bus 101").getPosition().latitude - 50.2) < 1e-4);
        assertEquals(50.2, marker(map, "Bus 101").getPosition().latitude, 1e-4);

        Marker servis = marker(map, "Servis 301");
        // With the network slowed, the info window opens at once on tap while done is still 0; the
        // snippet holds the speed only after allDone.
        TestApp.slowNetwork();
        map.tapMarker(servis);
        assertEquals(0, TestApp.done.get());
        assertTrue(servis.isInfoWindowShown());
        TestApp.allDone();
        assertTrue(servis.getSnippet().contains("Speed: 30 km/h"));
        // Tapping the info window starts Detail with the id and operator extras.
        map.tapInfoWindow(servis);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("301", detail.getStringExtra("id"));
        assertEquals("Servisní vozy", detail.getStringExtra("operator"));

        // The list button starts VehicleList with the init data, which is checked by a vehicle
        // name.
        activity.findViewById(R.id.listButton2).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleList.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getStringExtra("init").contains("Servis 301"));

        // Menu items switch the map type, first to satellite and then to terrain.
        shadowOf(activity).clickMenuItem(R.id.V2satelite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        shadowOf(activity).clickMenuItem(R.id.V2Terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
    }

    @Test
    public void pollingStopsWhilePausedAndShowsAVehicleThatGetsAPosition() throws Exception {
        ActivityController<MapV2Activity> controller = open();
        GoogleMap map = map(controller.get());

        // A slow poll starts within two seconds and the activity pauses while it is outstanding.
        // Ten more paused seconds must not add requests, so asked stays at 1.
        TestApp.slowNetwork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause();
        TestApp.allDone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, TestApp.asked.get());

        // After resume the earlier download counts as done, and the next completed poll gives
        // Tramvaj 103, which had no position before, a marker at 50.1.
        controller.resume();
        assertEquals(1, TestApp.done.get());
        TestApp.setData("vehicle.103.position", "50.1,14.5");
        TestApp.allDone();
        assertEquals(50.1, marker(map, "Tramvaj 103").getPosition().latitude, 1e-4);

        TestApp.pauseAndResumeDuringADownload(controller, Duration.ofSeconds(2));
    }

    @Test
    public void withoutAnAnswerTheScreenGoesBackToLogin() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.mapsV2);
        // The server breaks after Login starts the Intent but before create, so the screen's first
        // load fails and it goes back to Login.
        TestApp.breakServer();
        MapV2Activity activity = Robolectric.buildActivity(MapV2Activity.class, shadowOf(login).getNextStartedActivity()).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
