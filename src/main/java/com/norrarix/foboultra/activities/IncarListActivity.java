/*
 * Shows the current account's units in a pull-to-refresh list and lets the owner release one from
 * the account over Bluetooth. Each onResume builds a new IncarListAdapter and calls refresh.
 * refresh runs loadIncars on the UI thread, which queries the database and builds sorted keys so
 * each main unit is followed by its hooked units. getView reads each key's sequence segment to
 * pick the row layout and records per position whether the user owns the unit. A long press on an
 * owned row copies its bda, airpair and name into fields, confirms, then starts a scan with the
 * cached matcher. The matcher connects through ProbeGattCallback, and on success a background
 * thread removes the unit, unhooks its former units, pushes and purges.
 */
package com.norrarix.foboultra.activities;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.gatt.ProbeGattCallback;
import com.norrarix.foboultra.models.Incar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Uses drawerLayout, navigateTo, selectedNavItemId, updateMenuChecked, isNetworkAvailable and the
 * start and stop scan methods without declaring them, so they come from the superclass chain.
 */
public class IncarListActivity extends BaseDrawerActivity {
    /**
     * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
     * foreground.
     */
    public static IncarListActivity instance;
    /**
     * Replaced on every onResume, and also assigned by the IncarListAdapter constructor itself;
     * loadIncars calls notifyDataSetChanged through this field.
     */
    private IncarListAdapter adapter;
    private ListView listView;
    /**
     * Created once by getScanCallback and reused, so removeMatcher always receives the same object
     * that addMatcher registered.
     */
    private BluetoothScanner.DeviceMatcher scanCallback;
    /**
     * Assigned inside the connectGatt call when a matching unit is found; stays null until then,
     * which is why every cancel handler checks it before calling abort.
     */
    private ProbeGattCallback gattConnection;
    /**
     * Copied from the long-pressed row's document. The matcher compares device names against
     * airpair, onFinished uses bda to find the unit to remove, and carName fills the confirm text;
     * the context menu path reuses whatever the last long press stored.
     */
    private String bda, airpair, carName;
    private Toolbar toolbarView;
    private ImageView hamburgerView, saveView, settingsView;
    private TextView titleView;
    private SwipeRefreshLayout swipeRefresh;
    boolean pendingFlag = false;
    /**
     * Indexed by list position and filled by getView through setOwnedFlag; a position gets an
     * entry only once its row has been drawn, and the long-press handler reads it for the pressed
     * row.
     */
    private List<Boolean> listOwnedFlag = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every view id looked up below; each later findViewById depends
        // on it.
        setContentView(R.layout.activity_incar_list);

