/*
 * Unit tests for the backend classes, run under Robolectric so that a Context and preferences are
 * available. INIT and DETAIL are server responses as JSON text, fed to Parser and Vehicle. Other
 * tests cover VehicleComparator ordering, the URLs that InitManager builds, and how ChangeLog uses
 * the stored version.
 */
package cz.dordatra.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Two operators and two vehicles, keyed by id; vehicle 7 points to operator 2 and has an image
     * path, while vehicle 9 has an empty one.
     */
    static final String INIT = "{\"operators\":{\"2\":{\"id\":\"2\",\"name\":\"Linky\"},\"1\":{\"id\":\"1\",\"name\":\"Mesto\"}},"
            + "\"vehicles\":{\"7\":{\"id\":\"7\",\"name\":\"Bus\",\"operator_id\":\"2\",\"img\":\"/vehicles/bus.png\"},"
            + "\"9\":{\"id\":\"9\",\"name\":\"Tram\",\"operator_id\":\"1\",\"img\":\"\"}}}";

    /**
     * Detail response keyed by vehicle id 7. Values come as strings or JSON numbers, with nested
     * position, bts and traffic objects, and last_seen is in seconds.
     */
    static final String DETAIL = "{\"7\":{\"speed\":\"42\",\"signal\":\"-71\",\"gsm_type\":\"UMTS\",\"satellites\":\"9\","
            + "\"ping\":\"120\",\"download\":\"1 kB/s\",\"upload\":\"2 kB/s\",\"fix\":\"3D\","
            + "\"position\":{\"lat\":50.5,\"lng\":14.25},\"bts\":{\"lat\":50.25,\"lng\":14.5},"
            + "\"traffic\":{\"day\":{\"download\":\"85 MB\",\"upload\":\"12 MB\"},\"week\":{\"download\":\"610 MB\",\"upload\":\"80 MB\"},"
            + "\"month\":{\"download\":\"2 GB\",\"upload\":\"1 GB\"}},\"wifi_clients_day\":41,\"wifi_clients_month\":1210,"
            + "\"wifi_clients_act\":3,\"online\":false,\"last_seen\":\"1765879200\"}}";

    @Test
    public void parseInitLinksVehiclesToOperatorsAndCutsImagePath() {
        Parser parser = new Parser(new OperatorMap());
        VehicleMap vehicles = parser.parseInit(INIT);

        assertEquals(2, parser.getOperatorMap().getOperatorList().size());
        Vehicle bus = vehicles.getVehicle((short) 7);
        assertEquals("Bus", bus.getName());
        assertEquals("Linky", bus.getOperator().getName());
        // The vehicle's operator equals the one held in the parser's shared OperatorMap.
        assertEquals(bus.getOperator(), parser.getOperatorMap().getOperator((short) 2));
        // Only the last path segment is kept, including its slash, so /vehicles/bus.png becomes
        // /bus.png; an empty path stays empty.
        assertEquals("/bus.png", bus.getImagePath());
        assertEquals("", vehicles.getVehicle((short) 9).getImagePath());
    }

    /**
     * An error object in place of data makes parseInit throw.
     */
    @Test(expected = RuntimeException.class)
    public void parseInitRejectsAServerError() {
        new Parser(new OperatorMap()).parseInit("{\"error\":\"Invalid username or password\"}");
    }

    @Test
    public void detailParsingReadsEveryValue() {
        Vehicle v = new Vehicle(DETAIL, "7");
        assertEquals("42", v.getSpeed());
        assertEquals("UMTS", v.getGsmType());
        assertEquals(50.5f, v.getPosition().getLat(), 0f);
        assertEquals(14.5f, v.getBts().getLng(), 0f);
        assertEquals("2 kB/s", v.getActualTraffic().getUpload());
        assertEquals("610 MB", v.getWeekTraffic().getDownload());
        // wifi_clients_act arrives as the number 3 and is read back as the string "3".
        assertEquals("3", v.getWifiClientsAct());
        assertFalse(v.isOnline());
        // last_seen is in seconds, so multiplying by 1000 gives 1765879200000 milliseconds.
        assertEquals(1765879200000L, v.getLastSeen().getTime());
    }

    @Test
    public void malformedDetailKeepsOnlyTheId() {
        // A detail with missing keys leaves the fields null but still sets the id from the key
        // argument; a null response behaves the same way.
        Vehicle v = new Vehicle("{\"7\":{\"speed\":\"42\"}}", "7");
        assertEquals(7, v.getId());
        assertNull(v.getSpeed());

        Vehicle unanswered = new Vehicle();
        unanswered.setVehicleDetails(null, "8");
        assertEquals(8, unanswered.getId());
        assertNull(unanswered.getSpeed());
    }

    @Test
    public void vehiclesSortByOperatorThenName() {
        // Adds vehicle 3, Auto, under operator 2 by splicing it in before the closing braces.
        List<Vehicle> list = new ArrayList<Vehicle>(new Parser(new OperatorMap()).parseInit(INIT
                .replace("}}}", "},\"3\":{\"id\":\"3\",\"name\":\"Auto\",\"operator_id\":\"2\",\"img\":\"\"}}}")).getVehicleList());
        Collections.sort(list, new VehicleComparator());
        // Tram, under operator 1, comes first; within operator 2 the names sort Auto before Bus.
        assertEquals("Tram", list.get(0).getName());
        assertEquals("Auto", list.get(1).getName());
        assertEquals("Bus", list.get(2).getName());
    }

    @Test
    public void urlsCarryTheFullSha1OfThePassword() {
        // The password travels as its full 40-hex-digit SHA-1; the detail and image URLs take the
        // id and the path as given.
        InitManager im = new InitManager(RuntimeEnvironment.getApplication());
        String hash = "00a1c229f68c812ed0b74e95ef02f5f343db8298";
        assertEquals("http://localhost:8765/init?nick=jan&pass=" + hash, im.generateURL("jan", "pass320"));
        assertEquals("http://localhost:8765/positions?nick=jan&pass=" + hash + "&format=csv",
                im.generateURLForAllVehiclesPosition("jan", "pass320"));
        assertEquals("http://localhost:8765/detail?id=7", im.generateDetailURL("7"));
        assertEquals("http://localhost:8765/img/bus.png", im.generateVehicleImageURL("/bus.png"));
    }

    @Test
    public void changeLogShowsWhatIsNewSinceTheStoredVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // With 1.1 stored, the next ChangeLog reports a first run and lists only newer entries,
        // such as 1.2 but not 1.0, while the full log includes every version.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREFS_VERSION_KEY", "1.1").commit();

        ChangeLog updated = new ChangeLog(context);
        assertTrue(updated.firstRun());
        String log = shadowOf(updated.getLogDialog()).getMessage().toString();
        assertTrue(log.contains("1.2"));
        assertFalse(log.contains("1.0"));
        AlertDialog full = new ChangeLog(context).getFullLogDialog();
        assertTrue(shadowOf(full).getMessage().toString().contains("1.0"));

        // A later ChangeLog no longer reports a first run, so an earlier instance stored the
        // current version.
        assertFalse(new ChangeLog(context).firstRun());
    }
}
