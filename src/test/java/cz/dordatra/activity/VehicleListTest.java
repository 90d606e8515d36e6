/*
 * Robolectric tests for the vehicle list, opened from Login's vehicleList menu item after the
 * credentials are typed. The names helper joins the adapter's items with commas, so ordering and
 * filtering can be compared as a single string. The tests cover the operator spinner, refresh, the
 * per-item dialog that starts Detail or MapOneVehicle, and both ways back to the map.
 */
package cz.dordatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dordatra.R;
import cz.dordatra.TestApp;

@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {

    @Before
    public void server() throws Exception {
        TestApp.startServer();
    }

    /** Opens the list from Login's menu, as the user does. */
    static VehicleList open() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.name)).setText("dispecink");
        ((TextView) login.findViewById(R.id.pass)).setText("heslo");
        shadowOf(login).clickMenuItem(R.id.vehicleList);
        return Robolectric.buildActivity(VehicleList.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Appends each adapter item as text, separated by commas with no leading comma; an empty
     * adapter gives an empty string.
     */
    private static String names(VehicleList list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.vehicleList)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(i == 0 ? "" : ",").append(adapter.getItem(i));
        }
        return sb.toString();
    }

    @Test
    public void vehiclesSortedByOperatorAndFilteredBySpinner() {
        VehicleList list = open();
        assertEquals("dispecink", ((TextView) list.findViewById(R.id.user)).getText().toString());
        // Items come grouped rather than in plain alphabetical order: Autobus 102, Bus 101 and
        // Tramvaj 103 come before Bus 202 and Linka 201.
        assertEquals("Autobus 102,Bus 101,Tramvaj 103,Bus 202,Linka 201", names(list));

        Spinner spinner = (Spinner) list.findViewById(R.id.operator_spinner);
        // Position 0 is the all-operators entry. Selecting position 2 and idling the looper, so
        // the selection callback runs, leaves only Bus 202 and Linka 201.
        assertEquals("Všichni dopravci", spinner.getItemAtPosition(0));
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus 202,Linka 201", names(list));

        // Refresh is expected to list every vehicle again, even though the spinner was left on
        // position 2.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals("Autobus 102,Bus 101,Tramvaj 103,Bus 202,Linka 201", names(list));
    }

    @Test
    public void theItemDialogOpensDetailOrTheMap() {
        VehicleList list = open();
        ListView view = (ListView) list.findViewById(R.id.vehicleList);
        // Position 4 is Linka 201 in the sorted order, and clicking it opens a dialog titled with
        // that name; the dialog's item 0 starts Detail with the id and name.
        shadowOf(view).performItemClick(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Linka 201", shadowOf(dialog).getTitle());

        shadowOf(dialog).clickOnItem(0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("201", detail.getStringExtra("id"));
        assertEquals("Linka 201", detail.getStringExtra("name"));

        // Position 1 is Bus 101; the dialog's item 1 starts MapOneVehicle with its id and image
        // path.
        shadowOf(view).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(MapOneVehicle.class.getName(), map.getComponent().getClassName());
        assertEquals("101", map.getStringExtra("id"));
        assertEquals("/bus.png", map.getStringExtra("imgPath"));
    }

    @Test
    public void backFromLoginOpensTheMapAndTheMenuReturns() {
        VehicleList list = open();
        // A dismissed dialog and a changed filter must not stop back from finishing the list and
        // starting MapAllVehicles.
        shadowOf((ListView) list.findViewById(R.id.vehicleList)).performItemClick(4);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((Spinner) list.findViewById(R.id.operator_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        list.onBackPressed();
        assertTrue(list.isFinishing());
        assertEquals(MapAllVehicles.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        VehicleList other = open();
        // The allVehiclesOnMap menu item also finishes the list.
        shadowOf(other).clickMenuItem(R.id.allVehiclesOnMap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }
}
