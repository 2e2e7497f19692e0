/*
 * A DialogFragment that asks for confirmation. newInstance puts the message in the arguments and
 * the abort listener in a field, onCreate reads the message back, and onCreateDialog builds an
 * AlertDialog from dialog_confirm with that message, a warning title and two buttons.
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
import android.widget.TextView;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.activities.BaseDrawerActivity;

/**
 * Warning dialog with two buttons. OK has no listener and only closes the dialog; the
 * abort-changes button runs the caller's listener.
 */
public class SaveChangesDialog extends DialogFragment {
    /**
     * Filled in onCreate, which runs before onCreateDialog, so the message is set before the text
     * view is filled.
     */
    String message;
    /**
     * Null in an instance re-created from saved state, because only newInstance sets it.
     */
    DialogInterface.OnClickListener negativeListener;

    /**
     * The message goes into the arguments under "message". The negative listener is kept only in a
     * field.
     */
    public static SaveChangesDialog newInstance(String message
            , DialogInterface.OnClickListener negativeListener) {

        SaveChangesDialog dialog = new SaveChangesDialog();
        // Sized for its single entry.
        Bundle bundle = new Bundle(1);
        bundle.putString("message", message);
        dialog.setArguments(bundle);

        dialog.negativeListener = negativeListener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller's listener lives only in a field, so an instance re-created from saved state
        // has none: it closes rather than show buttons that cannot act.
        if (savedInstanceState != null) {
            // dismiss only requests the close; onCreate goes on, so the message is still read.
            dismiss();
        }
        // The arguments must come from newInstance; a fragment created any other way has none.
        message = getArguments().getString("message");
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
        // This cast requires the host activity to be a BaseDrawerActivity. Any other host throws
        // ClassCastException while the dialog is being built.
        BaseDrawerActivity activity = (BaseDrawerActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_confirm, null);

        TextView textView = (TextView) dialogView.findViewById(R.id.textView_confirm_message);
        // The message is shown as given and is not used as a format pattern.
        textView.setText(message);

        // The dialog's content view replaces the builder's default message area, so the text
        // appears only through the inflated layout.
        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .setNegativeButton(R.string.dialog_button_abort_changes, negativeListener);

        builder.setTitle(R.string.dialog_title_warning);

        return builder.create();
    }
}
