/*
 * Robolectric tests of Login against the server, with the data reset before each test. Each test
 * builds new Login activities and inspects the intents they start, the remembered fields, the
 * connection error, the changelog and the menu. Within a test, activities share one application
 * and its preferences, which the remember-me and changelog checks rely on.
 */
package cz.dordatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dordatra.R;
import cz.dordatra.TestApp;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void server() throws Exception {
        TestApp.startServer();
    }

    /**
     * The fields are filled after setup, so they overwrite any remembered values restored on
     * creation.
     */
    private static Login login(String name, String pass, boolean remember) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.name)).setText(name);
        ((EditText) login.findViewById(R.id.pass)).setText(pass);
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(remember);
        return login;
    }

    @Test
    public void loginOpensTheMapAndRememberMeFillsTheNextStart() {
        Login login = login("dispecink", "heslo", true);
        login.findViewById(R.id.login_button).performClick();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MapAllVehicles.class.getName(), next.getComponent().getClassName());
        assertEquals("dispecink", next.getStringExtra("username"));
        assertEquals("heslo", next.getStringExtra("pass"));
        // Login finishes itself after starting the map.
        assertTrue(login.isFinishing());

        // A new Login in the same test reads the values saved by remember-me.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("dispecink", ((EditText) again.findViewById(R.id.name)).getText().toString());
        assertEquals("heslo", ((EditText) again.findViewById(R.id.pass)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());

        // Logging in with remember-me unchecked clears the saved name for the next start.
        login("dispecink", "heslo", false).findViewById(R.id.login_button).performClick();
        Login forgotten = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("", ((EditText) forgotten.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void anEmptyNameLogsInAsFreeAndIsNotRemembered() {
        Login login = login("", "", true);
        login.findViewById(R.id.login_button).performClick();

        // An empty name is sent as "free", and remember-me is not restored even though it was
        // checked.
        assertEquals("free", shadowOf(login).getNextStartedActivity().getStringExtra("username"));
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void withoutANetworkLoginShowsTheConnectionError() {
        Login login = login("dispecink", "heslo", false);
        // A null active network makes Login's connection check fail before anything is started.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.login_button).performClick();

        assertEquals("Chyba připojení", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void changelogOnFirstRunAndInFullFromTheMenu() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The first Login shows the changelog because no version has been stored yet.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertEquals(login.getString(R.string.changelog_title), shadowOf(first).getTitle());

        Login second = Robolectric.buildActivity(Login.class).setup().get();
        // The second Login shows no new dialog, since firstRun stored the version; the latest
        // dialog is still the first one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == first);
        // The menu opens the full changelog whether or not the version changed.
        shadowOf(second).clickMenuItem(R.id.changelog);
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.changelog_full_title), shadowOf(full).getTitle());
        assertTrue(full.isShowing());
    }

    @Test
    public void menuOpensMapsV2AndTheVehicleListWithTheInit() {
        Login login = login("dispecink", "heslo", false);
        shadowOf(login).clickMenuItem(R.id.vehicleList);
        Intent list = shadowOf(login).getNextStartedActivity();
        assertEquals(VehicleList.class.getName(), list.getComponent().getClassName());

        VehicleList vehicles = Robolectric.buildActivity(VehicleList.class, list).setup().get();
        // The list built from the server data holds five vehicles, the positions 0 to 4 that
        // DetailTest opens.
        assertEquals(5, ((ListView) vehicles.findViewById(R.id.vehicleList)).getAdapter().getCount());

        Login other = Robolectric.buildActivity(Login.class).setup().get();
        // A new Login is used because the first one already started VehicleList.
        shadowOf(other).clickMenuItem(R.id.mapsV2);
        Intent v2 = shadowOf(other).getNextStartedActivity();
        assertNotNull(v2);
        assertEquals(MapV2Activity.class.getName(), v2.getComponent().getClassName());
    }
}
