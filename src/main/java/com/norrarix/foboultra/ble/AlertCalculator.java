/*
 * Picks one alert code for a sensor by testing conditions in a fixed priority: missing, then zero
 * or out-of-band pressure, then temperature, then battery, and normal when none applies. The
 * limits come from the vehicle record opened by the sensor's bda; through mine, the signed-in
 * user's shared entry takes precedence over the vehicle's own value.
 */
package com.norrarix.foboultra.ble;

import com.norrarix.foboultra.models.Incar;
import com.norrarix.foboultra.models.Sensor;

import java.util.Map;

/**
 * Alert type of a sensor reading, against its vehicle's settings: 0 zero pressure, 1/2/3 low past
 * L3/L2/L1, 4 normal, 5/6/7 high past L1/L2/L3, 8 missing, 9 low battery, 10 high temperature.
 */
public class AlertCalculator {

    public static int calculateAlertType(Sensor sensor) {
        Object missingCount = sensor.getProperty("missingCount");
        // Four or more missed readings win over every other condition, even when no vehicle record
        // exists.
        if (missingCount != null && ((Number) missingCount).intValue() >= 4) {
            return 8;
        }

        Incar incar = Incar.open((String) sensor.getProperty("bda"));
        Object pressure = sensor.getProperty("pressure");
        // Zero pressure with the alert turned off skips the pressure bands and goes on to the
        // temperature and battery checks.
        if (pressure != null && ((Number) pressure).intValue() == 0) {
            // Zero pressure is an alert only when the user asked for it.
            if (UnitConverter.isZeroPressureAlertEnabled()) {
                return 0;
            }
        } else if (pressure != null && incar != null) {
            Map axles = (Map) mine(incar, "shareSettings", "axleSettings");
            // Axle settings are keyed by the axle id as a string.
            Map axle = axles == null ? null : (Map) axles.get(String.valueOf(sensor.getProperty("axleId")));
            if (axle != null) {
                int p = ((Number) pressure).intValue();
                int min = ((Number) axle.get("min")).intValue();
                int rec = ((Number) axle.get("rec")).intValue();
                int max = ((Number) axle.get("max")).intValue();

                // The same limits the app writes to the unit.
                int l1 = (int) Math.round(0.85d * rec);
                // Each lower band must sit strictly below the limit above it, or it is reset to
                // 95% of that limit; each upper band must sit strictly above the limit below it,
                // or it is reset to 105% of it. Floors of 35 and 31 and caps of 1293 and 1296
                // bound the results.
                if (l1 >= min) {
                    l1 = (int) Math.round(min * 0.95d);
                }
                l1 = Math.max(l1, 35);
                int h1 = (int) Math.round(1.35d * rec);
                if (h1 <= max) {
                    h1 = (int) Math.round(max * 1.05d);
                }
                h1 = Math.min(h1, 1293);
                int l2 = (int) Math.round(0.75d * rec);
                if (l2 >= l1) {
                    l2 = (int) Math.round(l1 * 0.95d);
                }
                l2 = Math.max(l2, 31);
                int h2 = (int) Math.round(1.45d * rec);
                if (h2 <= h1) {
                    h2 = (int) Math.round(h1 * 1.05d);
                }
                h2 = Math.min(h2, 1296);

                // Example: rec 100, min 90, max 110 give l1 85, l2 75, h1 135 and h2 145, so a
                // pressure of 80 returns 2 and 120 returns 5. The low checks run first, and the
                // most severe band is tested first on each side.
                if (p < l2) return 1;
                if (p < l1) return 2;
                if (p < min) return 3;
                if (p > h2) return 7;
                if (p > h1) return 6;
                if (p > max) return 5;
            }
        }

        Object temperature = sensor.getProperty("temperature");
        Object limit = incar == null ? null : mine(incar, "shareTemperatureSettings", "temperatureSettings");
        // Without a configured limit the threshold is 60, and a reading equal to the limit is not
        // an alert.
        if (temperature != null && ((Number) temperature).intValue() > (limit != null ? ((Number) limit).intValue() : 60)) {
            return 10;
        }

        Object batL = sensor.getProperty("batL");
        // batL is read through its text form, so it may be a number or a numeric string; a value
        // under 2000 counts as low.
        if (batL != null && Integer.parseInt(batL.toString()) < 2000) {
            return 9;
        }
        return 4;
    }

    // This user's entry in the shared map, else the vehicle's own value.
    private static Object mine(Incar incar, String sharedKey, String key) {
        Map shared = (Map) incar.getProperty(sharedKey);
        // A null entry for this user falls through to the vehicle's own value.
        if (shared != null && shared.get(Session.getEmail()) != null) {
            return shared.get(Session.getEmail());
        }
        return incar.getProperty(key);
    }
}
