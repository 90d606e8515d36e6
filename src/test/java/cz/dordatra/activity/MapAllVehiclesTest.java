/*
 * Robolectric tests for the all-vehicles map screen, reached the way a user reaches it. open()
 * logs in through Login, follows the Intent that Login started, and runs the rest of the
 * MapAllVehicles lifecycle only if the activity did not finish during create. The static helpers
 * open, vehicles, item and tap are also reused by MapOneVehicleTest. Each test starts TestApp's
 * server first, then drives the screen through clicks, taps and main-looper idling, and checks
 * overlays, balloons, toasts and started Intents.
 */
package cz.dordatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.dordatra.R;
import cz.dordatra.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MapAllVehiclesTest {

    /**
     * Runs before every test, so each test opens its screens with TestApp.startServer already
     * called.
     */
    @Before
    public void server() throws Exception {
        TestApp.startServer();
    }

    /** Logs in through the Login screen and opens the map it starts. */
    static ActivityController<MapAllVehicles> open(String name, String pass) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.name)).setText(name);
        ((TextView) login.findViewById(R.id.pass)).setText(pass);
        login.findViewById(R.id.login_button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Only create runs here, because a failed login finishes the activity at that point; for
        // such a screen the rest of the lifecycle is skipped, so the wrong-login test can still
        // inspect it.
        ActivityController<MapAllVehicles> controller = Robolectric.buildActivity(MapAllVehicles.class, intent).create();
        if (!controller.get().isFinishing()) {
            // TestApp.phoneNetwork is applied to the created activity before start and resume run.
            TestApp.phoneNetwork(controller.get());
            controller.start().postCreate(null).resume().visible();
            // Waits until the map holds an ItemizedOverlay; without this wait, vehicles() could
            // still return null and item() would throw.
            TestApp.idleUntil(() -> vehicles((TapControlledMapView) controller.get().findViewById(R.id.mapView)) != null);
        }
        return controller;
    }

    /**
     * Returns the first ItemizedOverlay on the map, which the tests treat as the vehicle layer, or
     * null while none exists.
     */
    static ItemizedOverlay<?> vehicles(TapControlledMapView map) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ItemizedOverlay) {
                return (ItemizedOverlay<?>) overlay;
            }
        }
        return null;
    }

    /**
     * Finds a marker by exact title and returns null when no item matches. vehicles(map) must
     * already be non-null, or overlay.size() throws a NullPointerException.
     */
    static OverlayItem item(TapControlledMapView map, String name) {
        ItemizedOverlay<?> overlay = vehicles(map);
        for (int i = 0; i < overlay.size(); i++) {
            if (overlay.getItem(i).getTitle().equals(name)) {
                return overlay.getItem(i);
            }
        }
        return null;
    }

    /**
     * Simulates a finger tap. The map's projection turns the geo point into pixels, DOWN and then
     * UP (50 ms later) are sent at the same spot, and the main looper is idled so posted tap
     * handling runs before the caller asserts.
     */
    static void tap(TapControlledMapView map, GeoPoint point) {
        Point p = map.getProjection().toPixels(point, null);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWrongLoginOrNoAnswerGoesBackToLogin() throws Exception {
        // With a wrong password the test expects a toast, a finishing map and Login started again.
        MapAllVehicles map = open("dispecink", "spatne").get();

        assertEquals("Nesprávný login nebo heslo", ShadowToast.getTextOfLatestToast());
        assertTrue(map.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // With the server broken, even correct credentials must end in the same return to Login.
        TestApp.breakServer();
        MapAllVehicles unanswered = open("dispecink", "heslo").get();
        assertTrue(unanswered.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(unanswered).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vehiclesWithAPositionAreDrawnAndPolled() throws Exception {
        ActivityController<MapAllVehicles> controller = open("dispecink", "heslo");
        MapAllVehicles activity = controller.get();
        TapControlledMapView map = (TapControlledMapView) activity.findViewById(R.id.mapView);

        // Four items are expected and Tramvaj 103 is absent, so a vehicle without a position gets
        // no marker.
        assertEquals(4, vehicles(map).size());
        assertNull(item(map, "Tramvaj 103"));
        // latitudeE6 is degrees times one million, so 50087500 is 50.0875 degrees; a delta of 10
        // allows for rounding.
        assertEquals(50087500, item(map, "Bus 101").getPoint().getLatitudeE6(), 10);

        TestApp.setData("vehicle.101.position", "50.5,14.5");
        // Five seconds of looper time make the next poll due, and idleUntil then waits for the
        // download; 50.5 degrees becomes 50500000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestApp.idleUntil(() -> Math.abs(item(map, "Bus 101").getPoint().getLatitudeE6() - 50500000) < 10);
        assertEquals(50500000, item(map, "Bus 101").getPoint().getLatitudeE6(), 10);

        TestApp.pauseAndResumeDuringADownload(controller, Duration.ofSeconds(5));
    }

    @Test
    public void aTappedVehicleShowsItsBalloonWhichOpensTheDetail() throws Exception {
        MapAllVehicles activity = open("dispecink", "heslo").get();
        TapControlledMapView map = (TapControlledMapView) activity.findViewById(R.id.mapView);

        // With the network slowed, the tap must not wait for the download: done is still 0 right
        // after the tap.
        TestApp.slowNetwork();
        tap(map, item(map, "Linka 201").getPoint());
        assertEquals(0, TestApp.done.get());
        // Once downloads finish, the balloon (map child 0) shows the title and a snippet that
        // includes the speed.
        TestApp.allDone();
        View balloon = map.getChildAt(0);
        assertEquals("Linka 201", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
        assertTrue(((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString().contains("Speed: 76 km/h"));

        // Clicking the balloon starts Detail with the vehicle's id, operator and image path as
        // extras.
        balloon.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("201", detail.getStringExtra("id"));
        assertEquals("Regionální linky", detail.getStringExtra("operator"));
        assertEquals("/coach.png", detail.getStringExtra("imgPath"));

        // Tapping the same vehicle again keeps the balloon visible, while a tap 5 px from the
        // bottom-left corner hides it.
        tap(map, item(map, "Linka 201").getPoint());
        assertEquals(View.VISIBLE, balloon.getVisibility());
        tap(map, map.getProjection().fromPixels(5, map.getHeight() - 5));
        assertEquals(View.GONE, balloon.getVisibility());
        TestApp.allDone();
    }

    @Test
    public void mapControls() throws Exception {
        MapAllVehicles activity = open("dispecink", "heslo").get();
        TapControlledMapView map = (TapControlledMapView) activity.findViewById(R.id.mapView);

        // A click on the R.id.map view is expected to turn satellite on, while the menu items
        // R.id.map and R.id.satellite each select their own mode.
        activity.findViewById(R.id.map).performClick();
        assertTrue(map.isSatellite());
        shadowOf(activity).clickMenuItem(R.id.map);
        assertFalse(map.isSatellite());
        shadowOf(activity).clickMenuItem(R.id.satellite);
        assertTrue(map.isSatellite());

        // Before any location fix, the position button only shows a toast. After onLocationChanged
        // it centres the map, with 49.5 and 15.25 degrees becoming 49500000 and 15250000.
        activity.findViewById(R.id.positionButton).performClick();
        assertEquals("Neznámá pozice", ShadowToast.getTextOfLatestToast());
        Location here = new Location("gps");
        here.setLatitude(49.5);
        here.setLongitude(15.25);
        activity.onLocationChanged(here);
        activity.findViewById(R.id.positionButton).performClick();
        assertEquals(49500000, map.getMapCenter().getLatitudeE6());
        assertEquals(15250000, map.getMapCenter().getLongitudeE6());

        // The list screen receives the init data in its init extra, which is checked by looking
        // for a vehicle name in it.
        activity.findViewById(R.id.listButton).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleList.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getStringExtra("init").contains("Linka 201"));

        // Back asks for confirmation, and the positive button finishes the activity once the
        // looper has run.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ukončit aplikaci?", shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
