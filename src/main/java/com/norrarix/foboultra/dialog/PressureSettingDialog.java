/*
 * Lets the user edit a minimum, a recommended and a maximum pressure on three NumberPickers and
 * hands the three values to a PressureSetListener when Done is pressed. Values are held in a
 * stored unit, while each picker shows an integer index in the unit UnitConverter reports.
 * toDisplayUnit and toStoredUnit convert between the two on every read and write. Value-change
 * listeners keep min below recommended and max above it, and moving recommended recomputes min and
 * max from it. Edits land in the fields that Done reports.
 */
package com.norrarix.foboultra.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.UnitConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dialog used to modify the minimum, recommended and maximum pressures
 */
public class PressureSettingDialog extends DialogFragment implements NumberPicker.OnClickListener, NumberPicker.OnLongClickListener {

    /**
     * Called once, with the three stored-unit values, when Done is pressed.
     */
    public interface PressureSetListener {
        void onPressureSet(int minPressure, int recommendedPressure, int maxPressure);
    }

    private String axleId;
    private int minPressure;
    private int recommendedPressure;
    private int maxPressure;
    private PressureSetListener listener;

    /**
     * Its getPressureUnit() result is read again on every picker setup and every conversion and
     * matched against the unit codes below.
     */
    private UnitConverter units = new UnitConverter();

    /**
     * Codes compared with getPressureUnit(); any other code is handled like unitBase.
     */
    private int unitBase = 0;
    private int unitKpa = 1;
    private int unitBar = 2;
    private int unitKgf = 3;


    //Create a new instance of this fragment and provide parameters
    public static PressureSettingDialog newInstance(String axleId, int min, int rec, int max, PressureSetListener listener) {
        PressureSettingDialog dialog = new PressureSettingDialog();
        Bundle args = new Bundle(4);
        args.putString("axleId", axleId);
        args.putInt("min", min);
        args.putInt("rec", rec);
        args.putInt("max", max);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller's listener lives only in a field, so an instance re-created from saved state
        // has none: it closes rather than show buttons that cannot act.
        if (savedInstanceState != null) {
            dismiss();
        }
        axleId = getArguments().getString("axleId");
        minPressure = getArguments().getInt("min");
        recommendedPressure = getArguments().getInt("rec");
        maxPressure = getArguments().getInt("max");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_pressure_setting, null);

    //Showing 3 different tire pressure values in the selected display unit.
        final NumberPicker minPicker = (NumberPicker) view.findViewById(R.id.numberPicker_min);
        final NumberPicker recPicker = (NumberPicker) view.findViewById(R.id.numberPicker_rec);
        final NumberPicker maxPicker = (NumberPicker) view.findViewById(R.id.numberPicker_max);

        setupPicker(minPicker, minPressure);
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps min at least one step below recommended; e.g. with recommended at index
                // 32, scrolling min to 32 pulls it back to 31.
                if (newVal >= recPicker.getValue()) {
                    newVal = recPicker.getValue() - 1;
                    minPicker.setValue(newVal);
                }

