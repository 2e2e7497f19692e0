/*
 * Hosts a preference fragment for units, zero-pressure alert, tutorial, alarm tone and maintenance
 * mode. onCreate records the current unit and alert values as string baselines in static fields.
 * The static nested fragment compares each change against them and sets static change flags.
 * onStop reads those flags: for a new user, or when a tracked value differs, it marks every incar
 * in the list view confirmed (skipped for new users), uploads device info and finishes. onResume
 * clears the flags, so only changes made since the screen last resumed count.
 */
package com.norrarix.foboultra.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.UnitConverter;
import com.norrarix.foboultra.services.SoundPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeneralSettingsActivity extends BaseDrawerActivity {

    /**
     * Set from the "NewUser" intent extra; controls whether Skip is shown and whether onStop
     * always uploads.
     */
    Boolean newUser = false;
    /**
     * Built in the constructor so the baselines in onCreate can read the stored unit and alert
     * settings.
     */
    UnitConverter unitSettings;
    private static String PRESSURE_UNIT_KEY = "preference_key_pressure_unit";
    private static String TEMPERATURE_UNIT_KEY = "preference_key_temperature_unit";
    private static String ALERT_AT_ZERO_KEY = "preference_key_alert_at_zero_pressure";
    private static String SHOW_TUTORIAL_KEY = "preference_key_show_tutorial";
    private static String MAINTENANCE_MODE_KEY = "preference_key_maintenance_mode";
    private Toolbar toolbarView;
    private ImageView hamburgerView;
    private TextView skipView;
    private TextView titleView;
    private ImageView saveView;
    private ImageView settingsView;
    /**
     * Static so the static nested fragment can read them; kept as strings because list preferences
     * store their values as strings.
     */
    private static String defaultPressureUnit;
    private static String defaultTemperatureUnit;
    private static String defaultAlertAtZero;
    /**
     * Each flag is true only while its preference differs from the baseline taken in onCreate.
     */
    private static boolean pressureChanged;
    private static boolean temperatureChanged;
    private static boolean alertChanged;
    /**
     * One index into both the alarmTonePicker and alarmToneRawFiles arrays, so the two arrays must
     * stay in the same order.
     */
    private static int alarmToneIndex;
    /**
     * Loaded in onCreate before the fragment is attached, because the fragment's onCreate reads
     * them to set the tutorial switch.
     */
    public static Boolean tutorialInstall = false;
    public static Boolean tutorialRelease = false;
    public static Boolean tutorialSensor = false;

    public GeneralSettingsActivity() {
        super();
        unitSettings = new UnitConverter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        toolbarView = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(getText(R.string.activity_title_general_settings));

        hamburgerView = (ImageView) findViewById(R.id.ivHumburger);
        hamburgerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        saveView = (ImageView) findViewById(R.id.ivSave);
        skipView = (TextView) findViewById(R.id.tvSkip);
        settingsView = (ImageView) findViewById(R.id.ivSettings);
        settingsView.setVisibility(View.GONE);
        saveView.setVisibility(View.GONE);

        // False when the extra is missing.
        newUser = getIntent().getBooleanExtra("NewUser", false);
        Log.e("Start", "New user: " + newUser);
        if (newUser) {
            skipView.setVisibility(View.VISIBLE);
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving this way triggers onStop, which for a new user uploads device info
                    // and finishes.
                    navigateTo(IncarListActivity.class);
                }
            });
        } else {
            skipView.setVisibility(View.GONE);
        }

        // Example: a pressure unit of 1 becomes "1", which is compared with the string the
        // pressure list preference saves.
        defaultPressureUnit = Integer.toString(unitSettings.getPressureUnit());
        defaultTemperatureUnit = Integer.toString(unitSettings.getTemperatureUnit());

        // The boolean is stored as "1" or "0" so it can be compared the same way as the unit
        // baselines.
        defaultAlertAtZero = boolToFlag(unitSettings.isZeroPressureAlertEnabled());

        SharedPreferences pref = getSharedPreferences("Pref_Tutorial", MODE_PRIVATE);
        tutorialInstall = pref.getBoolean("Tutorial_install", false);
        tutorialRelease = pref.getBoolean("Tutorial_release", false);
        tutorialSensor = pref.getBoolean("Tutorial_sensor", false);

        // The fragment is attached last, after the baselines and tutorial flags its code depends
        // on have been set.
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onStop() {
        // New users always upload on stop, even with no changes, and the screen finishes so it is
        // not returned to.
        if (newUser) {
            Log.e("Update", "on Stop");
            DatabaseHelper.uploadDeviceInfo();
            finish();
        } else {
            // With no tracked change the activity simply stops and stays in the back stack.
            if (hasSettingsChanged()) {
                List<String> allVIN = new ArrayList<>();
                com.couchbase.lite.View incarListView = DatabaseHelper.getIncarListView();
                Query query = incarListView.createQuery();
                query.setPrefetch(true);
                QueryEnumerator result = null;
                try {
                    result = query.run();
                    // QueryEnumerator is itself an iterator of rows; only each row's document ID
                    // is used.
                    for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                        QueryRow row = it.next();
                        String incarId = row.getDocumentId();
                        BluetoothScanner.markConfirmed(incarId);
                    }
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
                DatabaseHelper.uploadDeviceInfo();
                finish();
            }
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flags reset here, so a change followed by a stop and resume is no longer counted.
        selectedNavItemId = R.id.nav_setting;
        pressureChanged = false;
        temperatureChanged = false;
        alertChanged = false;
        updateMenuChecked();
    }

    /**
     * True if any of the three tracked preferences currently differs from its baseline; the result
     * is also logged.
     */
    public static Boolean hasSettingsChanged() {
        if (pressureChanged || temperatureChanged || alertChanged) {
            Log.e("Saved", "Saved");
            return true;
        } else {
            Log.e("Saved", "No");
            return false;
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference);

            // Listens on the default shared preferences, where the fragment's preference widgets
            // store their values; onDestroy removes this listener.
            PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext()).registerOnSharedPreferenceChangeListener(this);

            SwitchPreference showTutorialPreference = (SwitchPreference) findPreference(SHOW_TUTORIAL_KEY);

            // The switch is forced on only when all three tutorial flags are false and off only
            // when all are true; mixed states keep its stored value.
            if (!tutorialInstall && !tutorialRelease && !tutorialSensor) {
                showTutorialPreference.setChecked(true);
            } else if (tutorialInstall && tutorialRelease && tutorialSensor) {
                showTutorialPreference.setChecked(false);
            }

            final Preference alarmTonePreference = findPreference("preference_alarmTone");
            // Defaults to index 0 when no tone is stored; used directly as an array index, so it
            // must be within the picker array.
            alarmToneIndex = getActivity().getSharedPreferences("preference_alarmTone", Context.MODE_PRIVATE).getInt("alarmTone", 0);
            String alarmToneString = getResources().getStringArray(R.array.alarmTonePicker)[alarmToneIndex];
            alarmTonePreference.setSummary(alarmToneString);
            alarmTonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
                    builder.setTitle(R.string.text_alarmTone);
                    // Read again on each click, because a cancelled dialog can leave the static
                    // index at an unsaved choice.
                    alarmToneIndex = getActivity().getSharedPreferences("preference_alarmTone", Context.MODE_PRIVATE).getInt("alarmTone", 0);
                    builder.setSingleChoiceItems(R.array.alarmTonePicker, alarmToneIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alarmToneIndex = which;
                            String toneName = getResources().getStringArray(R.array.alarmToneRawFiles)[alarmToneIndex];
                            // Converts the raw file name into a resource ID at runtime; the name
                            // must match a file in the raw resources.
                            int toneId = getResources().getIdentifier(toneName, "raw", getActivity().getPackageName());
                            SoundPlayer.play(toneId);
                        }
                    });
                    // Only Confirm saves the index and updates the summary.
                    builder.setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String alarmToneString = getResources().getStringArray(R.array.alarmTonePicker)[alarmToneIndex];
                            alarmTonePreference.setSummary(alarmToneString);
                            SharedPreferences.Editor edit = getActivity().getSharedPreferences("preference_alarmTone", Context.MODE_PRIVATE).edit();
                            edit.putInt("alarmTone", alarmToneIndex);
                            edit.commit();
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel stops the preview and leaves the saved tone unchanged.
                            SoundPlayer.stop();
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    return true;
                }
            });

            final SwitchPreference alarmAtZeroPreference = (SwitchPreference) findPreference(ALERT_AT_ZERO_KEY);

            alarmAtZeroPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean flag = (Boolean) newValue;
                    if (!flag) {
                        DialogManager.showConfirm(getActivity(),
                                getString(R.string.dialog_title_warning),
                                getString(R.string.dialog_button_ok),
                                getString(R.string.msg_close_alert_zero),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alarmAtZeroPreference.setChecked(false);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alarmAtZeroPreference.setChecked(true);
                                    }
                                });
                    }
                    return true;
                }
            });
        }

        @Override
        public void onDestroy() {
            // Registered in onCreate; a fragment that is gone no longer reacts to changes.
            PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext()).unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A value changed back to its baseline clears its flag. Example: pressure baseline
            // "0", choose "1" sets pressureChanged, and choosing "0" again clears it.
            if (key.equals(PRESSURE_UNIT_KEY)) {
                // Missing values read as "0".
                String val = sharedPreferences.getString(key, "0");
                if (defaultPressureUnit.equals(val)) {
                    pressureChanged = false;
                } else {
                    pressureChanged = true;
                }
            } else if (key.equals(TEMPERATURE_UNIT_KEY)) {
                String val = sharedPreferences.getString(key, "0");
                if (defaultTemperatureUnit.equals(val)) {
                    temperatureChanged = false;
                } else {
                    temperatureChanged = true;
                }
            } else if (key.equals(ALERT_AT_ZERO_KEY)) {
                boolean val = sharedPreferences.getBoolean(key, false);
                if (defaultAlertAtZero.equals(boolToFlag(val))) {
                    alertChanged = false;
                } else {
                    alertChanged = true;
                }
            } else if (key.equals(SHOW_TUTORIAL_KEY)) {
                SharedPreferences pref = FoboApplication.getContext().getSharedPreferences("Pref_Tutorial", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                // Switch on stores all three tutorial flags as false and switch off stores them as
                // true, the same mapping onCreate reads when it sets the switch.
                Boolean val = sharedPreferences.getBoolean(key, false);
                if (val) {
                    edit.putBoolean("Tutorial_install", false);
                    edit.putBoolean("Tutorial_release", false);
                    edit.putBoolean("Tutorial_sensor", false);
                } else {
                    edit.putBoolean("Tutorial_install", true);
                    edit.putBoolean("Tutorial_release", true);
                    edit.putBoolean("Tutorial_sensor", true);
                }
                edit.commit();

                // Read back only to log the stored values.
                SharedPreferences sharedPref = FoboApplication.getContext().getSharedPreferences("Pref_Tutorial", MODE_PRIVATE);
                Boolean newInstall = sharedPref.getBoolean("Tutorial_install", false);
                Boolean newRelease = sharedPref.getBoolean("Tutorial_release", false);
                Boolean newSensor = sharedPref.getBoolean("Tutorial_sensor", false);
                Log.e("Tut", newInstall + " , " + newRelease + " , " + newSensor);
            } else if (key.equals(MAINTENANCE_MODE_KEY)) {
                // On starts continuous sync; off runs a single push with a null argument.
                boolean val = sharedPreferences.getBoolean(MAINTENANCE_MODE_KEY, false);
                if (val) {
                    DatabaseHelper.startContinuousSync();
                } else {
                    DatabaseHelper.pushOnce(null);
                }
            }
        }
    }

    public static String boolToFlag(boolean val) {
        if (val) return "1";
        else return "0";
    }
}
