/*
 * Asks the user to confirm removing a sharee, whose email is passed to newInstance and kept in the
 * fragment arguments. Confirming calls RemoveShareeListener.onRemove with that email, while cancel
 * only closes the dialog. onCreateDialog builds the whole content, and onCreateView only adjusts
 * the window background.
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

public class RemoveShareeDialog extends DialogFragment {
    String shareeEmail;
    /**
     * Must be non-null, since the confirm button calls it directly.
     */
    private RemoveShareeListener listener;

    public static RemoveShareeDialog newInstance(String email, RemoveShareeListener listener) {

        RemoveShareeDialog dialog = new RemoveShareeDialog();
        Bundle bundle = new Bundle(3);
        bundle.putString("shareeEmail", email);
        dialog.setArguments(bundle);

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
        // The framework keeps arguments across re-creation, so this is read even for an instance
        // being dismissed. A missing key gives null.
        shareeEmail = getArguments().getString("shareeEmail");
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
        final View dialogView = inflater.inflate(R.layout.dialog_remove_sharee, null);

        TextView textView = (TextView) dialogView.findViewById(R.id.textView_sharee_email);
        // dialog_text_remove_sharee is a format pattern whose placeholder takes the email. A null
        // email is formatted as the text null.
        textView.setText(String.format(getText(R.string.dialog_text_remove_sharee).toString(), shareeEmail));

        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onRemove(shareeEmail);
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, null);
        builder.setTitle(R.string.dialog_title_remove_sharee);

        return builder.create();
    }


    // 削除の確定を通知するリスナー
    public interface RemoveShareeListener {
        void onRemove(String shareeEmail);
    }
}
