/*
 * Shows a title, a message and a progress bar, and adds one button labelled with the action text
 * when a click listener is given; the caller then updates the message and progress while it waits.
 * The title, message and label travel in the fragment arguments, but the listener lives only in a
 * field. An instance the system re-creates therefore shows no button. setMessage and setProgress
 * post their work to views that onCreateDialog creates, so they need it to have run first.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;

/**
 * Dialog that is displayed when an action that requires user to wait is executing
 */
public class LoadingDialog extends DialogFragment {

    String title;
    String message;
    String buttonText;
    DialogInterface.OnClickListener listener;
    ProgressBar progressBar;
    TextView messageView;

    /**
     * Create a new instance of this fragment and provide parameters
     */
    public static LoadingDialog newInstance(String title, String action, String message, DialogInterface.OnClickListener listener) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("title", title);
        args.putString("action", action);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        buttonText = getArguments().getString("action");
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
        View view = inflater.inflate(R.layout.dialog_loading, null);

        // Kept in fields so setMessage and setProgress can reach the views after the dialog is
        // built.
        messageView = (TextView) view.findViewById(R.id.textView_loading_message);
        messageView.setText(message);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar_loading);

        //add a negative button only if a listener was given
        if(listener!=null)
            builder.setNegativeButton(buttonText, listener);
        //show view set
        builder.setView(view);
        //show title for this dialog
        builder.setTitle(title);
        return builder.create();
    }

    //update UI thread with dialog message
    public void setMessage(final String message) {
        // The field is updated too, so a later onCreateDialog on this instance shows the newest
        // text.
        this.message = message;
        // post() queues the change on the view's UI thread, so this can be called from other
        // threads.
        messageView.post(new Runnable() {
            @Override
            public void run() {
                messageView.setText(message);
            }
        });
    }
    //Setup progress bar
    public void setProgress(final int progress, final int max) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                // Each call turns off indeterminate mode and sets the range before the position,
                // because ProgressBar clamps progress to max; e.g. (3, 10) fills 3 of 10 steps.
                progressBar.setIndeterminate(false);
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            }
        });
    }
}