                // Converted to the stored unit, e.g. base index 31 becomes 310; the arguments copy
                // is kept equal to the field.
                minPressure = toStoredUnit(newVal);
                getArguments().putInt("min", minPressure);
            }
        });
        nudgePicker(minPicker);

        setupPicker(recPicker, recommendedPressure);
        recPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Recommended may not sit on either end of its picker, which leaves room for min
                // below it and max above it; the base range 4..129 limits it to 5..128.
                if (newVal == picker.getMaxValue())
                    newVal = picker.getMaxValue() - 1;
                else if (newVal == picker.getMinValue())
                    newVal = picker.getMinValue() + 1;

                recommendedPressure = toStoredUnit(newVal);

                // auto set min and max recommended
                minPressure = 10 * ((int) Math.round(recommendedPressure / 10.0 * 0.92));
                // Min is 92% of recommended rounded to a multiple of 10, e.g. 320 gives 10 *
                // round(29.44) = 290. It falls back to 40, the base picker's lowest index times
                // 10, when below 40, when recommended is 50 or less, or when it would not stay
                // below recommended.
                if(minPressure < 40 || recommendedPressure <= 50 || minPressure >= recommendedPressure)
                    minPressure = 40;
                // Max is 125% rounded the same way, e.g. 320 gives 10 * round(40.0) = 400. It is
                // capped at 1290, the base picker's top index times 10, and forced there once
                // recommended reaches 1280.
                maxPressure = 10 * ((int) Math.round(recommendedPressure / 10.0 * 1.25));
                if(maxPressure > 1290 || recommendedPressure >= 1280)
                    maxPressure = 1290;
                // NumberPicker.setValue does not fire the change listener, so these updates skip
                // the min and max listeners and the fields keep the values computed above.
                minPicker.setValue(toDisplayUnit(minPressure));
                maxPicker.setValue(toDisplayUnit(maxPressure));

                // Writes back the value pulled off an end, since the picker still shows the end
                // value until this call.
                picker.setValue(newVal);
                getArguments().putInt("rec", recommendedPressure);
            }
        });
        nudgePicker(recPicker);

        setupPicker(maxPicker, maxPressure);
        maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Mirrors the min listener: max stays at least one step above recommended.
                if (newVal <= recPicker.getValue()) {
                    newVal = recPicker.getValue() + 1;
                    maxPicker.setValue(newVal);
                }

                maxPressure = toStoredUnit(newVal);
                getArguments().putInt("max", maxPressure);
            }
        });
        nudgePicker(maxPicker);

        // just dumb error checking
        if(minPicker.getValue() >= recPicker.getValue()) {
            int newVal = recPicker.getValue() - 1;
            minPicker.setValue(newVal);
            minPressure = toStoredUnit(newVal);
            getArguments().putInt("min", minPressure);
        }

        int newVal = recPicker.getValue();
        // A recommended value on the picker's top end is stepped down one, e.g. base index 129
        // becomes 128 (1280), and min is pushed below it if the two now coincide.
        if(newVal == recPicker.getMaxValue()) {
            newVal = recPicker.getMaxValue() - 1;
            recommendedPressure = toStoredUnit(newVal);
            recPicker.setValue(newVal);
            getArguments().putInt("rec", recommendedPressure);
            int recVal = recPicker.getValue();
            int minVal = minPicker.getValue();
            if (recVal == minVal) {
                newVal = recPicker.getValue() - 1;
                minPicker.setValue(newVal);
                minPressure = toStoredUnit(newVal);
                getArguments().putInt("min", minPressure);
            }
        }
        //Button for confirming any changes made by user
        builder.setPositiveButton(getText(R.string.dialog_button_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the fields as the listeners and the checks above last left them, all in
                // the stored unit.
                listener.onPressureSet(minPressure, recommendedPressure, maxPressure);
            }
        });
        //Button to cancel the changes and exit the dialog
        builder.setNegativeButton(getText(R.string.dialog_button_cancel), null);
        //Set content Title for the dialog box
        TextView title = new TextView(getActivity());
        // The title resource is a format pattern filled with axleId.
        title.setText(String.format(getText(R.string.dialog_title_pressure_setting).toString(),axleId));
        title.setTextColor(getResources().getColor(android.R.color.black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        // setPadding takes pixels, so this top padding is not scaled by screen density, unlike the
        // 18dip text size.
        title.setPadding(0, 50, 0, 0);
        builder.setCustomTitle(title);
        //Set the view of the widget for the details
        builder.setView(view);
        return builder.create();
    }

    private void setupPicker(NumberPicker view, int value) {
        // Sets range, formatter and start value per unit. The picker value is an index and the
        // formatter turns it into text: base index 32 shows "320", kPa index 32 shows "32.00", and
        // bar or kgf index 32 shows "3.20".
        int unit = units.getPressureUnit();
        if (unit == unitBase) {
            view.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%d", value * 10);
                }
            });
            view.setMinValue(4);
            view.setMaxValue(129);
            // Wrapping is off in every branch, so scrolling past an end stops there instead of
            // jumping to the other end.
            view.setWrapSelectorWheel(false);
            view.setValue(toDisplayUnit(value));
        } else if (unit == unitKpa) {
            view.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%.2f", value * 1.0);
                }
            });
            view.setMinValue(6);
            view.setMaxValue(187);
            view.setWrapSelectorWheel(false);
            view.setValue(toDisplayUnit(value));
        } else if(unit == unitBar) {
            view.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%.2f", value * 0.1);
                }
            });
            view.setMinValue(4);
            view.setMaxValue(129);
            view.setWrapSelectorWheel(false);
            view.setValue(toDisplayUnit(value));

        } else if(unit == unitKgf) {
            view.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%.2f", value * 0.1);
                }
            });
            view.setMinValue(4);
            view.setMaxValue(131);
            view.setWrapSelectorWheel(false);
            view.setValue(toDisplayUnit(value));

        } else {
            // weird just do base unit
            view.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%d", value * 10);
                }
            });
            view.setMinValue(4);
            view.setMaxValue(129);
            view.setWrapSelectorWheel(false);
            view.setValue(toDisplayUnit(value));
        }
        // The dialog itself handles clicks and long clicks on every picker, through the two
        // methods at the end of the class.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    //convert a stored value to the picker's display unit
    private int toDisplayUnit(int value) {
        // Stored value to picker index. The base unit truncates, e.g. 325 gives 32, while the
        // other units round, e.g. kPa 220 gives round(31.908) = 32 and bar 320 gives round(32.0) =
        // 32.
        int unit = units.getPressureUnit();
        if (unit == unitBase) {
            return (value / 10);
        }
        else if (unit == unitKpa) {
            return (int) Math.round(0.145038 * value);
        }
        //BAR
        else if (unit == unitBar) {
            return (int) Math.round((0.01 * value) / 0.1);
        }
        //KGF
        else if (unit == unitKgf) {
            return (int) Math.round((0.0101972 * value) / 0.1);
        } else {
            return value / 10;
        }
    }

    //convert a picker value back to the stored unit
    private int toStoredUnit(int value) {
        // Picker index back to stored value, truncated by the int cast, so a round trip can land
        // below its start: kPa index 32 gives (int) 220.63 = 220 and kgf index 32 gives (int)
        // 313.81 = 313.
        int unit = units.getPressureUnit();
        if (unit == unitBase) {
            return (int) ((double) (value * 10));
        } else if (unit == unitKpa) {
            return (int) (value / 0.145038);
        } else if (unit == unitBar) {
            return (int) ((value * 0.1) / 0.01);
        } else if (unit == unitKgf) {
            return (int) ((value * 0.1) / 0.0101972);
        } else {
            return (int) ((double) (value * 10));
        }
    }

    //Step the picker by one through its hidden changeValueByOne method
    private void nudgePicker(NumberPicker picker) {
        // Looks up a non-public NumberPicker method by reflection; the four exceptions caught
        // below are ignored, so if the method cannot be found or called the picker keeps its
        // value.
        try {
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, true);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    //Clicks on the pickers are ignored
    @Override
    public void onClick(View picker) {

    }
    //Long clicks on the pickers are consumed without action
    @Override
    public boolean onLongClick(View picker) {
        // Returning true consumes the long click, so no further handling runs for it.
        return true;
    }

}
