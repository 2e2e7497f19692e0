/*
 * Shows a notice dialog whose whole content is built in onCreateDialog. The content is a message
 * filled with the session's email, a checkbox, and two buttons whose clicks go to the listeners
 * passed to newInstance. Each checkbox change is written to the "foboUltraPreference" preferences
 * under "not_display_migrate_dialog". onCreateView adds no view of its own and only adjusts the
 * window background.
 */
package com.norrarix.foboultra.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.Session;

public class CheckboxDialog extends DialogFragment {
    /**
     * Set only by newInstance, and either may be null. With a null listener, AlertDialog's button
     * just closes the dialog.
     */
    DialogInterface.OnClickListener positiveListener, negativeListener;

    public static CheckboxDialog newInstance(DialogInterface.OnClickListener positiveListener
            , DialogInterface.OnClickListener negativeListener) {
        CheckboxDialog dialog = new CheckboxDialog();
        // The bundle stays empty; attaching it gives getArguments() a non-null value.
        Bundle bundle = new Bundle(1);
        dialog.setArguments(bundle);

        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        return dialog;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller's listeners live only in fields, so an instance re-created from saved state
        // has none: it closes rather than show buttons that cannot act.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lollipop未満では透明な背景を設定
        if (!FoboApplication.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The dialog's content comes from onCreateDialog, so this method contributes no view and
        // only changes the window background on older releases.
        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_checkbox, null);
        TextView textView = dialogView.findViewById(R.id.tv_displayMsg);
        CheckBox checkBox = dialogView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Each toggle writes "not_display_migrate_dialog" straight away, so the choice is
                // kept even if the user then cancels or dismisses the dialog.
                SharedPreferences settings = FoboApplication.getContext().getSharedPreferences("foboUltraPreference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("not_display_migrate_dialog", isChecked);
                editor.commit();
            }
        });
        // The string resource is a format pattern, and its placeholder receives
        // Session.getEmail(), so the notice shows the signed-in email inside the message.
        textView.setText(String.format(getString(R.string.msg_upgrade_notice), Session.getEmail()));

        // Both buttons pass the click straight to the caller's listeners, after which AlertDialog
        // closes the dialog on its own.
        builder.setView(dialogView)
                .setPositiveButton(R.string.btn_go_store, positiveListener)
                .setNegativeButton(R.string.dialog_button_cancel, negativeListener);

        builder.setTitle(R.string.dialog_title_notice);

        return builder.create();
    }
}
