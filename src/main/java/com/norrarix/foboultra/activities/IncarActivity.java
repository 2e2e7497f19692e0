/*
 * Shows the tire layout of one paired unit, chosen by the "bda" extra, and keeps each tire icon,
 * its short reading label and a draggable detail panel in step with sensor documents in the local
 * Couchbase Lite database. onCreate picks a layout from the vehicle document's type and
 * vehicleType, sizes the axle rows with layoutAxles, then repaintTires resets every tire and
 * applies each stored sensor through updateTireFromSensor. A database change listener feeds later
 * sensor changes to that same method, which moves to the UI thread, records in sensorTireMap which
 * slot each sensor occupies, and redraws the icon, the label and, when the tire is selected, the
 * detail panel. showTireInfo fills the panel with one or two cards from createSensorInfoView, and
 * a tap on the vehicle background clears it. Tire views are found by resource names shaped like
 * tire_<axle>_<tire> and tire_<axle>_<tire>_info, and each view carries its sensor's bda as its
 * tag.
 */
package com.norrarix.foboultra.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.LiveQuery;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.models.Sensor;
import com.norrarix.foboultra.ble.AlertCalculator;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.UnitConverter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the toolbar icons and the vehicle background, and as the touch
 * listener that lets the sensor panel be dragged.
 */
public class IncarActivity extends BaseDrawerActivity implements View.OnClickListener, View.OnTouchListener{
    private Toolbar toolbarView;
    /**
     * Only one of the two is bound, by the document's type: vehicleLayout for incar and
     * repeaterLayout for repeater. A click on either clears the tire selection.
     */
    private PercentRelativeLayout vehicleLayout,repeaterLayout;
    private TextView titleView;
    private ImageView hamburgerIcon,saveIcon,settingsIcon,informationIcon;
    /**
     * Vehicle document for deviceAddress. It is read in onCreate and read again in onResume, and
     * it supplies name, type, vehicleType, numberOfAxles and hasSensor.
     */
    private Document vehicleDocument;
    private Map<String, Map<String, Object>> sensorDataMap;
    private LiveQuery liveQuery;
    /**
     * Exactly one of these two flags is true after onCreate. layoutAxles, repaintTires,
     * showTireInfo and updateTireFromSensor all branch on them, so they must be set before
     * layoutAxles runs.
     */
    private boolean isIncar=true;
    private boolean isRepeater=false;
    /**
     * Slot name of the tire most recently redrawn by updateTireFromSensor. For example, axleId 2
     * and tireId 3 give tire_2_3.
     */
    private String currentTireId;
    private LinearLayout sensorInfoLayout;
    private Switch tireInfoSwitch;
    /**
     * bda of the unit shown. It comes from the intent extra, or else from the value that
     * onSaveInstanceState saved.
     */
    private String deviceAddress;
    /**
     * Holds this activity while it is resumed and null while it is paused, so it is non-null only
     * for the instance in the foreground.
     */
    public static IncarActivity currentInstance;
    /**
     * Distance from the touch point to the panel's origin, captured on ACTION_DOWN. Keeping it
     * lets the panel hold the same grip point under the finger while it is dragged.
     */
    private float dragOffsetX,dragOffsetY;
    int actionBarHeight;
    /**
     * Panel edges recorded on each ACTION_MOVE and read on ACTION_UP to decide whether to snap the
     * panel back. viewBottom also includes actionBarHeight plus 20.
     */
    int viewTop;
    int viewBottom;
    int viewLeft;
    int viewRight;
    /**
     * Display size in pixels, read from getSize at the end of onCreate and used by the snapping
     * rules in onTouch.
     */
    int screenHeight;
    int screenWidth;
    Point screenSize = new Point();

    private int axleCount;
    UnitConverter unitConverter = new UnitConverter();

    /**
     * Slot name of the selected tire, empty when nothing is selected. After showTireInfo runs on a
     * paired axle, it holds the odd-numbered tire and pairedTireId holds the even one, whichever
     * of the two was tapped.
     */
    private String selectedTireId ="";
    private String pairedTireId ="";

    /**
     * Selection from the last showTireInfo call. It is used to clear the old highlight borders
     * before new ones are drawn, and to skip the fade when the same pair is picked again.
     */
    private String previousSelectedTireId="";
    private String previousPairedTireId="";

    // Unit
    private String pressureUnit = "kpa";
    /**
     * Unit labels appended to the readings. onResume replaces this value and pressureUnit with
     * entries from the unit string arrays, using indexes held by unitConverter.
     */
    private String temperatureUnit = "°C";

    private AlertCalculator sensorSettings = new AlertCalculator();

