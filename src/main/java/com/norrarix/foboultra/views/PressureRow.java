/*
 * A table row that shows one axle's id with its minimum, recommended and maximum pressures,
 * converted and formatted for the unit UnitConverter reports. The three raw values are kept as
 * ints, while each set*Pressure method converts one of them, formats it with formatPressure and
 * writes it to its TextView. Clicking the row opens a pressure dialog through DialogManager,
 * seeded with the current raw values. The dialog's listener then stores the new values and
 * refreshes all three views. The second constructor also picks black or gray text and background
 * from a mode string.
 */
package com.norrarix.foboultra.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrarix.foboultra.R;
import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.UnitConverter;
import com.norrarix.foboultra.dialog.PressureSettingDialog;

import java.text.DecimalFormat;

public class PressureRow extends TableRow{

    private TextView axleIdView;
    private TextView minPressureView;
    private TextView recPressureView;
    private TextView maxPressureView;


    /**
     * Raw, unconverted values as passed in or returned by the dialog; getMin/getRec/getMax return
     * these, not the displayed text.
     */
    private int min;
    private int rec;
    private int max;

    UnitConverter converter = new UnitConverter();

    private int textColor;

    /**
     * Unit codes compared against converter.getPressureUnit(); any code other than 1, 2 or 3 takes
     * the whole-ten path at the end of formatPressure.
     */
    private int kpaUnit = 0;
    private int psiUnit = 1;
    private int barUnit = 2;
    private int kgfUnit = 3;

