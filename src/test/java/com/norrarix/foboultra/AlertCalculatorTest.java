/*
 * Checks the alert type that AlertCalculator.calculateAlertType returns for one sensor, judged
 * against the axle, temperature and shared settings of its parent vehicle document. Each check
 * builds a new sensor on axle 1 of that vehicle and overrides only the fields it names. The codes
 * traced here are 0 for zero pressure, 1 to 3 for low, 4 for normal, 5 to 7 for high, 8 for
 * missing, 9 for low battery and 10 for hot.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.ble.AlertCalculator;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.models.Sensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AlertCalculatorTest {
    private static final String EMAIL = "driver@mail.example.com";
    private static final String INCAR = "0A0B0C0D0E01";

    @Before
    public void setUp() throws Exception {
        Session.verifySession(EMAIL, "device-1", "key-1");
        // Axle 1: min 500, rec 600, max 700 kPa, so L1 475, L2 450, H1 810, H2 870; hot above 70 °C.
        Map<String, Object> vehicle = new HashMap<>();
        vehicle.put("type", "incar");
        vehicle.put("owner", EMAIL);
        vehicle.put("axleSettings", Map.of("1", Map.of("min", 500, "rec", 600, "max", 700)));
        // Shared limits for a different account, which the owner's checks below ignore.
        vehicle.put("shareSettings", Map.of("other@mail.example.com", Map.of("1", Map.of("min", 100, "rec", 200, "max", 300))));
        vehicle.put("temperatureSettings", 70);
        DatabaseHelper.getDocument(INCAR).putProperties(vehicle);
    }

    @After
    public void tearDown() {
        // A list screen that a test left resumed would reload from the deleted database.
        IncarListActivity.instance = null;
        Session.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pressureAgainstTheAxleLimits() {
        // 600 lies inside 500 to 700; 490 lies between L1 475 and min 500; 460 lies between L2 450
        // and L1; 400 is below L2. Going up, 750, 850 and 900 pass max, H1 810 and H2 870 in turn.
        assertEquals(4, alertFor("pressure", 600));
        assertEquals(3, alertFor("pressure", 490));
        assertEquals(2, alertFor("pressure", 460));
        assertEquals(1, alertFor("pressure", 400));
        assertEquals(5, alertFor("pressure", 750));
        assertEquals(6, alertFor("pressure", 850));
        assertEquals(7, alertFor("pressure", 900));
    }

    @Test
    public void zeroAlarmsOnlyWhenTheUserAsks() {
        // By default zero pressure counts as normal (4), not as a low alert.
        assertEquals(4, alertFor("pressure", 0));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_alert_at_zero_pressure", true).commit();
        assertEquals(0, alertFor("pressure", 0));
    }

    @Test
    public void missingLowBatteryAndHot() {
        // missingCount 4 overrides a normal pressure. batL 1900 counts as low battery but 3000
        // does not, and 75 is hot against 70 while exactly 70 is not.
        assertEquals(8, alertFor("pressure", 600, "missingCount", 4));
        assertEquals(9, alertFor("pressure", 600, "batL", 1900));
        assertEquals(10, alertFor("pressure", 600, "temperature", 75));
        assertEquals(4, alertFor("pressure", 600, "temperature", 70, "batL", 3000));
    }

    @Test
    public void thisUsersSharedSettingsWin() throws Exception {
        Map<String, Object> vehicle = new HashMap<>(DatabaseHelper.getDocument(INCAR).getProperties());
        vehicle.put("shareSettings", Map.of(EMAIL, Map.of("1", Map.of("min", 100, "rec", 200, "max", 300))));
        vehicle.put("shareTemperatureSettings", Map.of(EMAIL, 80));
        DatabaseHelper.getDocument(INCAR).putProperties(vehicle);

        // With limits of 100 to 300 and 80 °C for this email, 200 is normal and 75 is not hot,
        // while 600 is past the highest high level.
        assertEquals(4, alertFor("pressure", 200, "temperature", 75));
        assertEquals(7, alertFor("pressure", 600));
    }

    private static int alertFor(Object... values) {
        // A random id gives each call its own sensor document, so values set in one call do not
        // carry into the next.
        Sensor sensor = Sensor.open(UUID.randomUUID().toString());
        sensor.setProperty("bda", INCAR);
        sensor.setProperty("axleId", 1);
        // Defaults are this vehicle, axle 1 and nothing missing; the pairs in values override them
        // in order, key then value.
        sensor.setProperty("missingCount", 0);
        for (int i = 0; i < values.length; i += 2) {
            sensor.setProperty((String) values[i], values[i + 1]);
        }
        return AlertCalculator.calculateAlertType(sensor);
    }
}
