/*
 * Robolectric tests of Detail against the server, with the data reset before each test. open
 * reaches a Detail the way a user does: it clicks an item in VehicleList, picks the first entry of
 * the dialog, builds Detail from the intent VehicleList started, and waits for the table rows.
 * value and image read the shown rows and picture back for the assertions.
 */
package cz.dordatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dordatra.R;
import cz.dordatra.TestApp;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Before
    public void server() throws Exception {
        TestApp.startServer();
    }

    /** Opens the detail of the list's item at position through the list dialog. */
    static Detail open(int position) throws Exception {
        VehicleList list = VehicleListTest.open();
        shadowOf((android.widget.ListView) list.findViewById(R.id.vehicleList)).performItemClick(position);
        // The first dialog entry is the one that leads to Detail; getNextStartedActivity then
        // returns its intent without launching it.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Detail detail = Robolectric.buildActivity(Detail.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Waits for the first download to fill the table; if idleUntil gives up, the later
        // assertions fail.
        TestApp.idleUntil(() -> ((TableLayout) detail.findViewById(R.id.tableLayout)).getChildCount() > 0);
        return detail;
    }

    static String value(Detail detail, String label) {
        TableLayout table = (TableLayout) detail.findViewById(R.id.tableLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textView1)).getText().toString().equals(label)) {
                return ((TextView) row.findViewById(R.id.textView2)).getText().toString();
            }
        }
        // Null when no row has the label, which the offline test uses to check that Status is
        // absent.
        return null;
    }

    static Bitmap image(Detail detail) {
        Drawable drawable = ((ImageView) detail.findViewById(R.id.image)).getDrawable();
        // Null when no drawable is set; getBitmap gives null when the drawable holds no bitmap.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void showsTheDownloadedValuesAndImageAndRefreshes() throws Exception {
        // Position 4 is the fifth list entry, which the assertions show to be the online vehicle
        // with id 201.
        Detail detail = open(4);
        assertEquals("Linka 201\nRegionální linky", ((TextView) detail.findViewById(R.id.description)).getText().toString());
        assertEquals("76 km/h", value(detail, "Speed"));
        assertEquals("EDGE", value(detail, "GSM type"));
        assertEquals("49.9425, 14.6646", value(detail, "GPS position"));
        assertEquals("3 / 41 / 1210", value(detail, "Wi-Fi clients now / day / month"));
        assertEquals("Online", value(detail, "Status"));
        assertEquals("610 MB / 80 MB", value(detail, "Traffic week"));
        assertNotNull(image(detail));

        // Changes vehicle 201's speed in the served copy, so the next request returns the new
        // value.
        TestApp.setData("vehicle.201.speed", "12");
        detail.findViewById(R.id.refreshDetails).performClick();
        // The refresh runs a new task that reads the changed copy; the wait ends once the table
        // shows 12.
        TestApp.idleUntil(() -> "12 km/h".equals(value(detail, "Speed")));
        assertEquals("12 km/h", value(detail, "Speed"));
    }

    @Test
    public void anOfflineVehicleShowsWhenItWasLastSeenAndNoImageWithoutAPath() throws Exception {
        // Position 0 is an offline vehicle: it has no Status row, and its Last seen value follows
        // a day.month.year | hour:minute:second pattern.
        Detail offline = open(0);
        assertNull(value(offline, "Status"));
        assertTrue(value(offline, "Last seen").matches("\\d\\d\\.\\d\\d\\.2025 \\| \\d\\d:\\d\\d:\\d\\d"));

        // Position 2 has an empty image path, so no image is requested and none is shown.
        Detail noImage = open(2);
        assertEquals("0 km/h", value(noImage, "Speed"));
        assertNull(image(noImage));
    }

    @Test
    public void theMapButtonOpensTheVehicleOnTheMap() throws Exception {
        Detail detail = open(4);
        detail.findViewById(R.id.map_icon).performClick();
        // The intent is captured without launching MapOneVehicle, so only its extras are checked.
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapOneVehicle.class.getName(), map.getComponent().getClassName());
        assertEquals("201", map.getStringExtra("id"));
        assertEquals("Linka 201", map.getStringExtra("name"));
        assertTrue(map.getBooleanExtra("fromDetail", false));
    }
}