    public PressureRow(final Context context, final String axleId, int min, int rec, int max) {
        super(context);
        inflate(context, R.layout.view_pressure_setting, this);
        setBackground(getResources().getDrawable(R.drawable.table_row_background));

        // Turns 10dp top and 11dp bottom padding into pixels, rounded by the added 0.5; at density
        // 2.0 that is 20px and 22px.
        setPadding(0, (int) (getResources().getDisplayMetrics().density * 10 + 0.5f), 0, (int) (getResources().getDisplayMetrics().density * 11 + 0.5f));

        this.min = min;
        this.rec = rec;
        this.max = max;

        axleIdView = (TextView) findViewById(R.id.axleId);
        minPressureView = (TextView) findViewById(R.id.minPressure);
        recPressureView = (TextView) findViewById(R.id.recPressure);
        maxPressureView = (TextView) findViewById(R.id.maxPressure);

        setAxleId(axleId);
        setMinPressure(min);
        setRecPressure(rec);
        setMaxPressure(max);

        // Handles a click on a pressure row
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is given the values in the order rec, max, min, while its listener
                // answers in the order min, rec, max. The fields are read at click time, so a
                // second click starts from the previous dialog's result.
                DialogManager.showPressureSetting(context, axleId, PressureRow.this.rec, PressureRow.this.max, PressureRow.this.min, new PressureSettingDialog.PressureSetListener() {
                    @Override
                    public void onPressureSet(int min, int rec, int max) {
                        // Fields are updated before the views, so the getters agree with what the
                        // row shows.
                        PressureRow.this.min = min;
                        PressureRow.this.rec = rec;
                        PressureRow.this.max = max;

                        setMinPressure(min);
                        setRecPressure(rec);
                        setMaxPressure(max);
                    }
                });
            }
        });
    }
    //for if we need to set the background to gray
    //used for if edit mode would be disabled

    public PressureRow(final Context context, final String axleId, int min, int rec, int max, String mode){
        super(context);
        inflate(context, R.layout.view_pressure_setting, this);

        // Only the exact string "Edit" gives black text and the normal background; every other
        // mode gives gray text and the gray background.
        if(mode.equals("Edit")) {
            textColor = Color.BLACK;
            setBackground(getResources().getDrawable(R.drawable.table_row_background));
        } else {
            textColor = Color.GRAY;
            setBackground(getResources().getDrawable(R.drawable.table_row_background_gray));
        }
        setPadding(0, (int) (getResources().getDisplayMetrics().density * 10 + 0.5f), 0, (int) (getResources().getDisplayMetrics().density * 11 + 0.5f));

        this.min = min;
        this.rec = rec;
        this.max = max;

        axleIdView = (TextView) findViewById(R.id.axleId);
        minPressureView = (TextView) findViewById(R.id.minPressure);
        recPressureView = (TextView) findViewById(R.id.recPressure);
        maxPressureView = (TextView) findViewById(R.id.maxPressure);

        // The first constructor never sets text colors, so there the colors come from the layout.
        axleIdView.setTextColor(textColor);
        minPressureView.setTextColor(textColor);
        recPressureView.setTextColor(textColor);
        maxPressureView.setTextColor(textColor);

        setAxleId(axleId);
        setMinPressure(min);
        setRecPressure(rec);
        setMaxPressure(max);

        // Handles a click on a pressure row
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.showPressureSetting(context, axleId, PressureRow.this.rec, PressureRow.this.max, PressureRow.this.min, new PressureSettingDialog.PressureSetListener() {
                    @Override
                    public void onPressureSet(int min, int rec, int max) {
                        PressureRow.this.min = min;
                        PressureRow.this.rec = rec;
                        PressureRow.this.max = max;

                        setMinPressure(min);
                        setRecPressure(rec);
                        setMaxPressure(max);
                    }
                });
            }
        });
    }

    public String getAxleId(){
        return axleIdView.getText().toString();
    }

    public void setAxleId(String axleId) {
        axleIdView.setText(axleId);
        invalidate();
    }

    public int getMin(){
        return min;
    }

    public int getRec(){
        return rec;
    }

    public int getMax(){
        return max;
    }

    public void setMinPressure(int min) {
        // Converts the raw value, formats it, then forces the last character to '0': bar 2.37
        // formats as "2.35" and shows "2.30", and kPa "230" is unchanged.
        double pressure = converter.convertPressure(min);
        StringBuilder pressureAsString = new StringBuilder(formatPressure(pressure));
        pressureAsString.setCharAt(pressureAsString.length()-1, '0');
        minPressureView.setText(pressureAsString.toString());
        // The watcher is attached after setText, so the constructor's first call does not notify
        // it, but later calls from the dialog do.
        minPressureView.addTextChangedListener(IncarSettingsActivity.settingsChangedWatcher);
        invalidate();
    }

    public void setRecPressure(int rec) {
        // Same convert, format and last-digit-zero steps as setMinPressure, applied to the
        // recommended value.
        double pressure = converter.convertPressure(rec);
        StringBuilder pressureAsString = new StringBuilder(formatPressure(pressure));
        pressureAsString.setCharAt(pressureAsString.length()-1, '0');
        recPressureView.setText(pressureAsString.toString());
        recPressureView.addTextChangedListener(IncarSettingsActivity.settingsChangedWatcher);
        invalidate();
    }

    public void setMaxPressure(int max) {
        // Same steps again for the maximum value.
        double pressure = converter.convertPressure(max);
        StringBuilder pressureAsString = new StringBuilder(formatPressure(pressure));
        pressureAsString.setCharAt(pressureAsString.length()-1, '0');
        maxPressureView.setText(pressureAsString.toString());
        maxPressureView.addTextChangedListener(IncarSettingsActivity.settingsChangedWatcher);
        invalidate();
    }
    //returns the pressure as a String in the corresponding pressure units
    public String formatPressure(double pressure){

        // The unit is read again on every call, so a unit change shows up the next time a setter
        // runs.
        int pressureUnit = converter.getPressureUnit();

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // kgfUnit and barUnit round to the nearest 0.05: 2.37 gives round(47.4)=47, so "2.35".
        if(pressureUnit == kgfUnit)
            return decimalFormat.format(0.05 * Math.round(pressure/0.05));
        else if(pressureUnit == barUnit)
            return decimalFormat.format(0.05 * Math.round(pressure/0.05));
        else if (pressureUnit == psiUnit){
            // psiUnit shows whole numbers with two zero decimals: 2.6 gives "3.00".
            return decimalFormat.format(Math.round(pressure));
        }

        // Remaining units round to the nearest 10 with no decimals: 234 gives round(23.4)=23, so
        // "230".
        return Integer.toString((int)(10*Math.round(pressure/10.0)));
    }
}
