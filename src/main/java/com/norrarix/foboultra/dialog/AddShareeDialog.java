/*
 * Shows a dialog where the user types an email address to share with, offering addresses saved by
 * earlier shares as drop-down suggestions. On confirm the text goes through four checks in turn:
 * blankness, email format, equality with the session's own address, and presence in
 * IncarSettingsActivity's sharees or removedSharees lists. The first check that fails shows a
 * warning dialog. An accepted address goes to the ShareeAddedListener given to newInstance, is
 * appended to removedSharees and is merged into a comma-joined string in SharedPreferences, which
 * onCreateDialog reads back as suggestions next time.
 */
package com.norrarix.foboultra.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.EmailValidator;
import com.norrarix.foboultra.ble.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog displayed to add email address to share with other user's account
 */
public class AddShareeDialog extends DialogFragment {

    /**
     * Receives the accepted address, at most once per confirm press and only after every check
     * passes.
     */
    public interface ShareeAddedListener {
        void onShareeAdded(String sharee);
    }

    String bluetoothAddress;
    /**
     * Latest text of the field, kept by the text watcher; null until the first edit.
     */
    String typedEmail;
     AutoCompleteTextView emailField;
    private ShareeAddedListener listener;
    /**
     * Set when the typed address matches an entry in either shared list; while true, confirm shows
     * the existing-address warning instead of adding.
     */
    private boolean alreadyShared = false;
    /**
     * Create a new instance of this fragment and provide parameters
     */
    public static AddShareeDialog newInstance(String bluetoothAddress, ShareeAddedListener listener) {
        AddShareeDialog dialog = new AddShareeDialog();
        Bundle args = new Bundle(1);
        args.putString("bda", bluetoothAddress);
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
        bluetoothAddress = getArguments().getString("bda");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before Lollipop the window background is cleared to transparent; getDialog() is
        // available here because DialogFragment builds the dialog through onCreateDialog before
        // onCreateView runs.
        if (!FoboApplication.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = ((BaseDrawerActivity) getActivity()).getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_add_sharee, null);

        this.emailField = (AutoCompleteTextView) view.findViewById(R.id.editText_sharee_email);
        //Retrieving and displaying the list of already shared email addresses
        SharedPreferences prefs = this.getActivity().getSharedPreferences("emailsShareeSharedPreferences", Context.MODE_PRIVATE);
        // With no stored list the lookup yields the literal "null", which means nothing has been
        // saved yet and skips the suggestion setup.
        String storedSharees = prefs.getString("sharees", "null");
        String [] savedSharees ;
        if(!storedSharees.equals("null")) {
             savedSharees = storedSharees.split(",");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, savedSharees);
            emailField.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens the suggestion list on touch instead of waiting for typed characters;
                    // returning false lets the field still take focus and place the cursor.
                    emailField.showDropDown();
                    return false;
                }
            });
            emailField.setAdapter(adapter);
        }

        // typedEmail follows the field on every edit. The blank and format checks use fieldText,
        // while the own-address and duplicate checks use typedEmail.
        emailField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
                @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                typedEmail = s.toString();
            }
                    @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        builder.setView(view);
        //actions when confirm button is pressed
        builder.setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                    // Example: "  " is caught by the blank check and "abc" by the validator; only
                    // text that passes both reaches the own-address and duplicate checks.
                    String fieldText = emailField.getText().toString();
                    if (TextUtils.isEmpty(fieldText.trim())) {
                        Log.e("blank", fieldText);
                        DialogManager.showTutorial(getActivity(), getText(R.string.dialog_text_valid_email_warning).toString(), null);
                    } else if (!EmailValidator.isValidEmail(fieldText)) {

                        Log.e("x blank", "x blank");
                        DialogManager.showTutorial((BaseDrawerActivity) getActivity(), getText(R.string.dialog_text_valid_email_warning).toString(), null);
                    } else {

                        if (!Session.getEmail().equals(typedEmail)) {
                            //Checking for duplicate entry
                            for (int i = 0; i < (IncarSettingsActivity.sharees.size()); i++) {
                                if (IncarSettingsActivity.sharees.get(i).equals(typedEmail)) {
                                    alreadyShared = true;
                                    break;
                                }
                            }
                            for (int i = 0; i < (IncarSettingsActivity.removedSharees.size()); i++) {
                                if (IncarSettingsActivity.removedSharees.get(i).equals(typedEmail)) {
                                    alreadyShared = true;
                                    break;
                                }
                            }
                            if (!alreadyShared) {
                                // Needs the listener that only newInstance supplies; it is
                                // notified before the address is recorded in removedSharees and
                                // preferences.
                                listener.onShareeAdded(typedEmail);
                                IncarSettingsActivity.removedSharees.add(typedEmail);
                                // Persists fieldText, the raw field text, while the listener got
                                // typedEmail.
                                saveSharee(fieldText);
                                hideKeyboard(emailField);
                                // The keyboard is hidden before cancel() closes the dialog, while
                                // the field is still attached and has a window token.
                                dialog.cancel();
                            }  else {
                                //IF already shared
                                DialogManager.showTutorial(getActivity(), getText(R.string.dialog_text_existing_email_warning).toString(), null);
                            }
                        } else {
                            DialogManager.showTutorial((BaseDrawerActivity) getActivity(), getText(R.string.dialog_text_own_email_warning).toString(), null);
                        }
                    }
            }
        });
        //actions when cancel button is pressed
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard(emailField);
                dialog.cancel();
            }
        });
        builder.setTitle(R.string.dialog_title_add_sharee);
        return builder.create();
    }
    //forcefully hide the soft keyboard once the dialog is closed
    public void hideKeyboard (EditText editText){
            // Hides the input method attached to the field's window; flags 0 hides it even if it
            // was opened explicitly.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    //Method for saving list of new shared emails to SharedPrefs
    public void saveSharee(String email){
        Activity activity =this.getActivity();
        SharedPreferences prefs = activity.getSharedPreferences("emailsShareeSharedPreferences", Context.MODE_PRIVATE);
        // Reads the stored list again rather than reusing the suggestion array, so the merge
        // starts from what is currently saved.
        String storedSharees = prefs.getString("sharees", "null");
        String[] sharedEmails = storedSharees.split(",");
        // With nothing stored the list starts as ["null"]; that placeholder is filtered out when
        // the string is rebuilt below.
        List<String> emailList = new ArrayList<String>(Arrays.asList(sharedEmails));
        for(int i=0; i<emailList.size(); i++) {
            Log.e("Sh", emailList.get(i) + " from Lists2");
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Exact match: an address already stored leaves the preferences untouched and nothing is
        // committed.
        if(!emailList.contains(email)){
            emailList.add(email);

            StringBuffer buffer = new StringBuffer();
            for(int j=0; j<emailList.size(); j++) {
                if (!emailList.get(j).equals("null") && !emailList.get(j).equals("")) {
                    buffer.append(emailList.get(j));
                    buffer.append(",");
                }
            }
            editor.putString("sharees", buffer.toString());
            // commit() writes synchronously, so the next onCreateDialog already sees the new
            // address.
            editor.commit();
        }
    }
}
