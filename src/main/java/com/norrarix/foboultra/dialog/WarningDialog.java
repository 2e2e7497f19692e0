/*
 * Shows a warning with a message given to newInstance and a single OK button whose click goes to
 * the caller's listener. The message is kept in the fragment arguments and read in onCreate, while
 * the listener is held only in a field. onCreateDialog builds the whole content, and onCreateView
 * only adjusts the window background.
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

public class WarningDialog extends DialogFragment {
    String message;
    /**
     * Held only in a field, so an instance rebuilt from saved state has none, and its OK button
     * then just closes the dialog.
     */
    DialogInterface.OnClickListener listener;

    public static WarningDialog newInstance(String message
            , DialogInterface.OnClickListener listener) {
        WarningDialog dialog = new WarningDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString("message", message);
        dialog.setArguments(bundle);

        dialog.listener = listener;
        return dialog;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive re-creation, so the message is shown again even after the dialog is
        // rebuilt.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_warning, null);

        TextView textView = (TextView) dialogView.findViewById(R.id.textView_warning_message);
        textView.setText(message);

        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_button_ok, listener);

        builder.setTitle(R.string.dialog_title_warning);

        return builder.create();
    }
}
