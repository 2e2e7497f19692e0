/*
 * Runs an email-only sign-in screen: it offers previously used addresses as suggestions, then on
 * the login button checks connectivity, lower-cases and validates the address, and hands it to
 * Session.login with a success and an error listener. On success the response's email, device id
 * and key are verified, the user's database is pulled once with a progress dialog, and only then
 * are continuous sync and the device-info update started, the settings fragment shown, the email
 * saved and the activity finished. Server error codes map to dialogs, and two back presses within
 * 2000 ms send the user to the home screen.
 */
package com.norrarix.foboultra.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.couchbase.lite.Document;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.EmailValidator;
import com.norrarix.foboultra.ble.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseDrawerActivity {
    private AutoCompleteTextView emailInput;
    private TextView messageText;
    private ImageView bannerImage;
    private ImageView bannerTitleImage;
    /**
     * True only during the 2000 ms after a first back press; a second press in that window goes to
     * the home screen instead of showing the toast again.
     */
    private boolean exitPressed = false;
    private Toolbar toolbarView;
    private TextView titleText;
    private ImageView menuButton;
    private ImageView saveButton;
    private ImageView settingsButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailInput = (AutoCompleteTextView) findViewById(R.id.autoComplete_email);
        messageText = (TextView) findViewById(R.id.textView_message);

        toolbarView=(Toolbar)findViewById(R.id.toolbar);
        titleText=(TextView)findViewById(R.id.tvTitle);
        titleText.setText(R.string.app_name) ;
        menuButton=(ImageView)findViewById(R.id.ivHumburger);
        saveButton=(ImageView)findViewById(R.id.ivSave);
        settingsButton=(ImageView)findViewById(R.id.ivSettings);
        menuButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        // Earlier addresses are kept as one comma-joined string under the key "email"; the literal
        // default "null" marks that nothing is stored, so a stored value equal to "null" is also
        // treated as absent.
        SharedPreferences prefs=getSharedPreferences("emailsSharedPreferences",Context.MODE_PRIVATE);
        String storedEmails=prefs.getString("email","null");

        // split the data into comma separated array
        if (!storedEmails.equals("null")) {
            String[] emailArray = storedEmails.split(",");

            ArrayAdapter adapter=new ArrayAdapter(this,android.R.layout.simple_list_item_1,emailArray);

            // setting the above adapter

            emailInput.setAdapter(adapter);
        }
        // Both banner animations start as soon as the screen is created, independent of any login
        // state.
        Animation rotateAnimation= AnimationUtils.loadAnimation(this, R.anim.rotate);
        Animation slideInAnimation= AnimationUtils.loadAnimation(this,R.anim.slide_in_right);
        bannerImage = (ImageView) findViewById(R.id.imageView_banner);
        bannerImage.startAnimation(rotateAnimation);
        bannerTitleImage = (ImageView) findViewById(R.id.imageView_banner_title);
        bannerTitleImage.startAnimation(slideInAnimation);
        // The Done key only hides the keyboard and consumes the action, so it never starts a
        // login; other actions return false and keep their default handling.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

    }
    /**
     * Takes a View so it matches the click-handler signature that a layout onClick attribute
     * requires; nothing is sent unless a network is active.
     */
    public void buttonLoginOnClick(View v) {
        //find the status of internet connection
        if(isNetworkConnected()){

            String email = emailInput.getText().toString().toLowerCase();
            emailInput.setText(email);
            // Only the trimmed text is tested for emptiness, so whitespace alone gets the fill-in
            // error, while the untrimmed text is what gets validated and sent.
            if (TextUtils.isEmpty(email.trim())) {
                emailInput.setError(getResources().getString(R.string.msg_fill_email_address));
            } else if (EmailValidator.isValidEmail(email)) {
                // The loading dialog goes up before the request; it is dismissed when the first
                // pull finishes or fails and on an error response, but not on the verify-failure
                // or parse-error paths.
                DialogManager.showLoading(this, getString(R.string.dialog_title_loading), getString(R.string.dialog_button_cancel), getText(R.string.label_authentication).toString(), null);
                // The boolean result only chooses which line is logged at the end; the actual
                // outcome arrives through the two listeners.
                if (Session.login(
                        this,
                        email,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The response must carry email, deviceUuid and secretKey; a
                                    // missing key throws JSONException, which is only printed, so
                                    // no pull or navigation happens.
                                    if (Session.verifySession(response.getString("email"), response.getString("deviceUuid"), response.getString("secretKey"))) {
                                        // One blocking pull happens before anything else, and the
                                        // callback methods report completion, failure and
                                        // progress.
                                        DatabaseHelper.pullOnce(LoginActivity.this, new DatabaseHelper.SyncCallback() {
                                            @Override
                                            public void onFinished() {
                                                DialogManager.dismissLoading();
                                                // Continuous sync and the device-info update start
                                                // only after the first pull has finished, so they
                                                // work on an already downloaded database.
                                                DatabaseHelper.startContinuousSync();
                                                DatabaseHelper.updateDeviceInfo();
                                                // The fragment transaction is posted to the main
                                                // thread, so it runs there whichever thread delivers
                                                // onFinished.
                                                runOnUiThread( new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Replaces the whole content root with
                                                        // SettingsFragment, which fills its controls from
                                                        // the freshly pulled user document.
                                                        getFragmentManager().beginTransaction()
                                                                .replace(android.R.id.content, new SettingsFragment()).commit();
                                                    }
                                                });

                                                try {
                                                    ((FoboApplication) getApplication()).saveEmailAndOpen(email, response.has("isAgree") ? response.getBoolean("isAgree") : null);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // Finishes right after posting the transaction, so
                                                // this login screen is not left on the back stack.
                                                LoginActivity.this.finish();
                                            }

                                            @Override
                                            public void onError() {
                                                DialogManager.dismissLoading();
                                                // A failed pull shows the network-error dialog but
                                                // keeps the screen open, so the user can press login
                                                // again.
                                                DialogManager.showTutorial(LoginActivity.this, getString(R.string.message_network_error), null);
                                            }

                                            @Override
                                            public void onProgress(int completed, int total) {
                                                // Each progress call replaces the message and sets
                                                // the bar, e.g. completed 3 and total 10 shows three
                                                // of ten items.
                                                DialogManager.setLoadingMessage(getText(R.string.dialog_text_downloading).toString());
                                                DialogManager.setLoadingProgress(completed, total);
                                            }
                                        });
                                    } else {
                                        // If verification of the returned credentials fails, a
                                        // fresh login screen is started and this instance closes.
                                        Session.startLoginActivity();
                                        LoginActivity.this.finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                                // Logged for every response, including after a caught parse error.
                                Log.i("AuthenticationHelper", "Done. " + response.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error){
                                DialogManager.dismissLoading();
                                ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
                                // Only codes 401, 403 and 500 get a dialog; any other code is just
                                // logged. A null error.networkResponse is treated as a network failure.
                                if (error.networkResponse != null) {
                                    switch (error.networkResponse.statusCode) {
                                        case 401:
                                            // 401 shows the activation message; the click listener
                                            // is empty, so pressing the button only closes the
                                            // dialog.
                                            DialogManager.showTutorial(LoginActivity.this, getString(R.string.message_activation), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            break;
                                        case 403:
                                            // 403 shows the reactivation message instead, again
                                            // with a listener that only closes the dialog.
                                            DialogManager.showTutorial(LoginActivity.this, getString(R.string.message_reactivation), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            break;
                                        case 500:
                                            // 500 shows the generic server-error message.
                                            DialogManager.showTutorial(LoginActivity.this, getString(R.string.message_server_error), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            break;
                                        default:
                                            break;
                                    }
                                    Log.i("AuthenticationHelper", "Error. " + error.networkResponse.toString());
                                } else {
                                    DialogManager.showTutorial(LoginActivity.this, getString(R.string.message_network_error), null);
                                }
                            }
                        }
                )) {
                    Log.i("AuthenticationHelper", "Wait.");
                } else {
                    Log.i("AuthenticationHelper", "Failed.");
                }
            } else {
                // Non-empty text that fails the format check gets the invalid-email error on the
                // field, and no request is sent.
                emailInput.setError(getText(R.string.message_invalid_email));
            }
        }
        else{

            // Without an active connection no request is attempted; only the network-error dialog
            // appears.
            DialogManager.showTutorial(this, getString(R.string.message_network_error), null);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Static nested, so the framework can recreate it without an outer activity; it inflates the
     * preference XML and then overwrites three controls with values from the signed-in user's
     * document.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preference);
            // The document is looked up by the session email, so the session must already be set,
            // as it is after login succeeds.
            Document document = DatabaseHelper.getDocument(Session.getEmail());

            ListPreference temperatureUnitPref = (ListPreference) findPreference("preference_key_temperature_unit");
            ListPreference pressureUnitPref= (ListPreference) findPreference("preference_key_pressure_unit");
            SwitchPreference alertPref=(SwitchPreference)findPreference("preference_key_alert_at_zero_pressure");
            // The switch is checked only when the stored value prints as "1": an Integer 1 gives
            // "1" and is checked, while true gives "true" and is unchecked, as is an absent value.
            if(document.getProperty("alertAtZeroPressure")==null){
                alertPref.setChecked(false);

            }
            else{
                if(document.getProperty("alertAtZeroPressure").toString().equals("1")) {
                    alertPref.setChecked(true);
                }
                else {
                    alertPref.setChecked(false);
                }

            }
            // The stored pressure unit is an index into the list's values: absent means index 1,
            // and "0" selects the first entry.
            if (document.getProperty("pressureUnit")==null){
                pressureUnitPref.setValueIndex(1);
            }
            else
            {
                pressureUnitPref.setValueIndex(Integer.parseInt(document.getProperty("pressureUnit").toString()));
            }
            // The temperature unit works the same way, but defaults to index 0 when absent.
            if (document.getProperty("temperatureUnit")==null){
                temperatureUnitPref.setValueIndex(0);
            }
            else{
                temperatureUnitPref.setValueIndex(Integer.parseInt(document.getProperty("temperatureUnit").toString()));
            }

            // With readAgain false this does nothing once defaults have been applied before;
            // otherwise it writes the XML defaults only for keys that have no stored value yet.
            PreferenceManager.setDefaultValues(FoboApplication.getContext(), R.xml.preference, false);


        }
    }
    /**
     * A connection counts only if there is an active network that reports itself connected; with
     * no network at all the active info is null and the result is false.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(!isConnected){
            return false;

        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (exitPressed) {
            // The second press starts the launcher's main activity, which moves the app to the
            // background without finishing this activity.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            exitPressed = true;
            Toast.makeText(this, R.string.msg_backpress, Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread, so the reset after 2000 ms runs there and
            // clears the window for a double press.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPressed = false;
                }
            }, 2000);
        }
    }


}
