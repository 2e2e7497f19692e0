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

/**
 * Dialog used to generically display text for a confirmation action
 */
public class ConfirmDialog extends DialogFragment {

    String title;
    String message;
    String actionText;
    DialogInterface.OnClickListener positiveListener, negativeListener;

    /**
     * The strings go into the arguments, but both listeners are kept only in fields. Bundle(1) is
     * only a starting capacity, and the Bundle grows to hold three keys.
     */
    public static ConfirmDialog newInstance(String title, String action, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("action", action);
        args.putString("title", title);
        dialog.setArguments(args);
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
        // Keys must match those written in newInstance.
        message = getArguments().getString("message");
        actionText = getArguments().getString("action");
        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before Lollipop the window background is cleared to transparent.
        if (!FoboApplication.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_confirm, null);

        //display dialog message
        TextView messageText = (TextView) view.findViewById(R.id.textView_confirm_message);
        // A null message shows an empty text view.
        messageText.setText(message);

        // Either listener may be null. An AlertDialog button still dismisses the dialog after its
        // listener, if any, runs.
        builder.setView(view);
//action when confirm button is pressed
        builder.setPositiveButton(actionText, positiveListener);
//action when cancel button is pressed
        builder.setNegativeButton(R.string.dialog_button_cancel, negativeListener);

        // The title comes from the arguments, like the message and the action label.
        builder.setTitle(title);
        return builder.create();
    }

}
