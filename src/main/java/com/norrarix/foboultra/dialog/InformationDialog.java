/*
 * A DialogFragment that shows the dialog_information layout in an AlertDialog with a title and one
 * OK button. newInstance stores the caller's click listener, and onCreateDialog attaches it to
 * that button.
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

/**
 * Help for the vehicle screen (what the tire icons and labels mean). OK runs the caller's
 * listener.
 */
public class InformationDialog extends DialogFragment {
    /**
     * Null in an instance re-created from saved state, because newInstance does not run then; OK
     * then only closes the dialog.
     */
    DialogInterface.OnClickListener listener;

    /**
     * The listener is kept only in a field.
     */
    public static InformationDialog newInstance(DialogInterface.OnClickListener listener) {
        InformationDialog dialog = new InformationDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lollipop未満では透明な背景を設定
        if (!FoboApplication.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from the host activity, so this runs only while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, since the AlertDialog provides the container for the view.
        final View dialogView = inflater.inflate(R.layout.dialog_information, null);

        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_button_ok, listener);

        builder.setTitle(R.string.dialog_title_information);

        return builder.create();
    }
}
