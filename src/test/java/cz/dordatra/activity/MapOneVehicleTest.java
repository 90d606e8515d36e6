/*
 * Robolectric tests for the single-vehicle map, opened from Detail's map button for the vehicle
 * shown by DetailTest.open(4). They reuse MapAllVehiclesTest's overlay, item and tap helpers, move
 * the vehicle with TestApp.setData plus looper time, and check the marker, the map centre and
 * zoom, and the follow mode in both the button and the options menu. They also check that centre,
 * zoom and follow state survive activity recreation.
 */
package cz.dordatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;

import com.google.android.maps.GeoPoint;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cz.dordatra.R;
import cz.dordatra.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MapOneVehicleTest {

    @Before
    public void server() throws Exception {
        TestApp.startServer();
    }

    /** Opens Linka 201 on the map through Detail's map button. */
    static ActivityController<MapOneVehicle> open() throws Exception {
        // The tests below expect the Detail opened at index 4 to be Linka 201.
        Detail detail = DetailTest.open(4);
        detail.findViewById(R.id.map_icon).performClick();
        ActivityController<MapOneVehicle> controller = Robolectric.buildActivity(MapOneVehicle.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        // setup runs the full lifecycle; this line then waits for the vehicle overlay so that
        // tests can read item 0.
        TestApp.idleUntil(() -> MapAllVehiclesTest.vehicles(map(controller.get())) != null);
        return controller;
    }

    static TapControlledMapView map(MapOneVehicle activity) {
        return (TapControlledMapView) activity.findViewById(R.id.mapView);
    }

    @Test
    public void theVehicleIsShownRefreshedAndItsBalloonOpensDetail() throws Exception {
        ActivityController<MapOneVehicle> controller = open();
        MapOneVehicle activity = controller.get();
        TapControlledMapView map = map(activity);
        // The marker is expected at 49.9425 degrees, with the map centred on it at zoom 14.
        GeoPoint at = MapAllVehiclesTest.vehicles(map).getItem(0).getPoint();
        assertEquals(49942500, at.getLatitudeE6(), 10);
        assertEquals(49942500, map.getMapCenter().getLatitudeE6(), 10);
        assertEquals(14, map.getZoomLevel());

        TestApp.setData("vehicle.201.position", "49.95,14.7");
        // Four seconds of looper time make the next refresh due. The marker moves to exactly
        // 49950000, but the centre stays at 49942500 because following is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestApp.idleUntil(() -> MapAllVehiclesTest.item(map, "Linka 201").getPoint().getLatitudeE6() == 49950000);
        assertEquals(49950000, MapAllVehiclesTest.item(map, "Linka 201").getPoint().getLatitudeE6());
        assertEquals(49942500, map.getMapCenter().getLatitudeE6(), 10);

        // Passes the same four-second period to TestApp's pause-and-resume check.
        TestApp.pauseAndResumeDuringADownload(controller, Duration.ofSeconds(4));

        // Tapping the marker and then clicking the balloon (map child 0) starts Detail for id 201.
        MapAllVehiclesTest.tap(map, MapAllVehiclesTest.item(map, "Linka 201").getPoint());
        map.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("201", detail.getStringExtra("id"));

        // The list button is expected to finish this screen once pending downloads complete.
        activity.findViewById(R.id.listButton).performClick();
        TestApp.allDone();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followingMovesTheMapWithTheVehicleAndSurvivesRotation() throws Exception {
        ActivityController<MapOneVehicle> controller = open();
        MapOneVehicle activity = controller.get();
        Button follow = (Button) activity.findViewById(R.id.followVehicle);
        // A PopupMenu's Menu is handed to onPrepareOptionsMenu, so the title it gives
        // R.id.tailVehicle can be read.
        Menu menu = new PopupMenu(activity, follow).getMenu();

        // Following changes the button text and menu title to R.string.konec and shows a toast of
        // R.string.nasleduji plus the vehicle name.
        follow.performClick();
        assertEquals(activity.getString(R.string.nasleduji) + " Linka 201", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.konec), follow.getText().toString());
        activity.onPrepareOptionsMenu(menu);
        assertEquals(activity.getString(R.string.konec), menu.findItem(R.id.tailVehicle).getTitle().toString());

        TestApp.setData("vehicle.201.position", "50.0,15.0");
        // While following, the position update moves the map centre itself to 50.0 degrees, which
        // is 50000000 in E6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestApp.idleUntil(() -> map(activity).getMapCenter().getLatitudeE6() == 50000000);
        assertEquals(50000000, map(activity).getMapCenter().getLatitudeE6());

        map(activity).getController().setZoom(11);
        // recreate stands for a rotation: zoom 11, the followed centre and the follow button text
        // must all come back in the new instance.
        MapOneVehicle rotated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, map(rotated).getZoomLevel());
        assertEquals(50000000, map(rotated).getMapCenter().getLatitudeE6());
        assertEquals(rotated.getString(R.string.konec), ((Button) rotated.findViewById(R.id.followVehicle)).getText().toString());

        // Stopping from the menu item restores R.string.nasleduj on both the button and the menu,
        // and shows R.string.konec_nasledovani.
        shadowOf(rotated).clickMenuItem(R.id.tailVehicle);
        assertEquals(rotated.getString(R.string.konec_nasledovani), ShadowToast.getTextOfLatestToast());
        assertEquals(rotated.getString(R.string.nasleduj), ((Button) rotated.findViewById(R.id.followVehicle)).getText().toString());
        rotated.onPrepareOptionsMenu(menu);
        assertEquals(rotated.getString(R.string.nasleduj), menu.findItem(R.id.tailVehicle).getTitle().toString());

        // With following off, a manual centre of 49.5, 14.25 and zoom 9 must survive another
        // recreate and four seconds of polling, so updates no longer recentre the map.
        map(rotated).getController().animateTo(new GeoPoint(49500000, 14250000));
        map(rotated).getController().setZoom(9);
        MapOneVehicle again = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(9, map(again).getZoomLevel());
        assertEquals(49500000, map(again).getMapCenter().getLatitudeE6());
        assertEquals(14250000, map(again).getMapCenter().getLongitudeE6());
    }
}
