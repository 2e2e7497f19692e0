/*
 * Checks IncarSettingsActivity for an existing two-axle truck. setUp stores the document with axle
 * limits 460, 500 and 630 and temperature 60, and stored reads a property back through
 * DatabaseHelper. Saving puts the user's edits in maps keyed by their email rather than in
 * axleSettings, queues the address in BluetoothScanner and opens IncarActivity. An invalid name
 * blocks the save, and backing out with the negative button discards the edit.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.dialog;
import static com.norrarix.foboultra.SignedIn.nextScreen;
import static com.norrarix.foboultra.SignedIn.onServer;
import static com.norrarix.foboultra.SignedIn.open;
import static com.norrarix.foboultra.SignedIn.press;
import static com.norrarix.foboultra.SignedIn.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Job 10: the settings of an existing vehicle, saved to its document, the server and the unit. */
@RunWith(RobolectricTestRunner.class)
public class VehicleSettingsTest {
    private static final String BDA = "DD0000000001";
    private String email;

    @Before
    public void setUp() throws Exception {
        email = SignedIn.logIn();
        Map<String, Object> axles = new HashMap<>();
        axles.put("1", limits(460, 500, 630));
        axles.put("2", limits(460, 500, 630));
        put(BDA, "type", "incar", "bda", BDA, "vehicleType", "Truck", "name", "Blue Truck", "airpair", "P-1", "owner", email,
                "numberOfAxles", "2", "axleSettings", axles, "temperatureSettings", 60, "sharees", new ArrayList<String>());
    }

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    /**
     * Builds the min, rec and max map in the shape that axleSettings entries use.
     */
    private static Map<String, Object> limits(int min, int rec, int max) {
        Map<String, Object> limits = new HashMap<>();
        limits.put("min", min);
        limits.put("rec", rec);
        limits.put("max", max);
        return limits;
    }

    private static Object stored(String key) {
        return DatabaseHelper.getDocument(BDA).getProperty(key);
    }

    @Test
    public void saveWritesMySettingsToTheServerAndQueuesThemForTheUnit() throws Exception {
        IncarSettingsActivity activity = open(IncarSettingsActivity.class, BDA);
        ((EditText) activity.findViewById(R.id.editText_vehicle_name)).setText("Red Truck 7");
        activity.findViewById(R.id.llEdit).performClick();
        // The user turns the recommended pressure of axle 1 to 600 kPa.
        ((TableLayout) activity.findViewById(R.id.tableLayout_edit_pressure_settings)).getChildAt(1).performClick();
        AlertDialog pressures = dialog();
        NumberPicker rec = pressures.findViewById(R.id.numberPicker_rec);
        // Calls the listener directly because NumberPicker.setValue does not fire it; picker value
        // 60 gives the 600 kPa above.
        shadowOf(rec).getOnValueChangeListener().onValueChange(rec, rec.getValue(), 60);
        press(pressures, DialogInterface.BUTTON_POSITIVE);
        ((SeekBar) activity.findViewById(R.id.temperatureBar)).setProgress(15);

        activity.findViewById(R.id.ivSave).performClick();

        assertEquals("Red Truck 7", stored("name"));
        assertEquals("2", stored("numberOfAxles"));
        Map<?, ?> mine = (Map<?, ?>) ((Map<?, ?>) stored("shareSettings")).get(email);
        // Rec 600 brings axle 1 to min 550 and max 750. Axle 2 and the shared axleSettings keep
        // 460, 500 and 630.
        assertEquals(limits(550, 600, 750), mine.get("1"));
        assertEquals(limits(460, 500, 630), mine.get("2"));
        // Seek bar progress 15 is saved as 65 under the user's email.
        assertEquals(65, ((Map<?, ?>) stored("shareTemperatureSettings")).get(email));
        assertEquals(limits(460, 500, 630), ((Map<?, ?>) stored("axleSettings")).get("1"));
        // The address is queued so the settings can be written to the unit.
        assertTrue(BluetoothScanner.getConfirmedAddresses().contains(BDA));
        Intent next = nextScreen();
        assertEquals(IncarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BDA, next.getStringExtra("bda"));
        assertEquals("Red Truck 7", onServer(BDA, "name", "Red Truck 7").get("name"));
        // Notifying the listener ends the pending write; VehicleDetailTest shows this removes the
        // address from the confirmed set.
        BluetoothScanner.notifyListener(BDA);
    }

    @Test
    public void aNameMustBeLettersDigitsAndSpacesAndLeavingDiscardsIt() throws Exception {
        IncarSettingsActivity activity = open(IncarSettingsActivity.class, BDA);
        EditText name = activity.findViewById(R.id.editText_vehicle_name);

        // Blank input gives the empty-name error and a hyphen gives the invalid one. Neither save
        // writes the document or opens another screen.
        name.setText("  ");
        activity.findViewById(R.id.ivSave).performClick();
        assertEquals(activity.getString(R.string.error_name_empty), name.getError().toString());
        name.setText("Truck-1");
        activity.findViewById(R.id.ivSave).performClick();
        assertEquals(activity.getString(R.string.error_name_invalid), name.getError().toString());
        assertEquals("Blue Truck", stored("name"));
        assertNull(nextScreen());
        // Picking the vehicle's own type again keeps the name change pending.
        activity.findViewById(R.id.editText_vehicle_type).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        activity.onBackPressed();
        // The negative button on the leave prompt discards the pending name, so IncarActivity
        // opens with isSync true and the stored name stays Blue Truck.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);

        Intent next = nextScreen();
        assertEquals(IncarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isSync", false));
        assertEquals("Blue Truck", stored("name"));
    }
}