    private boolean pendingUpdate = false;
    /**
     * Maps each sensor's sensorBda to the slot name it was last drawn in. This lets a sensor that
     * moved to another slot have its old slot reset, and lets the removal paths find which slot to
     * disable.
     */
    private Map<String, String> sensorTireMap = new HashMap<String, String>();
    /**
     * Added to the database by registerChangeListener during onCreate, and removed in onDestroy.
     */
    public Database.ChangeListener changeListener;
    /**
     * Builds the screen for the unit named by the intent's "bda" extra, or by the saved one. Order
     * matters: setContentView must run before bindToolbar and layoutAxles look up views, isIncar
     * and isRepeater must be set before layoutAxles, and tireInfoSwitch must be bound before
     * repaintTires, because fillTireInfoText reads it. If the vehicle document is absent or has no
     * type, the activity finishes.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window flag keeps the display awake for as long as this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(getIntent()!=null || savedInstanceState!=null) {
            sensorDataMap = new HashMap<>();
            deviceAddress = getIntent().getStringExtra("bda");
            // For a unit in BluetoothScanner's confirmed set, a loading dialog stays up until the
            // scanner reports a message for this same bda. The dialog's button closes it and
            // clears the scanner listener.
            if(BluetoothScanner.getConfirmedAddresses().contains(deviceAddress)){
                BluetoothScanner.setListener(new BluetoothScanner.MainUnitListener() {
                    @Override
                    public void onMessage(String bda) {
                        if(deviceAddress.equals(bda)){
                            DialogManager.dismissLoading();

                        }
                    }
                });
                DialogManager.showLoading(
                    IncarActivity.this, getString(R.string.dialog_sync_title), getString(R.string.btn_sync_background),
                    getString(R.string.msg_setting_had_sync),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            BluetoothScanner.clearListener();
                        }
                });
            }

            // When the intent has no extra, this falls back to the address stored by
            // onSaveInstanceState.
            if (deviceAddress == null) {
                deviceAddress = savedInstanceState.getString("bda");
                Log.e("BDA is null", deviceAddress);
            }
            // initialize controls
            vehicleDocument = DatabaseHelper.getDocument(deviceAddress);
            // Layout choice. Type incar uses activity_rv when vehicleType is "Recreational
            // Vehicle" or "RecreationalVehicle", and activity_incar2 otherwise, including when
            // vehicleType is absent. Type repeater uses activity_caravan for "Caravan" and
            // activity_trailer otherwise.
            if(vehicleDocument!=null  && vehicleDocument.getProperty("type")!=null  ) {
                if(vehicleDocument.getProperty("type").equals("incar")){
                    if(vehicleDocument.getProperty("vehicleType")!=null){
                        if (!vehicleDocument.getProperty("vehicleType").toString().equals("Recreational Vehicle") && !vehicleDocument.getProperty("vehicleType").toString().equals("RecreationalVehicle")) {
                            setContentView(R.layout.activity_incar2);
                            vehicleLayout = (PercentRelativeLayout) findViewById(R.id.prlTruck);
                            vehicleLayout.setOnClickListener(this);


                        }else if (vehicleDocument.getProperty("vehicleType").toString().equals("Recreational Vehicle") || vehicleDocument.getProperty("vehicleType").toString().equals("RecreationalVehicle")) {
                            setContentView(R.layout.activity_rv);
                            vehicleLayout =((PercentRelativeLayout) findViewById(R.id.prlRv));
                            vehicleLayout.setOnClickListener(this);
                        }
                    }else {
                        setContentView(R.layout.activity_incar2);
                        vehicleLayout = (PercentRelativeLayout) findViewById(R.id.prlTruck);
                        vehicleLayout.setOnClickListener(this);
                    }


                    // bindToolbar runs after setContentView so that its lookups find views in the
                    // layout just chosen.
                    bindToolbar();
                    isIncar = true;
                    isRepeater = false;
                }else if(vehicleDocument.getProperty("type").equals("repeater")) {

                    if(vehicleDocument.getProperty("vehicleType")!=null){
                        if (!vehicleDocument.getProperty("vehicleType").toString().equals("Caravan")) {
                            setContentView(R.layout.activity_trailer);
                            repeaterLayout = (PercentRelativeLayout) findViewById(R.id.prlRepeater);
                            repeaterLayout.setOnClickListener(this);

                        }else if(vehicleDocument.getProperty("vehicleType").toString().equals("Caravan")){
                            setContentView(R.layout.activity_caravan);
                            repeaterLayout =  ((PercentRelativeLayout) findViewById(R.id.prlCanvaran));
                            repeaterLayout.setOnClickListener(this);
                        }
                    }else{
                        setContentView(R.layout.activity_trailer);
                        repeaterLayout = (PercentRelativeLayout) findViewById(R.id.prlRepeater);
                        repeaterLayout.setOnClickListener(this);
                    }



                    bindToolbar();
                    isRepeater = true;
                    isIncar = false;

                }
                // numberOfAxles is cast to String here, so it must be stored as a string of digits
                // such as "3". onResume instead parses its toString(), which also accepts a
                // number.
                layoutAxles(Integer.valueOf((String) vehicleDocument.getProperty("numberOfAxles")));
                // titleView is bound by bindToolbar, which every branch above calls.
                titleView.setText(vehicleDocument.getProperty("name").toString());

                // check if tire info enabled or not
                final PercentRelativeLayout tireInfoLayout = (PercentRelativeLayout) findViewById(R.id.PrTireInfo);
                // Raised above its siblings so that it draws on top when it is shown.
                tireInfoLayout.bringToFront();
                tireInfoSwitch = (Switch) findViewById(R.id.switchInfo);
                final SharedPreferences preferences = getSharedPreferences(
                        "FoboUltra",
                        Context.MODE_PRIVATE);
                // The switch state lives in the FoboUltra preferences under tireInfo, defaulting
                // to false, so the overlay starts hidden on first run. Changes are saved with
                // commit, which writes synchronously.
                boolean displayTireInfo = preferences.getBoolean("tireInfo", false);
                if(displayTireInfo){
                    tireInfoLayout.setVisibility(View.VISIBLE);
                }else{
                    tireInfoLayout.setVisibility(View.GONE);
                }
                tireInfoSwitch.setChecked(displayTireInfo);
                // Each toggle shows or hides the overlay at once and saves the new choice.
                tireInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            tireInfoLayout.setVisibility(View.VISIBLE);
                            preferences.edit().putBoolean("tireInfo", true).commit();
                        } else {
                            tireInfoLayout.setVisibility(View.GONE);
                            preferences.edit().putBoolean("tireInfo", false).commit();
                        }
                    }
                });
                // repaintTires runs before the change listener is added. The first picture
                // therefore comes from a full read, and later edits arrive through the listener.
                repaintTires();
                registerChangeListener();
            } else {
                finish();
            }
        }

        sensorInfoLayout = (LinearLayout) findViewById(R.id.llSensorInfo);
        // Screen size and action bar height feed the snap rules in onTouch. actionBarHeight stays
        // 0 if the theme does not resolve actionBarSize.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenHeight = screenSize.y;
        screenWidth = screenSize.x;

        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
     }

    /**
     * Binds the toolbar views of whichever layout was just set, hides the save icon, and routes
     * hamburger, settings and information clicks to onClick. It must be called after
     * setContentView.
     */
    public void bindToolbar(){
        toolbarView = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tvTitle);
        hamburgerIcon = (ImageView) findViewById(R.id.ivHumburger);
        saveIcon = (ImageView) findViewById(R.id.ivSave);
        settingsIcon = (ImageView) findViewById(R.id.ivSettings);
        informationIcon = (ImageView) findViewById(R.id.ivInformation);
        saveIcon.setVisibility(View.GONE);
        hamburgerIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        informationIcon.setOnClickListener(this);
    }

    /**
     * Reads the vehicle document again each time the screen returns, so the axle rows and title
     * follow its current values, and reloads the unit labels. A document without numberOfAxles
     * leads to showUnsharedDialog instead of a relayout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentInstance = IncarActivity.this;
        ((FoboApplication) getApplication()).setEmail(deviceAddress);
        Log.e("on resume","resume"+deviceAddress);
        vehicleDocument = DatabaseHelper.getDocument(deviceAddress);
        // initialize axles
        if (vehicleDocument.getProperty("numberOfAxles") != null) {
            layoutAxles(Integer.parseInt(vehicleDocument.getProperty("numberOfAxles").toString()));
        } else {
            showUnsharedDialog(vehicleDocument.getId());
        }
        titleView.setText((String)vehicleDocument.getProperty("name"));
        int selectedPressureId = unitConverter.getPressureUnit();
        String[] pressureEntries = getResources().getStringArray(R.array.pressure_unit_entries);
        // The converter's index picks the label; for example, index 1 takes the second entry of
        // pressure_unit_entries. The index must lie within the array's bounds.
        pressureUnit = pressureEntries[selectedPressureId];

        int selectedTemperatureId = unitConverter.getTemperatureUnit();
        String[] temperatureEntries = getResources().getStringArray(R.array.temperature_unit_entries);
        temperatureUnit = temperatureEntries[selectedTemperatureId];
        // Marks the first drawer entry as current, through state held in the base class.
        selectedNavItemId=0;
        updateMenuChecked();
    }

    /**
     * Undoes what onResume set up. It clears currentInstance, the scanner listener, the loading
     * dialog and the application's setEmail value, so none of them points at a paused screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        currentInstance = null;
        BluetoothScanner.clearListener();
        DialogManager.dismissLoading();
        ((FoboApplication) getApplication()).setEmail(null);
    }

    /**
     * Entry point for callers that hold a changed Sensor. Sensor documents for this unit are
     * redrawn through updateTireFromSensor. Documents flagged _removed or _deleted whose id is in
     * sensorTireMap have their slot reset to the disabled icon with no icon tag, and the panel is
     * rebuilt if that slot is the selected or paired tire.
     */
    public void onSensorDocumentChanged(final Sensor sensor) {

        if(sensor.getProperty("type")!=null && sensor.getProperty("type").equals("sensor")) {
            if(sensor.getProperty("bda") !=null && sensor.getProperty("bda").equals(deviceAddress)) {
                updateTireFromSensor(sensor);
            }
        }else if((sensor.getProperty("_removed") !=null || sensor.getProperty("_deleted") !=null) && sensorTireMap.get(sensor.getId())!=null ) {
            // runOnUiThread runs the block at once when already on the UI thread, and queues it
            // otherwise.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView ivTire = (ImageView) findViewById(getIdByName(sensorTireMap.get(sensor.getId())));
                    TextView tvTire = (TextView) findViewById(getIdByName(sensorTireMap.get(sensor.getId()) + "_info"));
                    ivTire.setTag(null);
                    ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.disable_tire));
                    if(selectedTireId.equals(sensorTireMap.get(sensor.getId()))){
                        showTireInfo(ivTire);
                    }else if(pairedTireId.equals(sensorTireMap.get(sensor.getId()))){
                        showTireInfo(ivTire);
                    }
                    fillTireInfoText(tvTire);
                }
            });
        }
    }

    /**
     * Resets the slot that a removed sensor occupied. Icon and label both lose their tag, the icon
     * shows the disabled tire, and the panel is rebuilt if the slot is selected or paired. Because
     * the label's tag is now null, fillTireInfoText falls back to the not-installed text. Sensors
     * not found in sensorTireMap are ignored.
     */
    public void onSensorRemoved(final Sensor sensor) {

        // sensorTireMap is keyed by sensorBda, so this lookup by document id finds a slot only
        // when the id equals that sensorBda. createSensorInfoView likewise opens sensors by the
        // bda value.
        final String sensorId = sensor.getId();
        if(sensorTireMap.get(sensorId)!=null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ImageView ivTire = (ImageView) findViewById(getIdByName(sensorTireMap.get(sensorId)));
                    TextView tvTire = (TextView) findViewById(getIdByName(sensorTireMap.get(sensorId) + "_info"));

                    ivTire.setTag(null);
                    tvTire.setTag(null);
                    ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.disable_tire));

                    if(selectedTireId.equals(sensorTireMap.get(sensorId))){
                        showTireInfo(ivTire);
                    }else if(pairedTireId.equals(sensorTireMap.get(sensorId))){
                        showTireInfo(ivTire);
                    }
                    fillTireInfoText(tvTire);
                }
            });
        }
    }

    /**
     * Subscribes to every database change. Each changed document is opened as a Sensor and sorted
     * as in onSensorDocumentChanged: sensors of this unit are redrawn, and removed or deleted ones
     * mapped in sensorTireMap get their slot disabled. Documents of another type pass through
     * unless they are flagged removed or deleted and are also mapped.
     */
    private void registerChangeListener(){

        Log.e("Database changed","db change");
        changeListener = new Database.ChangeListener() {
            @Override
            public void changed(Database.ChangeEvent changeEvent) {
                List<DocumentChange> changes =  changeEvent.getChanges();
                for (DocumentChange change : changes) {
                    Sensor sensor = Sensor.open(change.getDocumentId());

                    if(sensor.getProperty("type")!=null && sensor.getProperty("type").equals("sensor")) {

                        if(sensor.getProperty("bda") !=null && sensor.getProperty("bda").equals(deviceAddress)) {
                            updateTireFromSensor(sensor);
                        }
                    }else if((sensor.getProperty("_removed") !=null || sensor.getProperty("_deleted") !=null) && sensorTireMap.get(sensor.getId())!=null ){
                        IncarActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // change is the for-each variable and is effectively final, so the
                                // queued Runnable can still read its document id after the loop
                                // has moved on.
                                Log.d("IncarActivity ->", "Become null " + change.getDocumentId());

                                ImageView ivTire = (ImageView) findViewById(getIdByName(sensorTireMap.get(change.getDocumentId())));
                                TextView tvTire = (TextView) findViewById(getIdByName(sensorTireMap.get(change.getDocumentId()) + "_info"));

                                ivTire.setTag(null);
                                tvTire.setTag(null);
                                ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.disable_tire));

                                if(selectedTireId.equals(sensorTireMap.get(change.getDocumentId()))){
                                    showTireInfo(ivTire);
                                }else if(pairedTireId.equals(sensorTireMap.get(change.getDocumentId()))){
                                    showTireInfo(ivTire);
                                }
                                fillTireInfoText(tvTire);
                            }
                        });
                    }
                }

            }
        };
        // The listener stays registered until onDestroy, so updates keep arriving while the screen
        // is paused, and their view work still goes through the UI thread.
        DatabaseHelper.getDatabase().addChangeListener(changeListener);
    }

    /**
     * Stops the live query if one was set, and removes the database listener before the base class
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (liveQuery != null)
            liveQuery.stop();
        DatabaseHelper.getDatabase().removeChangeListener(changeListener);
        super.onDestroy();
    }

    /**
     * Manage the axles and tires based on the number of axles
     */
    private void layoutAxles(int axles) {

        // The number of rows shown is clamped to 2..6 for in-car vehicles and 1..6 for repeaters,
        // while axleCount keeps the stored value for repaintTires. Example: 8 shows six rows
        // with axleCount 8, and 0 on an in-car vehicle shows two rows.
        int min = (isIncar)? 2 : 1;
        axleCount=axles;
        if (axles < min) {
            axles = min;
        } else if (axles > 6) {
            axles = 6;
        }
        // Shows rows 1 through the clamped count and hides the rest. It anchors the last visible
        // row and its info view to the parent's bottom, and removes that anchor from the earlier
        // rows. In-car cases never change rows 1 and 2, which keep their XML state; repeater cases
        // also set row 1. For example, a repeater with 3 axles shows rows 1-3, with row 3
        // bottom-aligned.
        View axleLayout1 = findViewById(R.id.axle_1);
        View axleLayout2 = findViewById(R.id.axle_2);
        View axleLayout3 = findViewById(R.id.axle_3);
        View axleLayout4 = findViewById(R.id.axle_4);
        View axleLayout5 = findViewById(R.id.axle_5);
        View axleLayout6 = findViewById(R.id.axle_6);
        View tireInfo1 = findViewById(R.id.tire1_info);
        View tireInfo2 = findViewById(R.id.tire2_info);
        View tireInfo3 = findViewById(R.id.tire3_info);
        View tireInfo4 = findViewById(R.id.tire4_info);
        View tireInfo5 = findViewById(R.id.tire5_info);
        View tireInfo6 = findViewById(R.id.tire6_info);
        // The rules are changed in place on each view's existing LayoutParams object.
        final RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) axleLayout1.getLayoutParams();
        final RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) axleLayout2.getLayoutParams();
        final RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) axleLayout3.getLayoutParams();
        final RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) axleLayout4.getLayoutParams();
        final RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) axleLayout5.getLayoutParams();
        final RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) axleLayout6.getLayoutParams();

        final RelativeLayout.LayoutParams lpTireInfo1 = (RelativeLayout.LayoutParams) tireInfo1.getLayoutParams();
        final RelativeLayout.LayoutParams lpTireInfo2 = (RelativeLayout.LayoutParams) tireInfo2.getLayoutParams();
        final RelativeLayout.LayoutParams lpTireInfo3 = (RelativeLayout.LayoutParams) tireInfo3.getLayoutParams();
        final RelativeLayout.LayoutParams lpTireInfo4 = (RelativeLayout.LayoutParams) tireInfo4.getLayoutParams();
        final RelativeLayout.LayoutParams lpTireInfo5 = (RelativeLayout.LayoutParams) tireInfo5.getLayoutParams();
        final RelativeLayout.LayoutParams lpTireInfo6 = (RelativeLayout.LayoutParams) tireInfo6.getLayoutParams();

        // After clamping, every in-car count falls in 2..6, so one of these cases always applies.
        if (isIncar) {

            switch (axles) {
                case 2:
                    axleLayout3.setVisibility(View.GONE);
                    axleLayout4.setVisibility(View.GONE);
                    axleLayout5.setVisibility(View.GONE);
                    axleLayout6.setVisibility(View.GONE);
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo3.setVisibility(View.GONE);
                    tireInfo4.setVisibility(View.GONE);
                    tireInfo5.setVisibility(View.GONE);
                    tireInfo6.setVisibility(View.GONE);

                    lpTireInfo2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // Only the two-axle in-car case sets a bottom margin, 10 pixels, on the second
                    // info view; setMargins takes pixels.
                    lpTireInfo2.setMargins(0,0,0,10);
                    lpTireInfo3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case 3:
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.GONE);
                    axleLayout5.setVisibility(View.GONE);
                    axleLayout6.setVisibility(View.GONE);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.GONE);
                    tireInfo5.setVisibility(View.GONE);
                    tireInfo6.setVisibility(View.GONE);
                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    break;
                case 4:
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.VISIBLE);
                    axleLayout5.setVisibility(View.GONE);
                    axleLayout6.setVisibility(View.GONE);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.VISIBLE);
                    tireInfo5.setVisibility(View.GONE);
                    tireInfo6.setVisibility(View.GONE);

                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case 5:
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.VISIBLE);
                    axleLayout5.setVisibility(View.VISIBLE);
                    axleLayout6.setVisibility(View.GONE);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.VISIBLE);
                    tireInfo5.setVisibility(View.VISIBLE);
                    tireInfo6.setVisibility(View.GONE);

                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    break;
                case 6:
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.VISIBLE);
                    axleLayout5.setVisibility(View.VISIBLE);
                    axleLayout6.setVisibility(View.VISIBLE);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp5.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.VISIBLE);
                    tireInfo5.setVisibility(View.VISIBLE);
                    tireInfo6.setVisibility(View.VISIBLE);

                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo5.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
            }
        }

        // After clamping, repeater counts fall in 1..6, and each case here handles exactly one of
        // them.
        if (isRepeater) {
            switch (axles) {
                case 1:
                    axleLayout1.setVisibility(View.VISIBLE);
                    axleLayout2.setVisibility(View.GONE);
                    axleLayout3.setVisibility(View.GONE);
                    axleLayout4.setVisibility(View.GONE);
                    axleLayout5.setVisibility(View.GONE);
                    axleLayout6.setVisibility(View.GONE);
                    lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo1.setVisibility(View.VISIBLE);
                    tireInfo2.setVisibility(View.GONE);
                    tireInfo3.setVisibility(View.GONE);
                    tireInfo4.setVisibility(View.GONE);
                    tireInfo5.setVisibility(View.GONE);
                    tireInfo6.setVisibility(View.GONE);

                    lpTireInfo1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    break;
                case 2:
                    axleLayout1.setVisibility(View.VISIBLE);
                    axleLayout2.setVisibility(View.VISIBLE);
                    axleLayout3.setVisibility(View.GONE);
                    axleLayout4.setVisibility(View.GONE);
                    axleLayout5.setVisibility(View.GONE);
                    axleLayout6.setVisibility(View.GONE);
                    lp1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo1.setVisibility(View.VISIBLE);
                    tireInfo2.setVisibility(View.VISIBLE);
                    tireInfo3.setVisibility(View.GONE);
                    tireInfo4.setVisibility(View.GONE);
                    tireInfo5.setVisibility(View.GONE);
                    tireInfo6.setVisibility(View.GONE);
                    lpTireInfo1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;

                case 3:
                    axleLayout1.setVisibility(View.VISIBLE);
                    axleLayout2.setVisibility(View.VISIBLE);
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.GONE);
                    axleLayout5.setVisibility(View.GONE);
                    axleLayout6.setVisibility(View.GONE);
                    lp1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo1.setVisibility(View.VISIBLE);
                    tireInfo2.setVisibility(View.VISIBLE);
                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.GONE);
                    tireInfo5.setVisibility(View.GONE);
                    tireInfo6.setVisibility(View.GONE);
                    lpTireInfo1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;

                case 4:
                    axleLayout1.setVisibility(View.VISIBLE);
                    axleLayout2.setVisibility(View.VISIBLE);
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.VISIBLE);
                    axleLayout5.setVisibility(View.GONE);
                    axleLayout6.setVisibility(View.GONE);
                    lp1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo1.setVisibility(View.VISIBLE);
                    tireInfo2.setVisibility(View.VISIBLE);
                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.VISIBLE);
                    tireInfo5.setVisibility(View.GONE);
                    tireInfo6.setVisibility(View.GONE);
                    lpTireInfo1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;

                case 5:
                    axleLayout1.setVisibility(View.VISIBLE);
                    axleLayout2.setVisibility(View.VISIBLE);
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.VISIBLE);
                    axleLayout5.setVisibility(View.VISIBLE);
                    axleLayout6.setVisibility(View.GONE);
                    lp1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo1.setVisibility(View.VISIBLE);
                    tireInfo2.setVisibility(View.VISIBLE);
                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.VISIBLE);
                    tireInfo5.setVisibility(View.VISIBLE);
                    tireInfo6.setVisibility(View.GONE);

                    lpTireInfo1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;

                case 6:
                    axleLayout1.setVisibility(View.VISIBLE);
                    axleLayout2.setVisibility(View.VISIBLE);
                    axleLayout3.setVisibility(View.VISIBLE);
                    axleLayout4.setVisibility(View.VISIBLE);
                    axleLayout5.setVisibility(View.VISIBLE);
                    axleLayout6.setVisibility(View.VISIBLE);
                    lp1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp5.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    tireInfo1.setVisibility(View.VISIBLE);
                    tireInfo2.setVisibility(View.VISIBLE);
                    tireInfo3.setVisibility(View.VISIBLE);
                    tireInfo4.setVisibility(View.VISIBLE);
                    tireInfo5.setVisibility(View.VISIBLE);
                    tireInfo6.setVisibility(View.VISIBLE);

                    lpTireInfo1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo3.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo4.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo5.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lpTireInfo6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
            }
        }
    }

    /**
     * Redraws the slot named by the sensor's axleId and tireId. It first updates the sensor's
     * entry in sensorTireMap and resets its old slot if the sensor moved. It then tags the slot
     * with sensorBda, chooses the icon from status, pressure, lastSeen, missingCount and
     * alertType, rebuilds the panel when this slot or its pair is selected, and refreshes the
     * short label. All of this view work runs on the UI thread.
     */
    private void updateTireFromSensor(final Sensor sensor) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView ivTire = (ImageView) findViewById(getIdByName("tire_" + sensor.getProperty("axleId")+"_"+sensor.getProperty("tireId")));
                final TextView tvTire = (TextView) findViewById(getIdByName("tire_" + sensor.getProperty("axleId")+"_"+sensor.getProperty("tireId")+"_info"));

                currentTireId = "tire_"+sensor.getProperty("axleId")+"_"+sensor.getProperty("tireId");
                String previousTireId = sensorTireMap.get(sensor.getProperty("sensorBda") );
                    Log.e("Sensor update : " , previousTireId  + " vs " + sensor.getProperty("sensorBda") + " vs " + currentTireId);
                // A sensor seen for the first time is only recorded here, and a sensor without
                // sensorBda is not recorded at all.
                if(previousTireId==null ) {
                    if(sensor.getProperty("sensorBda") !=null){
                        sensorTireMap.put(sensor.getProperty("sensorBda").toString(), currentTireId);
                    }
                }else {
                    // When the sensor now sits in a different slot, the old slot is reset only if
                    // its tag still holds this sensor's bda. A slot that another sensor has
                    // already claimed is left alone.
                    if(!previousTireId.equals(currentTireId)){
                        ImageView ivPreviousTire = (ImageView) findViewById(getIdByName( previousTireId ));
                        TextView tvPreviousTire = (TextView) findViewById(getIdByName( previousTireId +"_info"));
                        if(ivPreviousTire.getTag()!=null && ivPreviousTire.getTag().equals(sensor.getProperty("sensorBda"))){
                            ivPreviousTire.setTag(null);
                            tvPreviousTire.setTag(null);
                            ivPreviousTire.setImageDrawable(getResources().getDrawable(R.mipmap.disable_tire));
                            // The map still points to the old slot at this point, because the put
                            // below runs afterwards. These checks therefore compare the selection
                            // with the old slot.
                            if(selectedTireId.equals(sensorTireMap.get(sensor.getProperty("sensorBda")))){
                                showTireInfo(ivPreviousTire);
                            }else if(pairedTireId.equals(sensorTireMap.get(sensor.getProperty("sensorBda")))){
                                showTireInfo(ivPreviousTire);
                            }
                            fillTireInfoText(tvPreviousTire);
                        }
                    }
                    sensorTireMap.put(sensor.getProperty("sensorBda").toString(), currentTireId);

                }

                // charAt(7) is the tire digit of names like tire_2_3, so this only works while
                // axle and tire numbers are single digits. Pairs map 1 to 2 and 3 to 4; for
                // example, tire_2_3 pairs with tire_2_4.
                int lastNumber = Character.getNumericValue(currentTireId.charAt(7));

                // the neighbouring tire on the same axle
                if (lastNumber % 2 == 0) {
                    lastNumber=lastNumber-1;
                } else {
                     lastNumber=lastNumber+1;
                }
                // This local pairedTireId hides the field of the same name. It only holds the
                // neighbour slot, for the selection checks below.
                String pairedTireId = "tire_" + sensor.getProperty("axleId")+"_"+lastNumber;
                if (ivTire != null) {
                    // status is cast to Integer, so it must be stored as a number. Status 0 tags
                    // the slot and draws the no-update icon.
                    if(sensor.getProperty("status")!=null && ((Integer) sensor.getProperty("status")) == 0){
                        Log.e("update tire view", "update->" + currentTireId+ "Status = 0");
                        // The tag ties icon and label to this sensor's bda; showTireInfo and
                        // fillTireInfoText read it to decide which sensor to show.
                        ivTire.setTag(sensor.getProperty("sensorBda"));
                        tvTire.setTag(sensor.getProperty("sensorBda"));

                        // On an in-car front axle each tire is shown alone, so only a selection of
                        // this exact tire triggers a rebuild. Elsewhere the selection may be
                        // either tire of the pair, because showTireInfo stores the odd one.
                        if(isIncar && sensor.getProperty("axleId").toString().equals("1")){

                            if (selectedTireId.equals(currentTireId)) {
                                showTireInfo(ivTire);
                            }
                        }else {
                            if (selectedTireId.equals(currentTireId) || selectedTireId.equals(pairedTireId)) {
                                showTireInfo(ivTire);
                            }
                        }
                        ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.no_update_tire));
                    }else if (sensor.getProperty("pressure") != null) {
                        long lastUpdated = 0;
                        if (sensor.getProperty("lastSeen") != null) {
                            // lastSeen is read as seconds and turned into milliseconds. If
                            // lastSeen is absent the value stays 0, which always counts as stale.
                            lastUpdated =  new BigDecimal(sensor.getProperty("lastSeen").toString()).longValue()*1000;
                        }
                        // A reading older than 240000 ms counts as stale. For example, lastSeen
                        // 1000 s becomes 1,000,000 ms; at a clock of 1,300,000 ms the gap is
                        // 300,000 ms, so the stale branch is taken.
                        if ((new Date()).getTime() - lastUpdated > 240000) {

                                ivTire.setTag(sensor.getProperty("sensorBda"));
                                tvTire.setTag(sensor.getProperty("sensorBda"));
                                if (sensor.getProperty("pressure") != null) {
                                    // Stale icon: error when missingCount is 4 or more, gray
                                    // otherwise, including when missingCount is absent.
                                    if (sensor.getProperty("missingCount") != null && Integer.valueOf(sensor.getProperty("missingCount").toString()) > 0) {
                                        if(Integer.valueOf(sensor.getProperty("missingCount").toString())>=4){
                                            ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                                    }else{
                                            ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.gray_tire));
                                        }
                                    } else {
                                        ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.gray_tire));
                                    }

                                    // alertType can override the icon chosen from missingCount.
                                    // Any value other than 4 or 0 gives the error icon, and 0
                                    // gives it only when unitConverter has the zero-pressure alert
                                    // enabled; 4 or an absent value keeps the earlier icon.
                                    // alertType is cast directly, so it must be stored as an
                                    // Integer.
                                    if (sensor.getProperty("alertType") != null && ((Integer) sensor.getProperty("alertType"))!=4) {
                                        if ((Integer) sensor.getProperty("alertType") != 0) {
                                            ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                                        } else {
                                            if(unitConverter.isZeroPressureAlertEnabled()) {
                                                ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                                            }
                                        }
                                    }
                                    if(isIncar && sensor.getProperty("axleId").toString().equals("1")){

                                        if (selectedTireId.equals(currentTireId) ) {
                                            showTireInfo(ivTire);
                                        }
                                    }else {
                                        if (selectedTireId.equals(currentTireId) || selectedTireId.equals(pairedTireId)) {
                                            showTireInfo(ivTire);
                                        }
                                    }
                                }


                        }else {

                            // Fresh reading: the normal icon unless missingCount is positive, with
                            // 1 to 3 giving gray and 4 or more giving error. The same alertType
                            // override follows.
                            ivTire.setTag(sensor.getProperty("sensorBda"));
                            tvTire.setTag(sensor.getProperty("sensorBda"));
                            if (sensor.getProperty("missingCount") != null && Integer.valueOf(sensor.getProperty("missingCount").toString()) > 0) {
                                if(Integer.valueOf(sensor.getProperty("missingCount").toString())>=4){
                                    ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                            }else{
                                    ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.gray_tire));
                                }
                            } else {
                                ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.normal_tire));
                            }

                            if (sensor.getProperty("alertType") != null && ((Integer) sensor.getProperty("alertType"))!=4) {
                                if ((Integer) sensor.getProperty("alertType") != 0) {
                                    ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                                } else {
                                    if(unitConverter.isZeroPressureAlertEnabled()) {
                                        ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                                    }
                                }
                            }
                            if(isIncar && sensor.getProperty("axleId").toString().equals("1")){

                                if (selectedTireId.equals(currentTireId) ) {
                                    showTireInfo(ivTire);
                                }
                            }else {
                                if (selectedTireId.equals(currentTireId) || selectedTireId.equals(pairedTireId)) {
                                    showTireInfo(ivTire);
                                }
                            }


                        }
                    }else {

                        // Without a pressure value, the slot is tagged only when missingCount is
                        // positive; otherwise it keeps whatever tag it already had. The icon is
                        // then error for 4 or more and gray for anything less.
                        if(sensor.getProperty("missingCount") != null && Integer.valueOf(sensor.getProperty("missingCount").toString())>0){
                            ivTire.setTag(sensor.getProperty("sensorBda"));
                            tvTire.setTag(sensor.getProperty("sensorBda"));
                            if(Integer.valueOf(sensor.getProperty("missingCount").toString())>=4){
                                ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                        }else{
                                ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.gray_tire));
                            }

                        }else{
                            ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.gray_tire));
                        }

                        if (sensor.getProperty("alertType") != null && ((Integer) sensor.getProperty("alertType"))!=4) {
                            if ((Integer) sensor.getProperty("alertType") != 0) {
                                ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                            } else {
                                if(unitConverter.isZeroPressureAlertEnabled()) {
                                    ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.error_tire));
                                }
                            }
                        }
                        if(isIncar && sensor.getProperty("axleId").toString().equals("1")){

                            if (selectedTireId.equals(currentTireId) ) {
                                showTireInfo(ivTire);
                            }
                        }else {
                            if (selectedTireId.equals(currentTireId) || selectedTireId.equals(pairedTireId)) {
                                showTireInfo(ivTire);
                            }
                        }

                    }



                }

            // The label is refreshed last, so it reads the tag set above.
            if (tvTire != null) {
                fillTireInfoText(tvTire);
            }

            }});


    }

    /**
     * Highlights the given tire and refills sensorInfoLayout. An in-car front-axle tire gets a
     * single card. Anywhere else, both tires of the pair are highlighted and shown with the
     * odd-numbered tire first, and the two names end up as odd in selectedTireId and even in
     * pairedTireId. The resulting names are copied into the previous fields for the next call.
     */
    public void showTireInfo(View view){
        if(previousSelectedTireId!=null && previousSelectedTireId.length()!=0) {
            ImageView ivPreviousTire = (ImageView) findViewById(getIdByName(previousSelectedTireId));
            ivPreviousTire.setBackgroundResource(0);
        }
        if(previousPairedTireId!=null && previousPairedTireId.length()!=0) {
            ImageView ivPreviousTire = (ImageView) findViewById(getIdByName(previousPairedTireId));
            ivPreviousTire.setBackgroundResource(0);
        }
        // The view's resource entry name, such as tire_2_4, becomes the selection. Its tag is the
        // bda of the sensor drawn there, or null if there is none.
        selectedTireId = view.getResources().getResourceEntryName(view.getId());
        String currentBda = (String) view.getTag();
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        AnimationSet fadeIn = new AnimationSet(true);
        fadeIn.addAnimation(anim);
        // Picking the current pair again while the panel is filled redraws without the 500 ms
        // fade. Any other selection, or an empty panel, fades the new content in.
        if(sensorInfoLayout.getChildCount()>0 ){
            if(previousSelectedTireId.equals(selectedTireId) || previousPairedTireId.equals(selectedTireId)){
                sensorInfoLayout.setLayoutTransition(null);
            }else{
                sensorInfoLayout.setAnimation(fadeIn);
            }
        }else{
            sensorInfoLayout.setAnimation(fadeIn);
        }

        sensorInfoLayout.removeAllViews();

        // The tapped tire gets the highlight border; on paired axles the partner gets it as well,
        // further below.
        view.setBackgroundResource(R.drawable.layout_tyre_border);
        String partnerBda="";
        Log.e("Tyre id",selectedTireId);
        // charAt(5) is the axle digit of names like tire_2_4.
        int axleNumber = Character.getNumericValue(selectedTireId.charAt(5));

        if(isRepeater) {
            int lastNumber = Character.getNumericValue(selectedTireId.charAt(7));
            // the neighbouring tire on the same axle
            if (lastNumber % 2 == 0) {
                lastNumber=lastNumber-1;
            } else {
                lastNumber=lastNumber+1;
            }
            // The partner is found by its name. Its tag supplies the second bda, which may be
            // null; createSensorInfoView shows a null bda as not installed.
            ImageView ivPartnerTire = (ImageView) findViewById(getIdByName("tire_" + axleNumber+"_"+lastNumber));
            pairedTireId = ivPartnerTire.getResources().getResourceEntryName(ivPartnerTire.getId());

            ivPartnerTire.setBackgroundResource(R.drawable.layout_tyre_border);
            partnerBda = (String) ivPartnerTire.getTag();

                // Worked example: tapping tire_2_4 gives neighbour 3, which is lower, so the names
                // swap to selected tire_2_3 and paired tire_2_4 while the bdas stay put, leaving
                // tire 3's bda in partnerBda to be shown first. Tapping tire_2_3 gives neighbour
                // 4, so the names stay and the bdas swap, which again puts tire 3's bda first.
                if(lastNumber<Character.getNumericValue(selectedTireId.charAt(7))){
                String temp = pairedTireId;
                pairedTireId = selectedTireId;
                selectedTireId = temp;
            }else{
                String temp = currentBda;
                currentBda = partnerBda;
                partnerBda = temp;
            }
            View sensorlayout2 = createSensorInfoView(partnerBda);
            sensorInfoLayout.addView(sensorlayout2);

            View sensorlayout = createSensorInfoView(currentBda);
            sensorInfoLayout.addView(sensorlayout);
        } else {
            // In-car front axle: only the tapped tire is shown, and pairedTireId keeps whatever
            // value it had before.
            if(axleNumber==1){
                //first axle
                View sensorlayout = createSensorInfoView(currentBda);
                sensorInfoLayout.addView(sensorlayout);
            }else{
                int lastNumber = Character.getNumericValue(selectedTireId.charAt(7));
                // the neighbouring tire on the same axle
                if (lastNumber % 2 == 0) {
                    lastNumber=lastNumber-1;
                } else {
                    lastNumber=lastNumber+1;
                }
                ImageView ivPartnerTire = (ImageView) findViewById(getIdByName("tire_" + axleNumber+"_"+lastNumber));
                pairedTireId = ivPartnerTire.getResources().getResourceEntryName(ivPartnerTire.getId());
                ivPartnerTire.setBackgroundResource(R.drawable.layout_tyre_border);
                String partnerTireBda = (String) ivPartnerTire.getTag();
                // Same ordering as in the repeater branch: the names or the bdas are swapped so
                // that the odd-numbered tire's card is added first.
                if(lastNumber<Character.getNumericValue(selectedTireId.charAt(7))){
                    String temp = pairedTireId;
                    pairedTireId = selectedTireId;
                    selectedTireId = temp;
                }else{
                    String temp = currentBda;
                    currentBda = partnerTireBda;
                    partnerTireBda = temp;
                }
                View sensorlayout2 = createSensorInfoView(partnerTireBda);
                sensorInfoLayout.addView(sensorlayout2);

                View sensorlayout = createSensorInfoView(currentBda);
                sensorInfoLayout.addView(sensorlayout);
            }

        }
        sensorInfoLayout.bringToFront();
        // The touch listener makes the panel draggable; see onTouch.
        sensorInfoLayout.setOnTouchListener(this);
        previousSelectedTireId = selectedTireId;
        previousPairedTireId = pairedTireId;
    }

    /**
     * Drags the view it is attached to, the sensor panel, with the finger. On release it snaps the
     * panel back when it ended partly off screen. Down, move and up events are consumed, and any
     * other action returns false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int width = view.getRight()-view.getLeft();
        int height = view.getBottom()-view.getTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Storing the offset from the view's origin to the raw touch point keeps the view
                // under the same spot of the finger throughout the drag.
                dragOffsetX = view.getX() - event.getRawX();
                dragOffsetY = view.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                Log.e("get 4 points: ",viewLeft + " " + viewRight + " " + viewTop + " " + viewBottom);
                Log.e("get current points : ",view.getX() + " " + view.getY());
                Log.e("get sizes : ",screenWidth + " " + screenHeight);
                int newX;
                // Snap example on a 1080-pixel-wide screen with a 400-pixel panel. A left edge at
                // or below 0 puts x at 20, a right edge past 1080 puts x at 1080-400-20 = 660, and
                // otherwise x follows the finger.
                if (viewLeft<=0) {
                    newX= 20;
                }  else if(viewRight>screenWidth){
                    newX= screenWidth-width-20;
                } else {
                    newX = Math.round(event.getRawX() + dragOffsetX);
                }
                // y stays at 20 when the top edge was at or above 0. A bottom edge at or past the
                // screen height moves the panel to screenHeight minus its height, minus
                // actionBarHeight, minus 80.
                int newY = 20;
                if(viewTop>0){
                    if(viewBottom >= screenHeight){
                        newY = screenHeight-height - actionBarHeight - 80;
                    }else{
                        newY = Math.round(event.getRawY() + dragOffsetY);
                    }
                }
                // These edges come from the last ACTION_MOVE, so they describe where the panel was
                // one move before the release.
                if(viewLeft>0 && viewLeft<screenWidth  && viewRight>0 && viewRight<screenWidth
                        && viewTop>0 && viewBottom<screenHeight){
                    // fully on screen: leave it where it was dropped
                }else{
                    view.animate()
                            .x(newX)
                            .y(newY)
                            .setDuration(0)
                            .start();

                }

                break;
            case MotionEvent.ACTION_MOVE:
                // The edges are read from the current position before this move's animation runs,
                // so they lag one event behind. viewBottom adds actionBarHeight plus 20 as a
                // margin for the screen check.
                viewLeft = (int)view.getX();
                viewRight = (int)view.getX()+width;
                viewTop = (int)view.getY();
                viewBottom = (int)view.getY()+height+ actionBarHeight+20;
                // A zero-length animation moves the view at once to the finger position plus the
                // stored offset.
                view.animate()
                        .x(event.getRawX() + dragOffsetX)
                        .y(event.getRawY() + dragOffsetY)
                        .setDuration(0)
                        .start();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A tap on the vehicle background clears both highlight borders and the panel, and resets the
     * selection to empty. The hamburger icon opens the drawer, information shows a dialog, and
     * settings opens IncarSettingsActivity for this bda and then finishes this screen.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.prlRepeater:
            case R.id.prlTruck:
            case R.id.prlRv:
            case R.id.prlCanvaran:
                if(previousSelectedTireId!=null && previousSelectedTireId.length()!=0) {
                    ImageView ivPreviousTire = (ImageView) findViewById(getIdByName(previousSelectedTireId));
                    ivPreviousTire.setBackgroundResource(0);
                }
                if(previousPairedTireId!=null && previousPairedTireId.length()!=0) {
                    ImageView ivPreviousTire = (ImageView) findViewById(getIdByName(previousPairedTireId));
                    ivPreviousTire.setBackgroundResource(0);
                }
                sensorInfoLayout.removeAllViews();
                // The previous fields keep their names. The next showTireInfo therefore clears
                // those borders again and, because the panel is now empty, fades its new content
                // in.
                selectedTireId ="";
                pairedTireId ="";
                break;
            case R.id.ivHumburger:
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.ivInformation:
                DialogManager.showInformation(IncarActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogManager.dismissInformation();
                        }
                    });
                break;
            case R.id.ivSettings:
                // Bundle(1) is sized for the single bda entry handed to the settings screen.
                Bundle bundle = new Bundle(1);
                bundle.putString("bda", deviceAddress);
                navigateTo(IncarSettingsActivity.class, bundle);
                // finish() removes this screen, so it is not kept underneath the settings screen.
                finish();
                break;
        }
    }

    /**
     * Stores deviceAddress under bda, so onCreate can restore the unit when the intent that
     * recreates it lacks the extra.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("bda", deviceAddress);
        super.onSaveInstanceState(outState);
    }

    /**
     * Resets every slot up to axleCount to the disabled icon with no tags and a not-installed
     * label. It then redraws each stored sensor of this unit that has a type and no _removed or
     * _deleted flag. The in-car front axle has tires 1-2, and every other axle has 1-4. Afterwards
     * it may show the sensor-install tutorial.
     */
    private void repaintTires() {
        int maxTire=0;
        for (int i = 1; i <=axleCount  ; i++) {
            if(isIncar && i==1){
                maxTire = 2;
            }else{
                maxTire = 4;
            }
            for (int j = 1; j <=maxTire  ; j++) {
                ImageView ivTire = (ImageView) findViewById(getIdByName("tire_" + i+"_"+j));
                TextView tvTire = (TextView) findViewById(getIdByName("tire_" + i+"_"+j+"_info"));
                // The null checks let slots that have no view in this layout be skipped.
                if(ivTire !=null ) {
                    ivTire.setTag(null);
                    ivTire.setImageDrawable(getResources().getDrawable(R.mipmap.disable_tire));
                }

                if(tvTire !=null ) {
                    tvTire.setTag(null);
                    fillTireInfoText(tvTire);
                }
            }
        }
        List<String> sensorIds = DatabaseHelper.getSensorIdsByBda(deviceAddress);
        for (final String id : sensorIds) {
            Sensor sensor = Sensor.open(id);
            Log.e("Sensor before update", sensor.toString());
            // Each updateTireFromSensor call goes through runOnUiThread; when called from onCreate
            // on the UI thread, it runs at once.
            if(sensor.getProperty("type") !=null && sensor.getProperty("_removed")==null && sensor.getProperty("_deleted")==null) {

                updateTireFromSensor(sensor);
            }
        }
        SharedPreferences preferences = getSharedPreferences("Pref_Tutorial",
                Context.MODE_PRIVATE);
        boolean tutorialSeen = Boolean.valueOf(preferences.getBoolean("Tutorial_sensor", false));

        // The tutorial appears only when Tutorial_sensor in Pref_Tutorial is false, the vehicle
        // document's hasSensor flag is false, and no sensor ids are stored for this bda. hasSensor
        // is cast to Boolean, so it must be stored as one.
        if(!tutorialSeen && vehicleDocument.getProperty("hasSensor") != null) {
            int sensorCount = DatabaseHelper.getSensorIdsByBda(deviceAddress).size();
            if (!(Boolean)vehicleDocument.getProperty("hasSensor") && sensorCount == 0) {
                DialogManager.showTutorialDialog(IncarActivity.this, "sensor_install",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogManager.dismissTutorial();
                        }
                    }
                );
            }
        }
    }

    /**
     * Inflates one detail card for the sensor with this bda, and the first matching case decides
     * its content. No bda or no document gives a gray not-installed card. Status "0" gives gray
     * disabled plus the last-seen time. No pressure, or pressure 2047, gives red waiting, or
     * missing when missingCount is 4 or more. A missingCount of 4 or more on its own gives red
     * missing. Otherwise temperature, battery, pressure and time are shown.
     */
    private View createSensorInfoView(String sensorBda) {
        LayoutInflater inflater = getLayoutInflater();
        View sensorView = inflater.inflate(R.layout.layout_sensor_info, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        // Weight 1.0 with wrap_content lets the cards split the spare space in sensorInfoLayout.
        // The minimum width is 200 pixels.
        sensorView.setMinimumWidth(200);
        sensorView.setLayoutParams(params);
        TextView tvTemperature = (TextView) sensorView.findViewById(R.id.tvTemperature);
        TextView tvBattery = (TextView) sensorView.findViewById(R.id.tvBatteryLevel);
        TextView tvPressure = (TextView) sensorView.findViewById(R.id.tvPressure);
        TextView tvTime = (TextView) sensorView.findViewById(R.id.tvTime);

        // A tag whose sensor document no longer exists also gets the not-installed card.
        if (sensorBda == null || DatabaseHelper.getDocument(sensorBda) == null) {
            tvTemperature.setText("");
            tvBattery.setText("");
            tvPressure.setText(R.string.label_not_installed);
            tvPressure.setTextColor(Color.GRAY);
            tvTime.setText("");

        } else {
            // Reading takes place while holding the monitor of the document object returned for
            // this bda.
            synchronized (DatabaseHelper.getDocument(sensorBda)) {
                Sensor sensor = Sensor.open(sensorBda);
                if(sensor.getProperty("status")!=null && sensor.getProperty("status").toString().equals("0")){
                    tvTemperature.setText("");
                    tvBattery.setText("");
                    tvPressure.setText(R.string.label_disabled);
                    tvPressure.setTextColor(Color.GRAY);
                    if (sensor.getProperty("lastSeen")!=null) {
                        // lastSeen is treated as seconds since the epoch, multiplied by 1000 for
                        // Date, and printed in the device locale's format.
                        tvTime.setText((new Date(new BigDecimal(sensor.getProperty("lastSeen").toString()).longValue() * 1000).toLocaleString()));
                    }

                }else{
                    // pressure is parsed with parseInt here, so it must be stored as an integer
                    // string.
                    if (sensor.getProperty("pressure") == null ||
                            (sensor.getProperty("pressure") != null && Integer.parseInt(sensor.getProperty("pressure").toString()) == 2047)) {
                        tvTemperature.setText("");
                        tvBattery.setText("");
                        tvPressure.setTextColor(Color.RED);
                        if (sensor.getProperty("lastSeen") !=null) {
                            tvTime.setText((new Date(new BigDecimal(sensor.getProperty("lastSeen").toString()).longValue() * 1000).toLocaleString()));
                        }
                        if(sensor.getProperty("missingCount") != null && Integer.valueOf(sensor.getProperty("missingCount").toString()) >= 4){
                            tvPressure.setText(R.string.label_missing);
                        }else{
                            tvPressure.setText(R.string.label_waiting);
                        }
                    }else if(sensor.getProperty("missingCount") != null && Integer.valueOf(sensor.getProperty("missingCount").toString()) >= 4){
                        tvTemperature.setText("");
                        tvBattery.setText("");
                        tvPressure.setTextColor(Color.RED);
                        if (sensor.getProperty("lastSeen") != null) {
                            tvTime.setText((new Date(new BigDecimal(sensor.getProperty("lastSeen").toString()).longValue() * 1000).toLocaleString()));
                        }
                        tvPressure.setText(R.string.label_missing);
                    }else {

                        if (sensor.getProperty("temperature")!=null && sensor.getProperty("temperature").toString().length()!=0) {
                            // alertType 10 colours the temperature red. alertType may be missing.
                            if(sensor.getProperty("alertType") != null && (Integer) sensor.getProperty("alertType")==10){
                                tvTemperature.setTextColor(Color.RED);
                            }else{
                                tvTemperature.setTextColor(Color.BLACK);
                            }
                            tvTemperature.setText((unitConverter.formatTemperature(sensor.getProperty("temperature").toString())) + " " + temperatureUnit);
                        } else {
                            tvTemperature.setText("- " + temperatureUnit);
                        }


                        if (sensor.getProperty("batL") != null && sensor.getProperty("batL").toString().length()!=0) {
                            // Battery turns red below 2000 or on alertType 9. batL is divided by
                            // 1000 and shown with one decimal and a V suffix; for example, 3120
                            // becomes 3.1V.
                            if (Integer.parseInt(sensor.getProperty("batL").toString()) < 2000 || (sensor.getProperty("alertType") != null && ((Integer) sensor.getProperty("alertType")) == 9)) {
                                tvBattery.setTextColor(Color.RED);
                            } else {
                                tvBattery.setTextColor(Color.BLACK);
                            }
                            tvBattery.setText(String.format("%.1f",
                                    (Double.parseDouble(sensor.getProperty("batL").toString()) / 1000))
                                    + "V");
                        } else {
                            tvBattery.setText("-");
                        }


                        if (sensor.getProperty("pressure") != null && sensor.getProperty("pressure").toString().length()!=0) {
                            // Alert types 4, 9 and 10 leave pressure black, since 9 and 10 colour
                            // battery and temperature instead. Any other nonzero alertType colours
                            // pressure red, and 0 does so only when the zero-pressure alert is
                            // enabled.
                            if(sensor.getProperty("alertType") !=null &&
                                    ((Integer) sensor.getProperty("alertType"))!=4
                                    && ((Integer) sensor.getProperty("alertType"))!=9
                                    && ((Integer) sensor.getProperty("alertType"))!=10
                            ){
                                if ((Integer) sensor.getProperty("alertType") != 0) {
                                    tvPressure.setTextColor(Color.RED);

                                } else {
                                    if(unitConverter.isZeroPressureAlertEnabled()) {
                                        tvPressure.setTextColor(Color.RED);

                                    }else{
                                        tvPressure.setTextColor(Color.BLACK);
                                    }
                                }
                            }else{
                                tvPressure.setTextColor(Color.BLACK);
                            }



                            // The raw value is checked against 20, not the converted text, so a
                            // raw 15 shows as 0 whatever the unit.
                            tvPressure.setText(unitConverter.formatPressure(sensor.getProperty("pressure").toString()) + " " + pressureUnit);
                            // update psi to 0 if < 20
                            if (sensor.getProperty("pressure") != null && Integer.parseInt(sensor.getProperty("pressure").toString()) < 20) {
                                tvPressure.setText("0" + " " + pressureUnit);
                            }
                        } else {
                            tvPressure.setText("- " + pressureUnit);
                        }

                        // Time text is set to black only in this full-reading case; the other
                        // cases leave the colour the layout gave it.
                        if (sensor.getProperty("lastSeen") != null && sensor.getProperty("lastSeen").toString().length()!=0) {
                            tvTime.setTextColor(Color.BLACK);
                            tvTime.setText((new Date(new BigDecimal(sensor.getProperty("lastSeen").toString()).longValue() * 1000).toLocaleString()));
                        } else {
                            tvTime.setText("-");
                        }
                    }
                }
            }
        }
        return sensorView;
    }

    /**
     * Writes the short label for one tire from the sensor whose bda is the label's tag. The cases
     * come in the same order as in createSensorInfoView: not installed, disabled, waiting or
     * missing, missing, then a two-line pressure and temperature reading. Plain labels use 18 dip
     * text, and readings use 15 dip with spans.
     */
    private void fillTireInfoText(TextView tvTire) {
        // tireInfoSwitch is dereferenced for this log line, so it must be bound before any label
        // is filled.
        Log.e("switchInfo",""+tireInfoSwitch.isChecked());

        tvTire.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        String currentBda = (String) tvTire.getTag();
        if (currentBda == null  || DatabaseHelper.getDocument(currentBda) == null) {
            tvTire.setText(R.string.label_not_intall_short);
            tvTire.setTextColor(Color.GRAY);
        } else {
            synchronized (DatabaseHelper.getDocument(currentBda)) {
                Sensor sensor = Sensor.open(currentBda);

                if(sensor.getProperty("status")!=null && sensor.getProperty("status").toString().equals("0")){
                    tvTire.setText(R.string.label_disabled_short);
                    tvTire.setTextColor(Color.GRAY);
                }else{

                    if ( sensor.getProperty("pressure") == null ||
                            (sensor.getProperty("pressure") != null && Integer.parseInt(sensor.getProperty("pressure").toString()) == 2047) ) {
                        tvTire.setTextColor(Color.RED);
                        if(sensor.getProperty("missingCount") != null && Integer.valueOf(sensor.getProperty("missingCount").toString()) >= 4){
                            tvTire.setText(R.string.label_missing_short);
                        }else{
                            tvTire.setText(R.string.label_waiting_short);
                        }
                    }else if(sensor.getProperty("missingCount") != null && Integer.valueOf(sensor.getProperty("missingCount").toString()) >= 4){
                        tvTire.setTextColor(Color.RED);
                        tvTire.setText(R.string.label_missing_short);
                    }else {
                        String temperature;
                        if (sensor.getProperty("temperature")!=null && sensor.getProperty("temperature").toString().length()!=0) {
                            temperature = (unitConverter.formatTemperature(sensor.getProperty("temperature").toString()));
                        } else {
                            temperature = "-";
                        }
                        String pressure;
                        if (sensor.getProperty("pressure") != null && sensor.getProperty("pressure").toString().length()!=0) {

                            pressure = (unitConverter.formatPressure(sensor.getProperty("pressure").toString()));
                            //update pressure to 0 if < 20
                            if (sensor.getProperty("pressure") != null && Integer.parseInt(sensor.getProperty("pressure").toString()) < 20) {
                                pressure = "0";
                            }
                        } else {
                            pressure = "-";
                        }

                        tvTire.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                        // Example: pressure 32 and temperature 25 give the text 32\n25. The
                        // pressure spans cover 0..2 and the temperature spans cover 3..5, where
                        // the +1 skips the newline.
                        Spannable spn = new SpannableString(pressure+"\n"+temperature);
                        spn.setSpan(new RelativeSizeSpan(1.2f),pressure.length()+1,pressure.length()+1+temperature.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        spn.setSpan(new ForegroundColorSpan(Color.BLACK),pressure.length()+1,pressure.length()+1+temperature.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        // Pressure colour follows the same alertType rule as the detail card. A
                        // nonzero type other than 4, 9 and 10 gives red, 0 gives red only with the
                        // zero-pressure alert enabled, and everything else gives black.
                        if(sensor.getProperty("alertType") !=null &&
                                ((Integer) sensor.getProperty("alertType"))!=4
                                && ((Integer) sensor.getProperty("alertType"))!=9
                                && ((Integer) sensor.getProperty("alertType"))!=10
                                ){
                            if ((Integer) sensor.getProperty("alertType") != 0) {
                                spn.setSpan(new ForegroundColorSpan(Color.RED),0,pressure.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            } else {
                                if(unitConverter.isZeroPressureAlertEnabled()) {
                                    spn.setSpan(new ForegroundColorSpan(Color.RED),0,pressure.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                } else {
                                    spn.setSpan(new ForegroundColorSpan(Color.BLACK),0,pressure.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                            }
                        }else{
                            spn.setSpan(new ForegroundColorSpan(Color.BLACK),0,pressure.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        }
                        // Temperature turns red only for alertType 10 when a temperature value is
                        // present.
                        if(sensor.getProperty("temperature") !=null && sensor.getProperty("alertType") !=null && ((Integer) sensor.getProperty("alertType"))==10){
                            spn.setSpan(new ForegroundColorSpan(Color.RED),pressure.length()+1,pressure.length()+1+temperature.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }else{
                            spn.setSpan(new ForegroundColorSpan(Color.BLACK),pressure.length()+1,pressure.length()+1+temperature.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        // Pressure is drawn at 1.5 times the base size and temperature at 1.2
                        // times.
                        spn.setSpan(new RelativeSizeSpan(1.5f),0,pressure.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        tvTire.setText(spn);
                    }
                }
            }
        }
    }

    /**
     * Shows the unshared message on BaseDrawerActivity.currentActivity, but only when id matches
     * this screen's vehicle document id; other ids are ignored. The button opens IncarListActivity
     * from the application context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not
     * an activity.
     */
    public void showUnsharedDialog(String id) {
        Log.e("DatabaseHelper", vehicleDocument.getId() + "==" +id);
        if (vehicleDocument.getId() != null && vehicleDocument.getId().equals(id)) {
            DialogManager.showMessage(BaseDrawerActivity.currentActivity, BaseDrawerActivity.currentActivity.getString(R.string.dialog_text_unshared),

                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  Intent intent = new Intent(FoboApplication.getContext(), IncarListActivity.class);
                                  intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                                  FoboApplication.getContext().startActivity(intent);
                              }
                          });
        }
    }

}
