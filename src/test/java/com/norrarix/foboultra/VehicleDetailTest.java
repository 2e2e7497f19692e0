/*
 * Checks IncarActivity's tyre diagram and reading panels for one truck. setUp signs in and stores
 * the vehicle document, and each test stores sensor documents through the sensor helper. Tests
 * then check the tyre icons and the text and colours of the panels under llSensorInfo. Tapping a
 * tyre fills panel 0 with its readings and panel 1 with its pair's. Puts made after opening show
 * that the open screen repaints when a sensor document changes.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.app;
import static com.norrarix.foboultra.SignedIn.open;
import static com.norrarix.foboultra.SignedIn.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.ble.BluetoothScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 9: a vehicle's tyres from its sensor documents, and the tapped pair's readings in the user's units. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDetailTest {
    private static final String BDA = "CC0000000001";
    /**
     * Seconds since the epoch, the unit the sensor documents use for lastSeen.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        String email = SignedIn.logIn();
        put(BDA, "type", "incar", "bda", BDA, "vehicleType", "Truck", "name", "Blue Truck", "owner", email, "numberOfAxles", "3");
    }

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    /** A reading from the sensor on the tyre, normal unless the values given say otherwise. */
    private void sensor(int axle, int tire, Object... more) throws Exception {
        // The document id is 5E followed by the axle and tire digits; axle 2 tire 1 gives 5E21.
        String id = "5E" + axle + tire;
        Object[] reading = {"type", "sensor", "bda", BDA, "sensorBda", id, "axleId", axle, "tireId", tire, "status", 1,
                "pressure", 600, "temperature", 25, "batL", 3012, "alertType", 4, "missingCount", 0, "lastSeen", now};
        // Overrides follow the defaults in one key-value array, so a repeated key such as lastSeen
        // appears twice. The tests expect put to keep the later value.
        Object[] all = Arrays.copyOf(reading, reading.length + more.length);
        System.arraycopy(more, 0, all, reading.length, more.length);
        put(id, all);
    }

    private static void assertIcon(int mipmap, IncarActivity activity, String tire) {
        ImageView view = activity.findViewById(activity.getIdByName(tire));
        // Compares the resource id the drawable was created from, with the tire name as the
        // failure message.
        assertEquals(tire, mipmap, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static View panel(IncarActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.llSensorInfo)).getChildAt(index);
    }

    private static TextView field(View panel, int id) {
        return panel.findViewById(id);
    }

    private static void units(String pressure, String temperature) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("preference_key_pressure_unit", pressure).putString("preference_key_temperature_unit", temperature).commit();
    }

    @Test
    public void tyresShowTheirSensorsAndTheTappedPairReadsInTheUsersUnits() throws Exception {
        // With unit preference 1 for both, 600 shows as 87.0 psi, 25 shows as 77.0 °F and batL
        // 3012 shows as 3.0V.
        units("1", "1");
        sensor(2, 1);
        // Last seen 600 s ago gives gray, missingCount 4 gives error and status 0 gives no_update.
        // tire_3_3 has no sensor and shows disable.
        sensor(2, 2, "lastSeen", now - 600);
        sensor(3, 1, "missingCount", 4);
        sensor(3, 2, "status", 0);

        IncarActivity activity = open(IncarActivity.class, BDA);

        assertIcon(R.mipmap.normal_tire, activity, "tire_2_1");
        assertIcon(R.mipmap.gray_tire, activity, "tire_2_2");
        assertIcon(R.mipmap.error_tire, activity, "tire_3_1");
        assertIcon(R.mipmap.no_update_tire, activity, "tire_3_2");
        assertIcon(R.mipmap.disable_tire, activity, "tire_3_3");

        activity.findViewById(R.id.tire_2_1).performClick();
        View tapped = panel(activity, 0);
        assertEquals("87.0 psi", field(tapped, R.id.tvPressure).getText().toString());
        assertEquals("77.0 °F", field(tapped, R.id.tvTemperature).getText().toString());
        assertEquals("3.0V", field(tapped, R.id.tvBatteryLevel).getText().toString());
        assertNotNull(panel(activity, 1));

        // A new reading of the quiet sensor repaints its tyre.
        sensor(2, 2, "pressure", 310);
        assertIcon(R.mipmap.normal_tire, activity, "tire_2_2");
        assertEquals("45.0 psi", field(panel(activity, 1), R.id.tvPressure).getText().toString());
    }

    @Test
    public void alarmsShowAsErrorsAndZeroPressureOnlyWhenTheUserAsks() throws Exception {
        // alertType 2 marks an error. alertType 0 with zero pressure stays normal and black until
        // the alert-at-zero-pressure preference is on.
        sensor(2, 1, "alertType", 2);
        sensor(2, 2, "alertType", 0, "pressure", 0);

        IncarActivity activity = open(IncarActivity.class, BDA);

        assertIcon(R.mipmap.error_tire, activity, "tire_2_1");
        assertIcon(R.mipmap.normal_tire, activity, "tire_2_2");
        activity.findViewById(R.id.tire_2_1).performClick();
        assertEquals(Color.RED, field(panel(activity, 0), R.id.tvPressure).getCurrentTextColor());
        assertEquals(Color.BLACK, field(panel(activity, 1), R.id.tvPressure).getCurrentTextColor());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("preference_key_alert_at_zero_pressure", true).commit();
        // lastSeen moves on one second; otherwise this put would store the same reading again.
        sensor(2, 2, "alertType", 0, "pressure", 0, "lastSeen", now + 1);
        assertIcon(R.mipmap.error_tire, activity, "tire_2_2");
    }

    @Test
    public void panelsTellWaitingMissingZeroAndWeakBattery() throws Exception {
        // Pressure 2047 carries no value: with missingCount 1 the panel says waiting, and with 4
        // it says missing.
        sensor(2, 1, "pressure", 2047, "missingCount", 1);
        sensor(2, 2, "pressure", 2047, "missingCount", 4);
        // In the default units raw pressure 15 displays as 0 kPa, and batL 1900 turns the battery
        // text red.
        sensor(3, 1, "pressure", 15, "batL", 1900);

        IncarActivity activity = open(IncarActivity.class, BDA);

        activity.findViewById(R.id.tire_2_2).performClick();
        assertEquals(app().getString(R.string.label_waiting), field(panel(activity, 0), R.id.tvPressure).getText().toString());
        assertEquals(app().getString(R.string.label_missing), field(panel(activity, 1), R.id.tvPressure).getText().toString());
        activity.findViewById(R.id.tire_3_1).performClick();
        View weak = panel(activity, 0);
        assertEquals("0 kPa", field(weak, R.id.tvPressure).getText().toString());
        assertEquals(Color.RED, field(weak, R.id.tvBatteryLevel).getCurrentTextColor());
    }

    @Test
    public void panelsShowReadingsWithoutAlertTypeBatteryOrTime() throws Exception {
        // With alertType null the temperature stays black. Null battery and time show "-". A
        // sensor missing four times reads missing even without lastSeen.
        sensor(2, 1, "alertType", null);
        sensor(2, 2, "batL", null, "lastSeen", null);
        sensor(3, 1, "missingCount", 4, "lastSeen", null);

        IncarActivity activity = open(IncarActivity.class, BDA);

        activity.findViewById(R.id.tire_2_1).performClick();
        View noAlert = panel(activity, 0);
        assertEquals(Color.BLACK, field(noAlert, R.id.tvTemperature).getCurrentTextColor());
        assertEquals("3.0V", field(noAlert, R.id.tvBatteryLevel).getText().toString());
        View noBattery = panel(activity, 1);
        assertEquals("-", field(noBattery, R.id.tvBatteryLevel).getText().toString());
        assertEquals("-", field(noBattery, R.id.tvTime).getText().toString());
        activity.findViewById(R.id.tire_3_1).performClick();
        assertEquals(app().getString(R.string.label_missing), field(panel(activity, 0), R.id.tvPressure).getText().toString());
    }

    @Test
    public void aUnitWithSettingsToWriteKeepsTheSyncNoticeUntilItIsSynced() throws Exception {
        // A sync requested for this address keeps the LoadingDialog fragment up until
        // notifyListener reports the address.
        BluetoothScanner.requestSync(BDA);

        IncarActivity activity = open(IncarActivity.class, BDA);

        Fragment notice = activity.getFragmentManager().findFragmentByTag("LoadingDialog");
        assertNotNull(notice);
        BluetoothScanner.notifyListener(BDA);
        // Idling lets the dialog's removal run before the fragment manager is asked again.
        SignedIn.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("LoadingDialog"));
        assertFalse(BluetoothScanner.getConfirmedAddresses().contains(BDA));
    }
}
