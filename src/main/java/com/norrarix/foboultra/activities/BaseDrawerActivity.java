/*
 * Base activity that wraps each screen's layout in a shared navigation drawer and runs app-wide
 * startup work from the lifecycle callbacks. setContentView inflates the drawer shell and nests
 * the subclass layout inside it, except for LoginActivity, which gets its layout as is. onResume
 * records the foreground activity, sends users without a session to login, and starts FoboService
 * and location updates. onStart uploads device info when the app or OS version differs from the
 * account's stored values, then runs the permission chain; that chain ends by starting Bluetooth
 * scanning, AlarmService and a once-per-process upgrade dialog. The static selectedNavItemId is
 * shared by every instance, so the drawer highlight carries over as activities replace each other.
 */
package com.norrarix.foboultra.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.FileLogger;
import com.norrarix.foboultra.ble.LocationTracker;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.services.AlarmService;
import com.norrarix.foboultra.services.BluetoothScanService;
import com.norrarix.foboultra.services.FoboService;

import java.io.File;
import java.util.ArrayList;

public class BaseDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Set in onResume and cleared in onPause, so it holds the drawer activity in the foreground
     * and is null while none is.
     */
    public static BaseDrawerActivity currentActivity;

    /**
     * True for two seconds after a first BACK press on IncarListActivity; a second press inside
     * that window sends the app to the home screen.
     */
    private boolean exitPending     = false;
    private boolean permissionChecked   = false;
    /**
     * Filled from the package's versionName in setContentView and empty until then. onStart skips
     * the app-version comparison while it is empty, and the feedback email body includes it.
     */
    public static String appVersion = "";

    protected NavigationView    navigationView;
    protected DrawerLayout      drawerLayout;
    protected Toolbar           toolbar;
    /**
     * Static, so the choice survives moving between activities; each new drawer screen highlights
     * it through updateMenuChecked. It starts at the home item.
     */
    protected static int        selectedNavItemId = R.id.nav_home;

    private RequestQueue       requestQueue;
    private TextView    emailView;

    /**
     * Looked up by id after the layout is installed; onBackPressed uses this reference rather than
     * drawerLayout.
     */
    protected DrawerLayout      drawer;
    private FrameLayout         contentContainer;

    ActionBarDrawerToggle   drawerToggle;
    /**
     * Static, so showMigrateDialog can act only on its first call in the process, whichever
     * activity makes it.
     */
    private static boolean      firstLaunch = true;

    @Override
    public void setContentView(int layoutResID) {

        // LoginActivity gets no drawer, so navigationView, drawerLayout, drawer and drawerToggle
        // all stay null for it.
        if (this instanceof LoginActivity) {
            super.setContentView(layoutResID);
            return;
        }

        // The shell is inflated with no parent; the subclass layout is added to its container
        // before it is installed as the window content.
        drawerLayout = (DrawerLayout)getLayoutInflater().inflate(R.layout.activity_fobo_activity, null);
        contentContainer = (FrameLayout) drawerLayout.findViewById(R.id.main_container);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle as drawer listener lets it animate the toolbar icon; syncState
        // sets the icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = (NavigationView) drawerLayout.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_appversion);
        menuItem.setTitle("NewTitleForCamera");
        try {
            // Puts the package versionName into the version label format string. If the package
            // lookup fails, the catch shows the unformatted label and appVersion keeps its earlier
            // value.
            menuItem.setTitle(String.format(getText(R.string.preference_app_version).toString(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            menuItem.setTitle(getText(R.string.preference_app_version));
            e.printStackTrace();
        }

        // The email line lives in the first header view of the navigation view; it is left blank
        // when the session has no email.
        emailView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvEmail);
        if( Session.getEmail() != null) {
            emailView.setText(Session.getEmail());
        }

        // Inflates with attachToRoot true, so the subclass views become children of main_container
        // before the whole tree is installed.
        getLayoutInflater().inflate(layoutResID, contentContainer, true);
        super.setContentView(drawerLayout);

        // Must follow the navigationView lookup above, because it reads the drawer menu.
        updateMenuChecked();

        // initialize other reference
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    /**
     * Expects top-level items 0 and 1 to carry submenus; it unchecks every entry in both and then
     * checks selectedNavItemId. Entries outside those two groups are not unchecked here.
     */
    protected void updateMenuChecked() {
        Menu menu = navigationView.getMenu();
        int categoryCount = menu.getItem(0).getSubMenu().size();

        for (int i = 0; i < categoryCount; i++) {
            menu.getItem(0).getSubMenu().getItem(i).setChecked(false);
        }

        categoryCount = menu.getItem(1).getSubMenu().size();
        for (int i = 0; i < categoryCount; i++) {
            menu.getItem(1).getSubMenu().getItem(i).setChecked(false);
        }

        menu.findItem(selectedNavItemId).setChecked(true);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first BACK press, before any screen-specific handling.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        else if( this instanceof IncarListActivity ) {

            if( exitPending ) {
                // Starting the home screen puts the task in the background instead of finishing
                // the activity.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
            else {
                exitPending = true;
                Toast.makeText(BaseDrawerActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                // The Handler posts to the current thread's looper; after 2000 ms the flag is
                // reset, so a second press after that counts as a new first press.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
        else if( (this instanceof IncarActivity) || (this instanceof GeneralSettingsActivity) ) {
            // These screens go back to the list by starting it and finishing themselves instead of
            // relying on the back stack.
            navigateTo(IncarListActivity.class);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home button press when it opens or closes the drawer; other
        // items go to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can update its drawer icon.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On request code 10, an OK result starts the scan service if none is running; any other
        // result shows a dialog whose button calls onBackPressed.
        if( requestCode == 10 ) {
            if( resultCode == RESULT_OK ) {
                if( BluetoothScanService.instance == null )
                    startService(new Intent(this, BluetoothScanService.class));
            }
            else {
                DialogManager.showTutorial(BaseDrawerActivity.this,
                        getText(R.string.dialog_text_bluetooth_required).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }});
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {

        Log.i("Activity", "onPause");
        super.onPause();

        // Cleared here so callers of currentActivity never get a paused activity; any open soft
        // keyboard is also hidden.
        currentActivity = null;
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        Log.i("Activity", "onResume");
        super.onResume();

        currentActivity = this;

        // Without a session every drawer screen except LoginActivity redirects to login. With a
        // session, FoboService and location updates start only when no FoboService instance
        // exists.
        if( !Session.isLoggedIn() && !( this instanceof LoginActivity) ) {
            Session.startLoginActivity();
        }
        else if( Session.isLoggedIn() && !( this instanceof LoginActivity)) {

            // The progress bar is optional in subclass layouts, so the lookup is null-checked
            // before it is made indeterminate.
            if( this.findViewById(R.id.progressBar) != null )
                ((ProgressBar)this.findViewById(R.id.progressBar)).setIndeterminate(true);

            if( FoboService.instance == null ) {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    startService(new Intent(this, FoboService.class));
                }
                else {
                    startService(new Intent(this, FoboService.class));
                }

                LocationTracker.startLocationUpdates();
            }
        }
    }

    private void openAppStore() {

        // Tries the store app's URI scheme first; ActivityNotFoundException means no app handles
        // it, so the same listing opens as a web page instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.foboultra2"));
            startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.foboultra2"));
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        Log.i("Activity", "onStart");
        super.onStart();

        if( Session.isLoggedIn() && !( this instanceof LoginActivity ) ) {
            Log.i("Activity", "onStart app version: " + appVersion + " , " + Session.getCurrentAccount().getProperty("appVersion"));
            // Uploads when appVersion is non-empty and differs from the account's "appVersion"
            // property, or when the OS release differs from its "osVersion" property. Example:
            // appVersion "2.1" with stored "2.0" uploads; an empty appVersion is judged only on
            // the OS check.
            if ((( appVersion != null) && !appVersion.equals("") && !appVersion.equals(Session.getCurrentAccount().getProperty("appVersion"))) ||
                    !(android.os.Build.VERSION.RELEASE.equals(Session.getCurrentAccount().getProperty("osVersion")))) {

                DatabaseHelper.uploadDeviceInfo();
            }

            // IncarSettingsActivity skips the permission chain and everything after it, including
            // the Bluetooth and AlarmService start.
            if( !( this instanceof IncarSettingsActivity ) )
                checkPermissions();
        }

    }

    /**
     * Asks for one missing runtime permission per call, in order: fine location, coarse location,
     * write storage, read storage. Each request returns right away. A grant (codes 1, 3, 4) calls
     * this method again, so the chain moves forward one grant at a time. Below Android M it goes
     * straight to Bluetooth and services.
     */
    private void checkPermissions() {

        // Below Android M permissions are granted at install, so control goes straight to the
        // Bluetooth step.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            if( !isLocationEnabled(this) ) {

                // Opens the location settings screen but does not return, so the permission checks
                // below still run.
                Toast.makeText(this, R.string.msg_turn_on_location, Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                // The request is made only after the user presses the tutorial button; the return
                // stops this call, and onRequestPermissionsResult re-enters the chain on a grant.
                DialogManager.showTutorial(BaseDrawerActivity.this, getString(R.string.msg_permission_location_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCompat.requestPermissions(BaseDrawerActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        // Checked right after the request call, so on a later
                                        // attempt after a denial the toast adds the same
                                        // explanation.
                                        if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                            Toast.makeText(BaseDrawerActivity.this, R.string.msg_permission_location_needed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                return;
            }
            else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                DialogManager.showTutorial(BaseDrawerActivity.this, getString(R.string.msg_permission_location_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses the same request code as fine location, so both
                                        // grants continue the chain the same way.
                                        ActivityCompat.requestPermissions(BaseDrawerActivity.this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                        if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                            Toast.makeText(BaseDrawerActivity.this, R.string.msg_permission_location_needed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                return;
            }
            else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                DialogManager.showTutorial(BaseDrawerActivity.this, getString(R.string.msg_permission_write_external_storage_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCompat.requestPermissions(BaseDrawerActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                                        if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            Toast.makeText(BaseDrawerActivity.this, R.string.msg_permission_write_external_storage_needed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                return;
            }
            else if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                DialogManager.showTutorial(BaseDrawerActivity.this, getString(R.string.msg_permission_write_external_storage_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCompat.requestPermissions(BaseDrawerActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                                        if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                            Toast.makeText(BaseDrawerActivity.this, R.string.msg_permission_write_external_storage_needed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                return;
            }
        }

        // Only runs once the permission branches above have all passed or were skipped. Bluetooth
        // off leads to an enable request; otherwise the scan service is started when absent, or
        // stopBluetoothScan is called, which calls resumeScan on the running service.
        if( BluetoothScanner.checkLocationPermission(this) ) {
            if (!BluetoothScanner.isBluetoothEnabled())
                BluetoothScanner.requestBluetoothEnable(this);
            else if( BluetoothScanService.instance == null )
                startService(new Intent(this, BluetoothScanService.class));
            else
                stopBluetoothScan();
        }

        // Started whether or not the Bluetooth step ran, as long as no AlarmService instance
        // exists.
        if( AlarmService.instance == null )
            startService(new Intent(this, AlarmService.class));

        showMigrateDialog();
    }

    public static boolean isLocationEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // If LOCATION_MODE is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
            // so the method returns false.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, location counts as on when the allowed providers string is non-empty.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting counts as available; no active network returns false.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    protected void onStop() {
        Log.i("Activity", "onStop");

        // Cancel every pending request of this activity
        if (requestQueue != null) {
            // The filter accepts every request, so all requests pending in this queue are
            // cancelled when the activity stops.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }

        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Activity", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Log.i("Activity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 11: a grant starts the scan service if absent; a denial shows a dialog.
        // Empty results, as when the request is interrupted, do nothing.
        if( requestCode == 11  ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (BluetoothScanService.instance == null)
                    startService(new Intent(this, BluetoothScanService.class));
            }
            else if (grantResults.length > 0) {
                DialogManager.showTutorial(BaseDrawerActivity.this,
                        getText(R.string.dialog_text_location_permission_required).toString(),
                        null);
            }
        }
        else if( requestCode == 1 || requestCode == 3 || requestCode == 4 ) {
            // Only a grant moves the chain on; a denial ends it until the next start.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                checkPermissions();
        }
        else {
            // Codes not handled here go to the superclass so fragments and other handlers still
            // get their results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showMigrateDialog() {

        // The flag is cleared before the preference is read, so a suppressed dialog is also not
        // checked again for the rest of the process.
        if( firstLaunch ) {
            firstLaunch = false;
            // Reads the "not_display_migrate_dialog" flag from the app's private preferences,
            // defaulting to false, so the dialog shows unless the flag was stored as true.
            if (!FoboApplication.getContext().getSharedPreferences("foboUltraPreference", MODE_PRIVATE).getBoolean("not_display_migrate_dialog", false)) {
                DialogManager.showUpgrade(BaseDrawerActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppStore();
                            }
                        }, null);
            }
        }
    }

    /**
     * Returns 0 when no id resource has that name, as getIdentifier does.
     */
    public int getIdByName( String resourceName ) {

        return this.getResources().getIdentifier(resourceName, "id", this.getPackageName());
    }

    /**
     * Starts the target with no extra flags, so it goes on top of the back stack and the caller
     * keeps running unless it finishes itself.
     */
    public void navigateTo( Class<?> targetClass ) {
        Intent intent = new Intent(this, targetClass);
        startActivity(intent);
    }

    /**
     * Same as the single-argument form, with the bundle's entries copied into the intent extras.
     */
    public void navigateTo( Class<?> targetClass, Bundle bundle ) {
        Intent intent = new Intent(this, targetClass);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void startBluetoothScan() {

        // Calls pauseScan on the running scan service and does nothing when no instance exists.
        if( BluetoothScanService.instance != null ) {
            BluetoothScanService.instance.pauseScan();
        }
    }

    public void stopBluetoothScan() {

        // Calls resumeScan on the running scan service and does nothing when no instance exists;
        // checkPermissions uses it when the service is already running.
        if( BluetoothScanService.instance != null ) {

            BluetoothScanService.instance.resumeScan();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Tapping the item that is already selected navigates nowhere; only the add item repeats
        // its network check and install dialog before the drawer closes.
        if( selectedNavItemId == id ) {

            if( selectedNavItemId == R.id.nav_add ) {
                if( !isNetworkAvailable(this) ) {
                    DialogManager.showTutorial(BaseDrawerActivity.this, getString(R.string.no_network_install), null);
                }
                else {
                    showStoreInstallDialog();
                }
            }

            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }

        switch( id ) {
            case R.id.nav_home:
                // Screen items store their id before starting the next activity, so that
                // activity's updateMenuChecked highlights it. Feedback and logout leave the stored
                // id unchanged.
                selectedNavItemId = id;
                // Finishing IncarActivity first keeps it off the back stack under the new list
                // screen.
                if( this instanceof IncarActivity)
                    finish();

                navigateTo(IncarListActivity.class);
                break;
            case R.id.nav_setting:
                selectedNavItemId = id;
                if( this instanceof IncarSettingsActivity)
                    finish();

                navigateTo(GeneralSettingsActivity.class);
                break;
            case R.id.nav_tc:
                selectedNavItemId = id;

                navigateTo(TCActivity.class);
                break;
            case R.id.nav_tracking:
                selectedNavItemId = id;
                navigateTo(TrackingRecordActivity.class);
                break;
            case R.id.nav_firmware:
                selectedNavItemId = id;
                navigateTo(FirmwareActivity.class);
                break;
            case R.id.nav_add:
                selectedNavItemId = id;

                if( !isNetworkAvailable(this) ) {
                    DialogManager.showTutorial(BaseDrawerActivity.this, getString(R.string.no_network_install), null);
                }
                else {
                    showStoreInstallDialog();
                }
                break;
            case R.id.nav_feedback:
                /* Create the Intent */
                FileLogger.dumpDocsToLog();

                ArrayList<Uri> uris = new ArrayList<Uri>();

                // All four logs live in the app's external files directory; FileProvider turns
                // each into a content URI under the app's authority for the receiving mail app.
                File docLog = new File(FoboApplication.getContext().getExternalFilesDir(null), "doclog.csv");
                File rssiLog = new File(FoboApplication.getContext().getExternalFilesDir(null), "rssiLog.csv");
                File mobileRssiLog = new File(FoboApplication.getContext().getExternalFilesDir(null), "mobileRssiLog.csv");
                File connectionLog = new File(FoboApplication.getContext().getExternalFilesDir(null), "connectionLog.csv");

                Uri docLogUri = FileProvider.getUriForFile(FoboApplication.getContext(), "com.norrarix.foboultra", docLog);
                Uri rssiLogUri = FileProvider.getUriForFile(FoboApplication.getContext(), "com.norrarix.foboultra", rssiLog);
                Uri mobileRssiLogUri = FileProvider.getUriForFile(FoboApplication.getContext(), "com.norrarix.foboultra", mobileRssiLog);
                Uri connectionLogUri = FileProvider.getUriForFile(FoboApplication.getContext(), "com.norrarix.foboultra", connectionLog);
                uris.add(docLogUri);
                uris.add(rssiLogUri);
                uris.add(mobileRssiLogUri);
                uris.add(connectionLogUri);
                Log.e("path", docLogUri.toString());

                String[] recipients = {"support@feedback.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // The grant flags let the chosen app open the attached content URIs without
                // storage permission.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.message_feedback_subject));
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                // The body starts with the account email, device model, OS release and app
                // version, then a comment heading for the user to fill in.
                emailIntent.putExtra(Intent.EXTRA_TEXT, new StringBuffer().append("Email: " + Session.getEmail() + "\n")
                                                                            .append("Model: " + DatabaseHelper.getDeviceModel() + "\n")
                                                                            .append("Os version: Android " + android.os.Build.VERSION.RELEASE + "\n")
                                                                            .append("App version: " + appVersion + "\n\n")
                                                                            .append("Comment: \n")
                                                                            .append("------------------------------------------\n").toString());
                // The RFC 822 type limits the chooser mostly to email apps.
                emailIntent.setType("message/rfc822");

                startActivity(Intent.createChooser(emailIntent, "Email"));
                break;
            case R.id.nav_logout:
            {
                // Logout needs the network; without it only an error dialog shows and the session
                // stays.
                if( !isNetworkAvailable(this) ) {
                    DialogManager.showTutorial(BaseDrawerActivity.this, getString(R.string.message_network_error), null);
                }
                else {
                    DialogManager.showLoading(BaseDrawerActivity.this,
                            getString(R.string.dialog_title_loading),
                            getString(R.string.dialog_button_cancel),
                            getText(R.string.dialog_text_logout).toString(),
                            null);

                    // The list screen finishes itself before Session.logout runs; the loading
                    // dialog has no cancel listener.
                    if( this instanceof IncarListActivity)
                        finish();
                    Session.logout();
                }
                break;
            }
        }

        // Any id not matched above also ends here, closing the drawer and reporting the item as
        // handled.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    private void showStoreInstallDialog() {

        // Warning dialog whose positive button opens the store listing; the second listener is
        // null.
        DialogManager.showConfirm(BaseDrawerActivity.this,
                getString(R.string.dialog_title_warning),
                getString(R.string.btn_go_store),
                getString(R.string.no_allow_install),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppStore();
                    }
                }, null);
    }

    protected void hideKeyboard() {

        // getCurrentFocus is null when no view has focus, and the keyboard is left alone then.
        if( getCurrentFocus() != null ) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only the first touch of a gesture is checked, so a drag that starts inside the field
        // keeps its focus.
        if( MotionEvent.ACTION_DOWN == event.getAction() ) {
            View view = getCurrentFocus();
            if( view instanceof EditText ) {
                Rect outRect = new Rect();
                // getGlobalVisibleRect gives screen coordinates, matching the raw event x and y
                // used below.
                view.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        // The event is always passed on, so the touched view still receives it after focus is
        // cleared.
        return super.dispatchTouchEvent(event);
    }
}