        toolbarView = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.app_name);
        hamburgerView = (ImageView) findViewById(R.id.ivHumburger);
        hamburgerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // drawerLayout comes from the superclass; the hamburger icon only opens the drawer
                // from the start edge.
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        saveView = (ImageView) findViewById(R.id.ivSave);
        saveView.setVisibility(View.GONE);
        settingsView = (ImageView) findViewById(R.id.ivSettings);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings icon leaves this list for GeneralSettingsActivity through the
                // superclass navigateTo.
                navigateTo(GeneralSettingsActivity.class);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_incar_list);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on here and turned off at the end of loadIncars, which
                // runs synchronously on the UI thread in this callback.
                swipeRefresh.setRefreshing(true);
                adapter.loadIncars();
            }
        });

        listView = (ListView) findViewById(R.id.listView_incar_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
                // The holder was stored as the row's tag in getView, and its bda came from the
                // Incar's bda property.
                IncarListAdapter.IncarViewHolder holder = (IncarListAdapter.IncarViewHolder) view.getTag();

                Bundle b = new Bundle(1);
                b.putString("bda", holder.getBda());
                // IncarActivity receives the unit under the key "bda" in a one-entry Bundle.
                navigateTo(IncarActivity.class, b);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view,
                                           final int position, long id) {

                // Only rows flagged as owned offer release. The handler returns true in every
                // case, which consumes the long press so the item click does not also fire.
                if (listOwnedFlag.get(position)) {
                    // The values go into fields rather than locals because the scan matcher and
                    // its onFinished callback run later and read them from there.
                    Document doc = adapter.getEntry(position).getValue();
                    airpair = (String) doc.getProperty("airpair");
                    bda = (String) doc.getProperty("bda");
                    carName = (String) doc.getProperty("name");
                    // Release ends with a database push, so without a network only a message is
                    // shown and nothing else happens.
                    if (!isNetworkAvailable(IncarListActivity.this)) {
                        DialogManager.showMessage(IncarListActivity.this,
                                getString(R.string.no_network_release), null);
                    } else {
                        final Incar incar = Incar.open(bda);
                        // If the unit still has sharees, the user must confirm first. Confirming
                        // clears the sharees, and then the same tutorial-or-scan sequence as the
                        // other branch runs.
                        if (incar.getProperty("sharees") != null && ((ArrayList<String>) incar.getProperty("sharees")).size() > 0) {
                            DialogManager.showConfirm(IncarListActivity.this, getString(R.string.dialog_button_confirm),
                                    getString(R.string.dialog_button_confirm), getString(R.string.error_sharees_available),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Sharees are cleared and saved before any scan
                                                // starts. If save throws, the catch below only logs,
                                                // and no scan or loading dialog appears.
                                                incar.setProperty("sharees", new ArrayList<String>());
                                                incar.save();
                                                SharedPreferences prefs = getSharedPreferences("Pref_Tutorial", MODE_PRIVATE);
                                                // The flag defaults to false when absent, and
                                                // nothing in this class sets it, so the tutorial
                                                // shows every time unless other code stores it.
                                                Boolean tutorialSeen = Boolean.valueOf(prefs.getBoolean("Tutorial_release", false));
                                                if (!tutorialSeen) {
                                                    // The tutorial's button dismisses it and then runs
                                                    // the same start-scan, add-matcher, show-loading
                                                    // steps as the branch without the tutorial.
                                                    DialogManager.showTutorialDialog(IncarListActivity.this, "release", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            DialogManager.dismissTutorial();
                                                            // Scanning starts before the matcher is added, and
                                                            // the loading dialog goes up last; its cancel button
                                                            // undoes both.
                                                            startBluetoothScan();
                                                            BluetoothScanner.addMatcher(getScanCallback());
                                                            DialogManager.showLoading(IncarListActivity.this,
                                                                    getString(R.string.dialog_title_loading),
                                                                    getString(R.string.dialog_button_cancel),
                                                                    getText(R.string.dialog_text_scan_releasing_incar).toString(),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                                            // No unit may have matched yet, in which case there
                                                                            // is no connection to abort.
                                                                            if (gattConnection != null) {
                                                                                gattConnection.abort();
                                                                            }
                                                                            // getScanCallback returns the cached instance, so
                                                                            // this removes exactly the matcher that was added.
                                                                            BluetoothScanner.removeMatcher(getScanCallback());
                                                                            stopBluetoothScan();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                                } else {

                                                    startBluetoothScan();
                                                    BluetoothScanner.addMatcher(getScanCallback());
                                                    DialogManager.showLoading(IncarListActivity.this, getString(R.string.dialog_title_loading),
                                                            getString(R.string.dialog_button_cancel),
                                                            getText(R.string.dialog_text_scan_releasing_incar).toString(),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface arg0, int arg1) {
                                                                    if (gattConnection != null) {
                                                                        gattConnection.abort();
                                                                    }
                                                                    BluetoothScanner.removeMatcher(getScanCallback());
                                                                    stopBluetoothScan();
                                                                }
                                                            });
                                                }

                                            } catch (CouchbaseLiteException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, null);
                        } else {
                            // When there are no sharees, a single confirm names the car by
                            // formatting carName into the release text.
                            DialogManager.showConfirm(IncarListActivity.this, getString(R.string.dialog_title_confirm),
                                    getString(R.string.dialog_button_confirm),
                                    String.format(getText(R.string.dialog_text_release_incar).toString(), carName),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            SharedPreferences prefs = getSharedPreferences("Pref_Tutorial", MODE_PRIVATE);
                                            Boolean tutorialSeen = Boolean.valueOf(prefs.getBoolean("Tutorial_release", false));
                                            // Same tutorial check as the sharee branch, reading
                                            // the same preference key.
                                            if (!tutorialSeen) {
                                                DialogManager.showTutorialDialog(IncarListActivity.this, "release", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        DialogManager.dismissTutorial();
                                                        // Same order as elsewhere: start the scan, register
                                                        // the matcher, then show a cancellable loading
                                                        // dialog.
                                                        startBluetoothScan();
                                                        BluetoothScanner.addMatcher(getScanCallback());
                                                        DialogManager.showLoading(IncarListActivity.this,
                                                                getString(R.string.dialog_title_loading),
                                                                getString(R.string.dialog_button_cancel),
                                                                getText(R.string.dialog_text_scan_releasing_incar).toString(),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                                        if (gattConnection != null) {
                                                                            gattConnection.abort();
                                                                        }
                                                                        BluetoothScanner.removeMatcher(getScanCallback());
                                                                        stopBluetoothScan();
                                                                    }
                                                                });
                                                    }
                                                });
                                            } else {
                                                // Tutorial already seen: the scan starts right after
                                                // the confirm, with no extra dialog.
                                                startBluetoothScan();
                                                BluetoothScanner.addMatcher(getScanCallback());
                                                DialogManager.showLoading(IncarListActivity.this, getString(R.string.dialog_title_loading),
                                                        getString(R.string.dialog_button_cancel),
                                                        getText(R.string.dialog_text_scan_releasing_incar).toString(),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface arg0, int arg1) {
                                                                if (gattConnection != null) {
                                                                    gattConnection.abort();
                                                                }
                                                                BluetoothScanner.removeMatcher(getScanCallback());
                                                                stopBluetoothScan();
                                                            }
                                                        });
                                            }
                                        }
                                    }, null);
                        }
                    }

                }
                return true;
            }
        });
        // Play Store Intent
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button does not open the store directly; openAppStore first shows a warning
        // confirm.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppStore();
            }
        });
    }


    /**
     * The positive button of the warning calls launchStore; the negative listener is null.
     */
    private void openAppStore() {
        DialogManager.showConfirm(IncarListActivity.this, getString(R.string.dialog_title_warning),
                getString(R.string.btn_go_store),
                getString(R.string.no_allow_install),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchStore();
                    }
                }, null);
    }

    /**
     * The market URI is tried first. If no app handles it, startActivity throws
     * ActivityNotFoundException, and the same listing is opened through an https URL by whatever
     * app handles web links.
     */
    private void launchStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.incarapp2")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.incarapp2")));
        }
    }

    @Override
    protected void onPause() {
        Log.i("IncarList", "onPause");
        // Cleared before super.onPause so that, from here on, instance no longer points at a
        // paused screen.
        instance = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, marking this activity as the one in the foreground until
        // onPause.
        instance = this;
        Log.i("IncarList", "onResume");
        // Marks the home entry as the checked item in the drawer menu whenever this screen
        // returns.
        selectedNavItemId = R.id.nav_home;
        updateMenuChecked();
        // A fresh adapter on each resume means loadIncars re-runs its query, so the list reflects
        // database changes made while the user was on other screens.
        adapter = new IncarListAdapter(this);
        listView.setAdapter(adapter);
        refresh("onResume");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menu_release is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_release: {
                // Runs the release flow without the sharee check or network check, relying on
                // carName, airpair and bda already stored by a long press.
                DialogManager.showConfirm(IncarListActivity.this, getString(R.string.dialog_title_confirm),
                        getString(R.string.dialog_button_confirm),
                        String.format(getText(R.string.dialog_text_release_incar).toString(), carName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                SharedPreferences prefs = getSharedPreferences("Pref_Tutorial", MODE_PRIVATE);
                                Boolean tutorialSeen = Boolean.valueOf(prefs.getBoolean("Tutorial_release", false));
                                // Same tutorial gate as the long-press path before the scan
                                // begins.
                                if (!tutorialSeen) {
                                    DialogManager.showTutorialDialog(IncarListActivity.this, "release", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            DialogManager.dismissTutorial();
                                            // Start the scan, register the cached matcher, then
                                            // show the cancellable loading dialog.
                                            startBluetoothScan();
                                            BluetoothScanner.addMatcher(getScanCallback());
                                            DialogManager.showLoading(IncarListActivity.this,
                                                    getString(R.string.dialog_title_loading),
                                                    getString(R.string.dialog_button_cancel),
                                                    getText(R.string.dialog_text_scan_releasing_incar).toString(),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            if (gattConnection != null) {
                                                                gattConnection.abort();
                                                            }
                                                            BluetoothScanner.removeMatcher(getScanCallback());
                                                            stopBluetoothScan();
                                                        }
                                                    });
                                        }
                                    });
                                } else {
                                    startBluetoothScan();
                                    BluetoothScanner.addMatcher(getScanCallback());
                                    DialogManager.showLoading(IncarListActivity.this, getString(R.string.dialog_title_loading),
                                            getString(R.string.dialog_button_cancel),
                                            getText(R.string.dialog_text_scan_releasing_incar).toString(),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    if (gattConnection != null) {
                                                        gattConnection.abort();
                                                    }
                                                    BluetoothScanner.removeMatcher(getScanCallback());
                                                    stopBluetoothScan();
                                                }
                                            });
                                }
                            }
                        }, null);
                // Returning true marks the menu item as handled.
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Can be called from any thread, because the reload runs on the UI thread. reason is only
     * logged.
     */
    public void refresh(String reason) {
        // runOnUiThread runs the body at once when called on the UI thread and posts it otherwise,
        // so onFinished's background thread can call refresh.
        IncarListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Refresh", reason);
                // The spinner shows while loadIncars runs; loadIncars turns it off after the
                // catch, so a failed query also clears it.
                swipeRefresh.setRefreshing(true);
                adapter.loadIncars();
            }
        });
    }


    /**
     * Lazily builds one matcher and caches it in scanCallback.
     */
    private BluetoothScanner.DeviceMatcher getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new BluetoothScanner.DeviceMatcher() {
                @Override
                public boolean onDeviceFound(final BluetoothDevice device, String name, String foundBda, boolean skip, boolean mainUnit, int mode) {

                    // Logged for every device reported, before the match test.
                    Log.i("Bluetooth", "Releasing main unit found. " + name + ", " + foundBda + ", " + skip + ", " + mainUnit + ", " + mode);

                    // Only a unit not to be skipped, in mode 2, whose name equals the airpair of the
                    // row chosen for release is accepted. Any other device returns false.
                    if (airpair != null && !skip && mode == 2 && airpair.equals(name)) {
                        // Matches the main unit selected for release.
                        Log.i("Bluetooth", "Releasing main unit found. " + name + ", " + foundBda + ", " + skip + ", " + mainUnit + ", " + mode);
                        // The connection is started on the UI thread. gattConnection is assigned
                        // inside the argument expression, so it is set as soon as connectGatt is
                        // called.
                        IncarListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("Bluetooth", "Connecting to releasing main unit.");
                                device.connectGatt(IncarListActivity.this, false,
                                        gattConnection = new ProbeGattCallback(name, Session.getSecretKey(), new ProbeGattCallback.ProbeListener() {
                                            @Override
                                            public void onReady(final String model) {

                                                DialogManager.showLoading(IncarListActivity.this,
                                                        getString(R.string.dialog_title_loading),
                                                        getString(R.string.dialog_button_cancel),
                                                        getText(R.string.dialog_text_connect_releasing_incar).toString(),
                                                        null);
                                            }

                                            @Override
                                            public void onDisconnected() {

                                                // The scan keeps running while the failure message
                                                // is up. The matcher is removed and scanning stopped
                                                // only when the user acknowledges it.
                                                DialogManager.dismissLoading();

                                                DialogManager.showMessage(IncarListActivity.this, getText(R.string.dialog_text_failed_releasing_incar).toString(),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface arg0, int arg1) {
                                                                BluetoothScanner.removeMatcher(getScanCallback());
                                                                stopBluetoothScan();
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onFinished() {
                                                // Database work runs on a new thread. The dialog
                                                // dismissal and scan cleanup after start() run right
                                                // away, without waiting for it.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // bda here is the field value at the time the thread
                                                        // runs, read from the current account's units.
                                                        Incar incar = Session.getCurrentAccount().getIncar(bda);
                                                        // The hooked units' bdas are read before
                                                        // removeIncar, so they are still available after the
                                                        // unit is gone.
                                                        List<String> bdas = (List<String>) incar.getProperty("bdas");
                                                        Session.getCurrentAccount().removeIncar(incar);
                                                        try {
                                                            // Save failures are only logged, so the steps below
                                                            // still run even if the account was not saved.
                                                            Session.getCurrentAccount().save();
                                                        } catch (CouchbaseLiteException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        incar.close();
                                                        // Posts a list reload to the UI thread so the
                                                        // released unit disappears from the list.
                                                        IncarListActivity.this.refresh("ReleaseChanged");

                                                        if (bdas != null) {
                                                            for (String oldBda : bdas) {
                                                                // Every former hooked bda is marked as recently
                                                                // connected in the scanner, including those skipped
                                                                // just below.
                                                                BluetoothScanner.markRecentlyConnected(oldBda);
                                                                Incar oldIncar = Incar.open(oldBda);
                                                                // Units that cannot be opened, or that no longer
                                                                // carry a parentBda, need no unhooking and are
                                                                // skipped.
                                                                if (oldIncar == null || oldIncar.getProperty("parentBda") == null) {
                                                                    continue;
                                                                }
                                                                // Both link properties are removed before saving, so
                                                                // the unit shows as a standalone row on the next
                                                                // load.
                                                                oldIncar.removeProperty("parentBda");
                                                                oldIncar.removeProperty("hookBy");
                                                                try {
                                                                    oldIncar.save();
                                                                } catch (CouchbaseLiteException e) {
                                                                    e.printStackTrace();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }

                                                            }
                                                        }

                                                        // One push to the server; onProgress and onError are
                                                        // empty, so only a completed push leads to purging.
                                                        DatabaseHelper.pushOnce(new DatabaseHelper.SyncCallback() {
                                                            @Override
                                                            public void onProgress(int current, int total) {
                                                            }

                                                            @Override
                                                            public void onError() {
                                                            }

                                                            @Override
                                                            public void onFinished() {
                                                                // Purge released units that this account neither owns nor shares.
                                                                if (bdas != null) {
                                                                    // bdas is the list captured before removal, so the
                                                                    // same former hooked units are checked again after
                                                                    // the push.
                                                                    for (String oldBda : bdas) {
                                                                        Incar oldIncar = Incar.open(oldBda);

                                                                        // A unit is purged only if it opens, its owner is
                                                                        // not the session email, and its sharees list is
                                                                        // absent or lacks that email. For example, a unit
                                                                        // owned by another account but shared with the
                                                                        // current one is kept.
                                                                        if (oldIncar != null && !(oldIncar.getProperty("owner").equals(Session.getEmail())) && !(oldIncar.getProperty("sharees") != null && ((List<String>) oldIncar.getProperty("sharees")).contains(Session.getEmail())))
                                                                            try {
                                                                                // Any throwable from purge is logged, and the loop
                                                                                // moves on to the next bda.
                                                                                oldIncar.purge();
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }).start();


                                                // Clean-up for a finished release: close the dialog,
                                                // abort the connection, drop the matcher, stop
                                                // scanning.
                                                DialogManager.dismissLoading();
                                                if (gattConnection != null) {
                                                    gattConnection.abort();
                                                }
                                                BluetoothScanner.removeMatcher(getScanCallback());
                                                stopBluetoothScan();
                                            }
                                        }));

                            }
                        });

                        // Claims the matching device, so this match is the one this matcher
                        // reports as handled.
                        return true;
                    }

                    // Any device failing the test above is left to the scanner.
                    return false;
                }
            };
        }
        return scanCallback;
    }

    /**
     * Rows come from a TreeMap keyed name::bda::sequence. sortedEntries holds its entries as a
     * list so positions map to keys in sorted order.
     */
    class IncarListAdapter extends BaseAdapter {
        private Context context;
        private Query query;
        /**
         * The TreeMap's key order decides the row order; clearing and refilling it is how
         * loadIncars rebuilds the list.
         */
        private Map<String, Document> entriesByKey;
        /**
         * Raw list of Map.Entry objects; getEntry casts each element back to Map.Entry<String,
         * Document>.
         */
        private ArrayList sortedEntries;
        /**
         * Scratch list reused for each main unit; it holds only the hooked bdas whose documents
         * have a type.
         */
        private List<String> bdaList;
        private boolean hookLineVisible = false;


        public IncarListAdapter(Context context) {
            this.context = context;
            this.entriesByKey = new TreeMap<String, Document>();
            this.sortedEntries = new ArrayList<Map.Entry<String, Document>>();
            this.bdaList = new ArrayList<String>();

            // Built once per adapter from the database's incar list view. Prefetch makes each row
            // carry its document, which loadIncars reads through row.getDocument().
            query = DatabaseHelper.getIncarListView().createQuery();
            query.setPrefetch(true);

            // Points the activity's adapter field at this object during construction, before
            // onResume's own assignment completes.
            adapter = this;
        }

        @Override
        public int getCount() {
            // Both maps are cleared and refilled together in loadIncars, so after a load this
            // count matches the size of sortedEntries.
            return entriesByKey == null ? 0 : entriesByKey.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id argument passed to the click handlers carries no
            // information.
            return 0;
        }

        public Map.Entry<String, Document> getEntry(int position) {
            Log.e("Return Incar postion", position + " ");

            // Positions index sortedEntries, which follows the TreeMap's key order.
            return (Map.Entry<String, Document>) sortedEntries.get(position);
        }

        /**
         * Pads the flag list with false up to the position, then sets it. For example, with size 2
         * and position 4, it adds false at indexes 2, 3 and 4 and then sets index 4.
         */
        private void setOwnedFlag(int position, boolean owned) {
            while (listOwnedFlag.size() <= position) {
                listOwnedFlag.add(false);
            }
            listOwnedFlag.set(position, owned);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            final View rowView;
            // Positions past the current count return null instead of a row.
            if (position >= getCount()) {
                return null;
            }

            final Map.Entry<String, Document> entry = getEntry(position);
            final String entryKey = entry.getKey();
            Log.e("Data", entryKey + ":" + entry.getValue());
            // Third key segment: M<n> = main unit with n hooked units, T<i> = hooked unit, T9 = last hooked unit
            final String sequence = entryKey.split("::")[2];
            // M1 to M3 make a main row with a hook line, and T1 to T3 a middle hooked row. T9 is
            // the last hooked row, which the code calls repeater. M0 and any other sequence, such
            // as M4 or T4, fall to default and draw as a plain main row.
            boolean mainRow;
            boolean repeater;
            boolean hasHooks;
            switch (sequence) {
                case "M1":
                case "M2":
                case "M3":
                    hookLineVisible = true;
                    mainRow = true;
                    repeater = false;
                    hasHooks = true;
                    break;
                case "T1":
                case "T2":
                case "T3":
                    mainRow = false;
                    repeater = false;
                    hasHooks = false;
                    break;
                case "T9":
                    hookLineVisible = false;
                    mainRow = false;
                    repeater = true;
                    hasHooks = false;
                    break;
                case "M0":
                default:
                    hookLineVisible = false;
                    mainRow = true;
                    repeater = false;
                    hasHooks = false;
                    break;
            }
            // For hooked rows, the stored document is the hooked unit's own, so this opens that
            // unit rather than its main unit.
            Incar item = Incar.open((String) entry.getValue().getProperty("bda"));
            if (item != null) {
                if (item.getProperty("type") != null) {
                    boolean isIncar = item.getProperty("type").equals("incar");
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Main rows and hooked rows use different layouts; both must provide the ids
                    // the holder looks up.
                    if (mainRow)
                        rowView = inflater.inflate(R.layout.list_item_incar_list, null);
                    else
                        rowView = inflater.inflate(R.layout.list_item_hook_list, null);
                    // The holder is stored as the row's tag so the click handler can read the bda
                    // back from it.
                    IncarViewHolder holder = new IncarViewHolder(rowView);
                    rowView.setTag(holder);

                    // The airpair, bda, type and name properties are assumed present once type is
                    // set; type is shown in upper case.
                    holder.setAirpair(item.getProperty("airpair").toString());
                    holder.setBda(item.getProperty("bda").toString());
                    holder.setType(item.getProperty("type").toString().toUpperCase());
                    Log.e("Profile", position + " : " + isIncar + " , " + repeater + " , " + mainRow + "," + hasHooks);
                    // For example, main "Alpha" with three hooked units gets a hook line on its M3
                    // row, the terminal-hook image on T1 and T2, and the link-hook image plus a
                    // divider on T9. A plain M0 row gets only a divider.
                    if (mainRow && hasHooks) {
                        holder.showHookLine();
                    } else if (!mainRow && !hasHooks) {
                        if (!repeater)
                            holder.showTerminalHook();
                        else {
                            holder.showLinkHook();
                            holder.showDivider();
                        }
                    } else {
                        holder.showDivider();
                    }
                    if (item.getAttachment("profilePicture") != null) {
                        // try-with-resources closes the attachment stream. On failure the error is
                        // logged and no picture is set on this row.
                        try (InputStream picture = item.getAttachment("profilePicture").getContent()) {
                            holder.setProfilePicture(BitmapFactory.decodeStream(picture));
                        } catch (CouchbaseLiteException | IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Units without a profilePicture attachment show the default drawable.
                        holder.setProfilePicture(BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_incar));
                    }
                    holder.setName(item.getProperty("name").toString());

                    // Ownership is decided by comparing the owner property with the session email.
                    // Owned rows hide the share icon, and rows shared with the user show it.
                    if (item.getProperty("owner").equals(Session.getEmail()))
                    {
                        setOwnedFlag(position, true);
                        holder.hideShareIcon();
                    }
                    else {
                        setOwnedFlag(position, false);
                        holder.showShareIcon();
                    }

                    return rowView;
                }

            }
            // Rows whose Incar can't be opened or has no type are flagged as not owned, so a long
            // press on them offers nothing. They are drawn as an empty view.
            setOwnedFlag(position, false);
            // Returned instead of null so the list still has a view at this position.
            return new View(context);
        }

        /**
         * Synchronized on the adapter so two reloads do not interleave their clear and fill steps.
         */
        private void loadIncars() {
            synchronized (this) {
                try {
                    entriesByKey.clear();
                    sortedEntries.clear();
                    hookLineVisible = false;
                    // Runs the query prepared in the constructor; a CouchbaseLiteException skips
                    // the rebuild, leaving the maps empty.
                    QueryEnumerator result = query.run();
                    for (QueryRow row : result) {

                        // Rows without a type property are left out of the list entirely.
                        if (row.getDocument().getProperty("type") != null) {
                            if (row.getDocument().getProperty("type").equals("incar")) {
                                // Cleared for each main unit so M<n> counts only that unit's
                                // hooked units.
                                bdaList.clear();

                                Log.e("Document Incar", row.getDocument().getProperty("parentBda") + "-> " + row.getDocument().getProperty("bdas") + "->" + row.getDocument().getProperty("bda") + "->" + row.getDocument().getProperty("hookBy"));

                                if (row.getDocument().getProperty("bdas") != null) {
                                    for (String entry : (List<String>) row.getDocument().getProperty("bdas")) {

                                        // A hooked bda is kept only when its document has a type,
                                        // so units without a type neither get a row nor count
                                        // toward n.
                                        if (DatabaseHelper.getDocument(entry).getProperty("type") != null)
                                            bdaList.add(entry);
                                    }

                                    // Keys have the form name::bda::sequence, and entriesByKey is
                                    // a TreeMap, so rows sort by name, then bda, then sequence.
                                    // "M" sorts before "T", so a main unit's row comes before the
                                    // rows of its hooked units. Those rows reuse the main unit's
                                    // name and bda in their keys. For example, main "Alpha" with
                                    // three hooked units yields Alpha::<bda>::M3,
                                    // Alpha::<bda>::T1, Alpha::<bda>::T2 and Alpha::<bda>::T9.
                                    entriesByKey.put(row.getDocument().getProperty("name") + "::" + row.getDocument().getProperty("bda") + "::" + "M" + bdaList.size(), row.getDocument());

                                    // The last kept hooked unit always gets T9 and earlier ones
                                    // T1, T2 and so on. For example, one hooked unit gives M1 and
                                    // T9, and two give M2, T1 and T9. A present but empty bdas
                                    // list gives M0.
                                    for (int i = 0; i < bdaList.size(); i++) {
                                        if (i == bdaList.size() - 1)
                                            entriesByKey.put(row.getDocument().getProperty("name") + "::" + row.getDocument().getProperty("bda") + "::" + "T9", DatabaseHelper.getDocument(bdaList.get(i)));
                                        else
                                            entriesByKey.put(row.getDocument().getProperty("name") + "::" + row.getDocument().getProperty("bda") + "::" + "T" + (i + 1), DatabaseHelper.getDocument(bdaList.get(i)));
                                    }
                                } else {
                                    // A main unit with no bdas property is a plain M0 row.
                                    entriesByKey.put(row.getDocument().getProperty("name") + "::" + row.getDocument().getProperty("bda") + "::" + "M0", row.getDocument());
                                }

                            } else if (row.getDocument().getProperty("type").equals("repeater")) {

                                Log.e("Document Repeater", row.getDocument().getProperty("parentBda") + "-> " + row.getDocument().getProperty("bdas") + "->" + row.getDocument().getProperty("bda") + "->" + row.getDocument().getProperty("hookBy"));
                                // A repeater with no parentBda is listed only if the current
                                // account has it or its sharees list contains the session email;
                                // otherwise it gets no row.
                                if (row.getDocument().getProperty("parentBda") == null) {
                                    if (Session.getCurrentAccount().getIncar(row.getDocument().getId()) != null || (row.getDocument().getProperty("sharees") != null && ((List<String>) row.getDocument().getProperty("sharees")).contains(Session.getEmail())))
                                        entriesByKey.put(row.getDocument().getProperty("name") + "::" + row.getDocument().getProperty("bda") + "::" + "M" + 0, row.getDocument());
                                } else {
                                    // A hooked repeater is listed on its own as M0 only when its
                                    // parent cannot be opened, has no type or bdas, or no longer
                                    // lists this repeater. Otherwise it appears under its parent
                                    // as a T row.
                                    Incar parentIncar = Incar.open((String) row.getDocument().getProperty("parentBda"));
                                    if (parentIncar != null && parentIncar.getProperty("type") != null && parentIncar.getProperty("bdas") != null) {
                                        if (!((List<String>) parentIncar.getProperty("bdas")).contains((String) row.getDocument().getProperty("bda")))
                                            entriesByKey.put(row.getDocument().getProperty("name") + "::" + row.getDocument().getProperty("bda") + "::M0", row.getDocument());
                                    } else
                                        entriesByKey.put(row.getDocument().getProperty("name") + "::" + row.getDocument().getProperty("bda") + "::M0", row.getDocument());

                                }

                            }
                        }

                    }

                    // Snapshots the entries in key order; getEntry and getView index into this
                    // list.
                    sortedEntries.addAll(entriesByKey.entrySet());
                    adapter.notifyDataSetChanged();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the spinner is cleared whether or not the query failed.
                swipeRefresh.setRefreshing(false);
            }
        }


        /**
         * Caches the row's subviews and keeps the bda that the click handler passes on.
         */
        class IncarViewHolder {
            private TextView airpairView;
            private ImageView profileImage;
            private TextView nameView;
            private TextView typeView;
            private String airpair;
            private ImageView hookLine;
            private ImageView shareIcon;
            private View divider;
            private String bda;
            private View rootView;


            /**
             * Looks up every subview once per row; both row layouts are read through these same
             * ids.
             */
            public IncarViewHolder(View rootView) {
                shareIcon = (ImageView) rootView.findViewById(R.id.imageView_fobo_share);
                profileImage = (ImageView) rootView.findViewById(R.id.imageView_profile_picture);
                airpairView = (TextView) rootView.findViewById(R.id.textView_incar_list_truck_airpair);
                nameView = (TextView) rootView.findViewById(R.id.textView_incar_list_truck_name);
                hookLine = (ImageView) rootView.findViewById(R.id.iv_hookLine);
                typeView = (TextView) rootView.findViewById(R.id.textView_incar_list_truck_type);
                divider = rootView.findViewById(R.id.divider);
                this.rootView = rootView;
            }

            public void setAirpair(String airpair) {
                this.airpair = airpair;
                // Keeps the value and also shows it in the row's airpair text view.
                this.airpairView.setText(airpair);
            }

            public String getBda() {
                return this.bda;
            }

            public void setBda(String bda) {
                this.bda = bda;
            }

            public void hideShareIcon() {
                // INVISIBLE keeps the icon's space in the row layout, so owned and shared rows
                // line up.
                this.shareIcon.setVisibility(View.INVISIBLE);
            }

            public void setProfilePicture(Bitmap bmp) {
                this.profileImage.setImageBitmap(bmp);
            }

            public void setName(String name) {
                this.nameView.setText(name);
            }

            public void setType(String type) {
                this.typeView.setText(type);
            }

            public void showShareIcon() {
                this.shareIcon.setVisibility(View.VISIBLE);
            }

            public void showHookLine() {
                // Only made visible here; other rows keep whatever visibility the inflated layout
                // gives the hook line.
                this.hookLine.setVisibility(View.VISIBLE);
            }

            public void showTerminalHook() {
                // Changes only the hook line's image, not its visibility.
                this.hookLine.setImageResource(R.drawable.rep_t);
            }

            public void showLinkHook() {
                // Used for the T9 row, which also gets a divider after it.
                this.hookLine.setImageResource(R.drawable.rep_l);
            }

            public void showDivider() {
                // Shown after plain main rows and after the last hooked row, so each group ends
                // with a divider.
                this.divider.setVisibility(View.VISIBLE);
            }
        }
    }

}
