/*
 * Shows the vehicle names as a single-choice list with the given index preselected and reports the
 * chosen index to a VehicleSelectListener when OK is pressed. Taps only move the selection. The
 * listener gets the last tapped index, or the preselected one if nothing was tapped.
 */
package com.norrarix.foboultra.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.activities.BaseDrawerActivity;

/**
 * Dialog that allows user to pick a car from a list
 */
public class VehicleSelectDialog extends DialogFragment {

    public interface VehicleSelectListener {
        void onSelected(int index);
    }

    String[] items;
    /**
     * Static, so all instances share it; onCreate resets it from the arguments and each tap
     * overwrites it.
     */
    private static int selectedIndex;
    /**
     * Static and set by newInstance, so OK on any instance notifies the listener from the latest
     * newInstance call; the value stays in place when the fragment is re-created in the same
     * process.
     */
    private static VehicleSelectListener listener;

    //Create a new instance of this fragment and provide parameters
    public static VehicleSelectDialog newInstance(String[] selection, int selected, VehicleSelectListener listener) {
        VehicleSelectDialog dialog = new VehicleSelectDialog();
        Bundle args = new Bundle(1);
        args.putStringArray("selection", selection);
        args.putInt("selected", selected);
        dialog.setArguments(args);
        VehicleSelectDialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = getArguments().getStringArray("selection");
        selectedIndex = getArguments().getInt("selected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    //Display alert containing single list of selections, i.e. a list view
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseDrawerActivity context = (BaseDrawerActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_select_vehicle);
        // Checks the item at selectedIndex; a tap here does not close the dialog, it only records
        // which item is chosen.
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        });
        //Confirm button
        builder.setPositiveButton(getText(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog closes itself after this button's handler runs; there is no cancel
                // button, so closing by back or an outside tap notifies nobody.
                listener.onSelected(selectedIndex);
            }
        });
        return builder.create();
    }
}
