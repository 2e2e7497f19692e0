/*
 * Converts pressures given in kPa and temperatures given in Celsius into the unit the user picked
 * in the default shared preferences. It returns either numbers or display strings. Every call
 * rereads the preference, so a change takes effect on the next call without any cached state. The
 * stored choices are string indices that also select the label in the pressure and temperature
 * unit-entries arrays.
 */
package com.norrarix.foboultra.ble;

import android.preference.PreferenceManager;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;

import java.text.DecimalFormat;

public class UnitConverter {

    /**
     * Pressure unit codes are compared with the parsed preference value, and the same number
     * indexes the pressure unit-entries array for its label.
     */
    private int kpaUnit = 0;
    private int psiUnit = 1;
    private int barUnit = 2;
    private int kgfUnit = 3;

    /**
     * Temperature unit codes work the same way: 0 keeps Celsius and 1 converts to Fahrenheit.
     */
    private int celsiusUnit = 0;
    private int fahrenheitUnit = 1;

    public double convertPressure(int val){
        /*
        1 psi = 0.068948 bar
        1 psi = 6.894757 kpa
        1 psi = 0.070306958 kg-f
        1 bar = 100 kpa
        1 kpa = 0.01 bar
         */

        int pressureUnit = getPressureUnit();
        String pressureUnitLabel = FoboApplication.getContext().getResources().getStringArray(R.array.pressure_unit_entries)[pressureUnit];
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Zero always comes back as 0, and kPa passes through unchanged. Otherwise 200 kPa gives
        // 29.0076 psi, 2.0 bar or 2.03944 kgf. An unrecognised code falls back to the raw kPa
        // value.
        if(val==0){
            return 0;
        }
        if(pressureUnit == kpaUnit){
            return val;
        }
        if(pressureUnit == psiUnit){
            return (double)val * 0.145038;
        }
        if(pressureUnit == barUnit){
            return (double)val * 0.01;
        }
        if(pressureUnit == kgfUnit){
            return (double)val * 0.0101972;
        }
        return val;
    }

    public String formatPressure(String val){
        int pressureUnit = getPressureUnit();
        // The label lookup runs before any unit check, so a stored code outside the array's range
        // throws here even when kPa is selected.
        String pressureUnitLabel = FoboApplication.getContext().getResources().getStringArray(R.array.pressure_unit_entries)[pressureUnit];
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        if(pressureUnit == kpaUnit){
            return val;
        }
        // psi is shown with one decimal, and bar and kgf with two. For example, "250" kPa becomes
        // "36.3" psi, "2.50" bar or "2.55" kgf. Exactly "0" is returned as is, and any other text
        // that does not parse as a number throws NumberFormatException.
        if(pressureUnit == psiUnit){
            if(val.equals("0"))
                return val;

            double kpa = Double.parseDouble(val);
            DecimalFormat psiFormat = new DecimalFormat("0.0");
            return psiFormat.format(kpa * 0.145038);
        }
        if(pressureUnit == barUnit){
            if(val.equals("0"))
                return val;

            double kpa = Double.parseDouble(val);
            return decimalFormat.format(kpa * 0.01);
        }
        if(pressureUnit == kgfUnit){
            if(val.equals("0"))
                return val;

            double kpa = Double.parseDouble(val);
            return decimalFormat.format(kpa * 0.0101972);
        }
        return val;
    }

    public String formatTemperature(String val){
        int temperatureUnit = getTemperatureUnit();
        String temperatureUnitLabel = FoboApplication.getContext().getResources().getStringArray(R.array.temperature_unit_entries)[temperatureUnit];
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        if(temperatureUnit == celsiusUnit){
            return val;
        }
        // Fahrenheit is celsius × 1.8 + 32 with one decimal, so "25" gives "77.0". The text "0" is
        // returned unchanged, as in formatPressure.
        if(temperatureUnit == fahrenheitUnit){
            if(val.equals("0"))
                return val;

            double celsius  = Double.parseDouble(val);
            return decimalFormat.format(celsius * 1.8 + 32);
        }
        return val;
    }

    /**
     * The code is stored as a string with "0" as the default, so kPa and Celsius apply until the
     * user chooses otherwise. A non-numeric stored value makes Integer.parseInt throw.
     */
    public int getPressureUnit(){
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext()).getString("preference_key_pressure_unit", "0"));
    }

    public int getTemperatureUnit(){
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext()).getString("preference_key_temperature_unit", "0"));
    }

    /**
     * AlarmService reads this to decide whether a zero-pressure status raises a notification. It
     * is off unless the user turned it on.
     */
    public static boolean isZeroPressureAlertEnabled(){
        return PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext()).getBoolean("preference_key_alert_at_zero_pressure", false);
    }
}
