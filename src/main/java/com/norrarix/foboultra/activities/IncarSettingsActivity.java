/*
 * Runs the settings screen for one unit. The unit is either already in the account (opened with a
 * "bda" extra) or a new one found over Bluetooth. For an existing unit, onCreate fills the fields,
 * the axle pressure tables and the sharee rows from an Incar document, and the save icon writes
 * edits back; this user's axle and temperature values are stored under their email in
 * shareSettings and shareTemperatureSettings. For a new unit, onStart asks for location permission
 * and Bluetooth and starts a scan, getScanCallback connects a ConfigGattCallback, and the save
 * icon calls configureNewDevice, whose document is saved in the callback's onComplete. The static
 * flags settingsChanged and otherChanged decide whether leaving through back or the drawer first
 * raises a dialog.
 */
package com.norrarix.foboultra.activities;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.models.Incar;
import com.norrarix.foboultra.models.Sensor;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.FileLogger;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.ble.UnitConverter;
import com.norrarix.foboultra.dialog.AddShareeDialog;
import com.norrarix.foboultra.dialog.RemoveShareeDialog;
import com.norrarix.foboultra.dialog.VehicleSelectDialog;
import com.norrarix.foboultra.gatt.ConfigGattCallback;
import com.norrarix.foboultra.views.PressureRow;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * onClick handles only the drawer, save and two tab views registered in onCreate. addSharee,
 * decreaseAxle, increaseAxle and takePicture take a View but are not registered as listeners in
 * this class.
 */
public class IncarSettingsActivity extends BaseDrawerActivity implements View.OnClickListener {


    private ImageButton profileImageButton, axleIncreaseButton, axleDecreaseButton;

    /**
     * Static, so a value set by one instance is still there for the next until a save, a back
     * navigation or a dialog clears it. settingsChanged is set by settingsChangedWatcher and by
     * picking another vehicle type. otherChanged is set only by checkShareesChanged and
     * checkProfileChanged.
     */
    private static boolean settingsChanged = false, otherChanged = false;
    private Button actionButton;
    private LinearLayout shareeLayout;
    private EditText vehicleNameField, axleCountField, airPairField, vehicleTypeField;

    /**
     * Assigned in each connectGatt call of the scan callback. The abort in onPause is guarded by
     * isConnected, which only onPressureReceived sets, and configureNewDevice calls startConfig on
     * this client.
     */
    private ConfigGattCallback gattClient;
    /**
     * Created once by getScanCallback, so setListener and removeListener always receive the same
     * object.
     */
    private BluetoothScanner.DeviceMatcher scanCallback;

    private boolean isNewDevice;
    private boolean isConnected = false;
    /**
     * Set in the new-unit onPressureReceived from whether the unit reported axles, and written
     * into the new document by configureNewDevice.
     */
    private static boolean hasSensor = false;
    /**
     * Counts the axle rows that onPressureReceived has already appended to currentAxleTable, so a
     * repeated callback adds no row twice. onStop resets it to 0.
     */
    private static int addedAxleCount = 0;

    /**
     * Parallel arrays: index i of vehicleTypeValues is what gets stored in the document, index i
     * of vehicleTypeLabels is what is shown, and vehicleIndex picks the pair.
     */
    private String[] vehicleTypeValues;
    private String[] vehicleTypeLabels;


    /**
     * minAxles and maxAxles bound increaseAxle and decreaseAxle (1 to 6 for a repeater, 2 to 6
     * otherwise). shareeCount follows the rows in shareeLayout, and originalShareeCount is its
     * baseline. temperatureSetting holds the stored value minus 50, which is the seek bar's
     * progress. shareTemperature holds the value itself, from 50 to 80.
     */
    private int minAxles, maxAxles, axleCount, shareeCount, originalShareeCount, temperatureSetting, shareTemperature;
    private Incar settingsDocument;
    private String airPair;
    private String bda;
    /**
     * Set from the cropper's result. Both save paths attach the picture from this URI as
     * image/jpeg.
     */
    private Uri profilePictureUri;
    private InputStream pictureStream;
    /**
     * isPickingPicture and isPrompting tell onPause that this screen itself started another
     * activity or a system prompt. It then keeps its connection and, for a new unit, does not
     * finish.
     */
    private boolean isRepeater, isPickingPicture, isPrompting;

    /**
     * True when the unit's document came from the current account. False hides the sharees and the
     * action button and locks the name and picture.
     */
    public static Boolean isCached = true;

    private List<Sensor> sensorList;
    /**
     * Static, and replaced in onCreate with the document's list. Rows added by addSharee are
     * removed from it on delete, but both saves build the sharee list from the shareeLayout tags
     * instead.
     */
    public static ArrayList<String> sharees = new ArrayList<>();
    /**
     * This class only removes entries from this list or clears it. It is emptied on leaving
     * through back and in onStop.
     */
    public static List<String> removedSharees = new ArrayList<>();

    private View editTabIndicator, currentTabIndicator;
    private TextView editTabText, currentTabText, titleView, syncStatusText;
    private LinearLayout editTabLayout, currentTabLayout, tabLayout;
    private TableLayout editAxleTable, currentAxleTable;
    private TableRow headerRow;

    private SeekBar temperatureBar;
    private ImageView menuButton, settingsIcon, saveIcon;


    /**
     * Compared by reference in checkProfileChanged. savedPicture is the attachment stream read in
     * onCreate, currentPicture is the stream opened after cropping, and a save copies
     * currentPicture into savedPicture.
     */
    private InputStream savedPicture, currentPicture;

    private boolean isActive = true;

    private int vehicleIndex = 0;

    /**
     * Shared by every instance. It is attached to the name and axle-count fields only after their
     * text is set, so that first fill does not count. Any later text change, typed or set by code,
     * marks settingsChanged.
     */
    public static TextWatcher settingsChangedWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            settingsChanged = true;
        }
    };




    /**
     * Static. isEditTab decides whether seek bar moves are taken as this user's temperature. A new
     * unit starts on the edit view, and the tab clicks flip both flags.
     */
    public static Boolean isCurrentTab = true, isEditTab = false;
    private String originalVehicleType;

    private Toolbar toolbarView;

    private TextView minTitleView,recTitleView,maxTitleView,shareesTitle;
    TextView temperatureMinLabel,temperatureMaxLabel;


    /**
     * Used for every temperature label. getTemperatureUnit also indexes temperature_unit_entries
     * for the unit suffix.
     */
    UnitConverter unitConverter = new UnitConverter();

    TextView temperatureValueLabel;

    /**
     * Request code 1 is the image chooser started by takePicture. The cropper's own code returns
     * the cropped file. Code 10 is the Bluetooth enable answer, and isPrompting is cleared when it
     * arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // A chosen image goes straight into the cropper with a fixed 1:1 aspect ratio
                    // and a requested size of 200 by 200. isPickingPicture stays true until the
                    // crop result comes back, so onPause keeps the connection meanwhile.
                    Uri imageUri = CropImage.getPickImageResultUri(this, data);

                    CropImage.activity(imageUri)
                            .setAspectRatio(1, 1)
                            .setRequestedSize(200, 200)
                            .setFixAspectRatio(true)
                            .start(this);
                } else {
                    // Cancelling the chooser ends picture picking here, since no crop result will
                    // follow.
                    isPickingPicture = false;
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                isPickingPicture = false;
                if (resultCode == RESULT_OK) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    profilePictureUri = result.getUri();
                    if (profilePictureUri != null) {
                        try {
                            pictureStream = getContentResolver().openInputStream(profilePictureUri);
                            ((ImageButton) findViewById(R.id.imageButton_profile_picture)).setImageBitmap(BitmapFactory.decodeStream(pictureStream));
                            pictureStream.close();
                            // The closed stream is kept only as a marker for checkProfileChanged.
                            // Saving reads the picture again from profilePictureUri.
                            currentPicture = pictureStream;

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 10:
                isPrompting = false;
                if (resultCode == RESULT_OK) {
                    // Bluetooth is now on, so the scan begins and the shared matcher is
                    // registered. Only a new unit shows the scanning dialog, whose cancel
                    // unregisters the matcher and leaves the screen.
                    startBluetoothScan();

                    BluetoothScanner.setListener(getScanCallback());

                    if (isNewDevice) {
                        DialogManager.showLoading(IncarSettingsActivity.this, getString(R.string.dialog_title_loading), getString(R.string.dialog_button_cancel), getText(R.string.dialog_text_scanning_for_main_unit).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothScanner.removeListener(getScanCallback());

                                IncarSettingsActivity.this.onBackPressed();
                                settingsChanged = false;

                            }
                        });
                    }
                } else {
                    // Bluetooth was refused, so the message's button backs out of the screen.
                    DialogManager.showMessage(IncarSettingsActivity.this, getText(R.string.dialog_text_bluetooth_required).toString(),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            IncarSettingsActivity.this.onBackPressed();
                            settingsChanged = false;
                        }
                    });

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Wires the views and sets up the temperature bar. It then branches on the intent extras: with
     * a "bda" extra an existing unit's document is loaded and shown, and without extras the screen
     * waits for a new unit from onStart's scan. The later blocks set field locks, row enabling and
     * the vehicle type list from isNewDevice, isCached and isRepeater.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incar_settings);
        Log.e("On create", settingsChanged + "");
        toolbarView = (Toolbar) findViewById(R.id.toolbar);
        titleView = ((TextView) findViewById(R.id.tvTitle));
        menuButton = (ImageView) findViewById(R.id.ivHumburger);
        saveIcon = (ImageView) findViewById(R.id.ivSave);
        settingsIcon = (ImageView) findViewById(R.id.ivSettings);

        settingsIcon.setVisibility(View.GONE);

        menuButton.setOnClickListener(this);
        saveIcon.setOnClickListener(this);

        airPairField = (EditText) findViewById(R.id.editText_airpair);
        axleCountField = (EditText) findViewById(R.id.editText_number_of_axles);
        vehicleNameField = ((EditText) findViewById(R.id.editText_vehicle_name));
        vehicleTypeField = (EditText) findViewById(R.id.editText_vehicle_type);
        shareesTitle = (TextView) findViewById(R.id.textView_sharees);
        shareeLayout = ((LinearLayout) findViewById(R.id.linear_layout_sharees));

        profileImageButton = ((ImageButton) findViewById(R.id.imageButton_profile_picture));
        axleIncreaseButton = ((ImageButton) findViewById(R.id.button_number_of_axles_increase));
        axleDecreaseButton = ((ImageButton) findViewById(R.id.button_number_of_axles_decrease));

        actionButton = ((Button) findViewById(R.id.button));
        tabLayout = ((LinearLayout) findViewById(R.id.lltab));
        currentTabLayout = ((LinearLayout) findViewById(R.id.llCurrent));
        editTabLayout = ((LinearLayout) findViewById(R.id.llEdit));
        currentTabIndicator = findViewById(R.id.viewCurrent);
        editTabIndicator = findViewById(R.id.viewEdit);
        currentTabText = (TextView) findViewById(R.id.tvCurrent);
        editTabText = (TextView) findViewById(R.id.tvEdit);
        syncStatusText = (TextView) findViewById(R.id.tvSync);

        currentTabLayout.setOnClickListener(this);
        editTabLayout.setOnClickListener(this);

        editAxleTable = (TableLayout) findViewById(R.id.tableLayout_edit_pressure_settings);
        currentAxleTable = (TableLayout) findViewById(R.id.tableLayout_pressure_settings);
        headerRow = (TableRow) findViewById(R.id.tableRow);

        minTitleView = (TextView) findViewById(R.id.tvCurrentMinTitle);
        recTitleView = (TextView) findViewById(R.id.tvCurrentRecTitle);
        maxTitleView = (TextView) findViewById(R.id.tvCurrentMaxTitle);

        TextView temperatureTitle = ((TextView) findViewById(R.id.tvTemperatureTitle));
        String temperatureLabel = getString(R.string.label_temperature_threshold);
        int selectedIndex = unitConverter.getTemperatureUnit();
        // The user's unit index picks a name from temperature_unit_entries, which goes into the
        // title's format string.
        temperatureTitle.setText(String.format(temperatureLabel,getResources().getStringArray(R.array.temperature_unit_entries)[selectedIndex]));


        temperatureValueLabel = ((TextView) findViewById(R.id.tvTemperature));
        temperatureMinLabel = ((TextView) findViewById(R.id.tvTemperatureMin));
        temperatureMaxLabel = ((TextView) findViewById(R.id.tvTemperatureMax));
        temperatureBar = ((SeekBar) findViewById(R.id.temperatureBar));



        final TextView minLabel = ((TextView) findViewById(R.id.tvTemperatureMin));
        final TextView maxLabel = ((TextView) findViewById(R.id.tvTemperatureMax));
        minLabel.setText(unitConverter.formatTemperature(String.valueOf(50)));
        maxLabel.setText(unitConverter.formatTemperature(String.valueOf(80)));
        temperatureValueLabel.setText(unitConverter.formatTemperature(String.valueOf(50)));
        // The bar spans 0 to 30 and each progress is shifted by 50, so values run from 50
        // (progress 0) to 80 (progress 30), matching the min and max labels above. For example,
        // progress 10 shows and stores 60, the default for a new unit.
        temperatureBar.setMax(30);
        temperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A move changes shareTemperature only while the edit view is active, so
                // setProgress calls made by the current view leave it alone.
                if (isEditTab) {
                    shareTemperature = progress+50;

                }
                temperatureValueLabel.setText(unitConverter.formatTemperature(String.valueOf(progress+50)));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) { // existing device

            headerRow.setBackgroundResource(R.drawable.table_row_background_gray);
            minTitleView.setTextColor(Color.GRAY);
            recTitleView.setTextColor(Color.GRAY);
            maxTitleView.setTextColor(Color.GRAY);



            tabLayout.setVisibility(View.VISIBLE);

            airPairField.setEnabled(false);

            isNewDevice = false;
            // A copy found in the account marks the unit as cached. Otherwise the document is
            // opened by address, and further down the name, picture and sharees become read-only.
            settingsDocument = Session.getCurrentAccount().getIncar(extras.getString("bda"));
            if(settingsDocument!=null) {
                isCached = true;
            }else{
                isCached= false;
                settingsDocument = Incar.open(extras.getString("bda"));
            }
            setBda(extras.getString("bda"));
            // A non-empty sensor list keeps the axle buttons hidden further down.
            sensorList = settingsDocument.getSensors();

            // Get profile picture
            if (settingsDocument.getAttachment("profilePicture") != null) {
                InputStream inputStream = null;
                try {
                    // After the stream is closed it stays in savedPicture as the reference that
                    // checkProfileChanged compares against.
                    inputStream = settingsDocument.getAttachment("profilePicture").getContent();
                    savedPicture = inputStream;
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    ((ImageButton) findViewById(R.id.imageButton_profile_picture)).setImageBitmap(bitmap);
                } catch (CouchbaseLiteException | IOException e) {
                    e.printStackTrace();
                }
            }

            // A type of "incar" is a main unit that needs at least 2 axles. Any other type is a
            // repeater that allows 1. Both cap at 6, which keeps axle ids within the digits '1' to
            // '6'.
            if (settingsDocument.getProperty("type").equals("incar")) {
                isRepeater = false;

                minAxles = 2;
                maxAxles = 6;

            } else {
                isRepeater = true;
                minAxles = 1;
                maxAxles = 6;

            }

            setAirPair((String) settingsDocument.getProperty("airpair"));
            titleView.setText(String.format(getString(R.string.title_incar_settings), (String) settingsDocument.getProperty("name")));
            setVehicleName((String) settingsDocument.getProperty("name"));
            // numberOfAxles is stored as a string, because both saves write it from the field
            // text.
            setAxleCount(Integer.valueOf((String) settingsDocument.getProperty("numberOfAxles")));

            showSyncStatus();

            // The current view shows the owner's axleSettings. The edit view shows this user's own
            // entry from shareSettings when one exists.
            populateAxleRows(currentAxleTable, "Current");

            populateEditAxleRows();

            if (settingsDocument.getProperty("temperatureSettings") != null) {
                temperatureSetting = (int) settingsDocument.getProperty("temperatureSettings");
                // The document stores the temperature itself, so subtracting 50 gives the
                // progress: a stored 65 becomes progress 15. The bar stays disabled until the edit
                // tab is chosen.
                temperatureSetting = temperatureSetting - 50;
                temperatureValueLabel.setText(unitConverter.formatTemperature(""+(int) settingsDocument.getProperty("temperatureSettings")) +" "+ getResources().getStringArray(R.array.temperature_unit_entries)[unitConverter.getTemperatureUnit()]);

                temperatureBar.setProgress(temperatureSetting);
                temperatureBar.setEnabled(false);
            }
            // This user's temperature is looked up under their email, then falls back to the
            // unit's temperatureSettings and then to 60. It is assigned after the setProgress call
            // above, so any value the seek bar listener wrote during that call is replaced.
            if (settingsDocument.getProperty("shareTemperatureSettings") != null) {
                Map shareTemperatures = (Map) settingsDocument.getProperty("shareTemperatureSettings");
                if (shareTemperatures.get(Session.getEmail()) != null) {
                    shareTemperature = (int) shareTemperatures.get(Session.getEmail());
                } else {
                    shareTemperature = (int) settingsDocument.getProperty("temperatureSettings");
                }
            }else if(settingsDocument.getProperty("temperatureSettings") != null){
                shareTemperature = (int) settingsDocument.getProperty("temperatureSettings");

            }
            else {
                shareTemperature =60;//default
            }


            // The static sharees field is set from the document. originalShareeCount below is the
            // baseline for checkShareesChanged.
            if (settingsDocument.getProperty("sharees") != null) {
                sharees = (ArrayList<String>) settingsDocument.getProperty("sharees");
            } else {
                sharees = new ArrayList<String>();
            }

            originalShareeCount = sharees.size();
            Log.e("on create ori size", sharees.size() + "");


            if (sharees != null) {
                for (final String sharee : sharees) {

                    final View shareeView = getLayoutInflater().inflate(R.layout.list_item_sharee, null);
                    ((TextView) shareeView.findViewById(R.id.textView_sharee_list_email)).setText(sharee);
                    final ImageButton deleteButton = ((ImageButton) shareeView.findViewById(R.id.ibDelete));
                    shareeView.setTag(sharee);
                    deleteButton.setTag(sharee);

                    // An uncached unit shows its sharees without delete buttons.
                    if (!isCached){
                        deleteButton.setVisibility(View.GONE);
                        shareeView.setEnabled(false);
                    }
                    else {
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                // The email comes from the tag set on the button above.
                                String email = (String) deleteButton.getTag();

                                DialogManager.showRemoveSharee(IncarSettingsActivity.this, email, new RemoveShareeDialog.RemoveShareeListener() {
                                    @Override
                                    public void onRemove(String email) {
                                        // The removed row is the delete button's parent. The
                                        // static sharees list is left as it is, and a save reads
                                        // the sharees from the rows still in shareeLayout.
                                        View layoutSharee = (View) v.getParent();
                                        shareeLayout.removeView(layoutSharee);
                                        shareeCount = shareeCount - 1;

                                        for (int i = 0; i < removedSharees.size(); i++) {
                                            if (removedSharees.get(i).equals(email)) {
                                                removedSharees.remove(i);
                                                break;
                                            }
                                        }
                                    }

                                });
                            }
                        });
                    }
                    shareeLayout.addView(shareeView);
                    // Once the loop ends, shareeCount equals the number of rows, the same as
                    // originalShareeCount, so nothing counts as changed yet.
                    shareeCount = shareeLayout.getChildCount();

                }
            }
        } else {// new device
            // A new unit starts on the edit view with no tabs and keeps the screen on while it
            // scans and connects. It defaults to 2 axles and a temperature of 60. settingsDocument
            // stays null until configureNewDevice creates it.
            isEditTab = true;
            isCached = true;
            syncStatusText.setText("");
                headerRow.setBackgroundResource(R.drawable.table_row_background);
            minTitleView.setTextColor(Color.BLACK);
            recTitleView.setTextColor(Color.BLACK);
            maxTitleView.setTextColor(Color.BLACK);

            airPair = null;
            isNewDevice = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            settingsDocument = null;
            axleCount = 2;
            shareTemperature = 60;

            tabLayout.setVisibility(View.GONE);

        }

        // Axle buttons are offered only for a new unit. A unit with sensors hides them again
        // below, and onPressureReceived hides them once the unit reports axles.
        if (isNewDevice) {
            setAxleButtonsHidden(false);
            vehicleTypeField.setEnabled(true);
        } else {
            setAxleButtonsHidden(true);
            vehicleTypeField.setEnabled(false);
        }
        if (!isCached){
            vehicleNameField.setEnabled(false);
            profileImageButton.setEnabled(false);
            shareesTitle.setVisibility(View.GONE);
            shareeLayout.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }
        else{
            vehicleNameField.setEnabled(true);
            profileImageButton.setEnabled(true);
            shareesTitle.setVisibility(View.VISIBLE);
            shareeLayout.setVisibility(View.VISIBLE);
            if(sensorList!=null&&sensorList.size()!=0) {
                setAxleButtonsHidden(true);
            }
            actionButton.setVisibility(View.VISIBLE);
        }

        // Rows in the current table are enabled only while a new unit is being set up. For an
        // existing unit they are read-only, and the temperature labels turn gray to match the
        // disabled bar.
        if (isNewDevice) {
            for (int ii = 0; ii < (currentAxleTable).getChildCount(); ii++) {
                View viewToEnable = currentAxleTable.getChildAt(ii);
                viewToEnable.setEnabled(true);
            }
            temperatureValueLabel.setTextColor(Color.BLACK);
            temperatureMinLabel.setTextColor(Color.BLACK);
            temperatureMaxLabel.setTextColor(Color.BLACK);
        } else {
            for (int i = 0; i < (currentAxleTable).getChildCount(); i++) {
                View viewToDisable = currentAxleTable.getChildAt(i);
                viewToDisable.setEnabled(false);
            }

            temperatureValueLabel.setTextColor(Color.GRAY);
            temperatureMinLabel.setTextColor(Color.GRAY);
            temperatureMaxLabel.setTextColor(Color.GRAY);
        }
        // For an existing unit, isRepeater was set from the document's type. For a new unit it is
        // still false here, and the scan callback reloads both arrays once the unit reports
        // whether it is a main unit.
        if (isRepeater) {
            vehicleTypeValues = getResources().getStringArray(R.array.repeater_vehicles_entries);
            vehicleTypeLabels = getResources().getStringArray(R.array.repeater_Vehicles);

        } else {
            vehicleTypeValues = getResources().getStringArray(R.array.incar_vehicles_entries);
            vehicleTypeLabels = getResources().getStringArray(R.array.incar_Vehicles);
        }

        if (isNewDevice) {

            vehicleTypeField.setText(vehicleTypeLabels[vehicleIndex]);

        } else {

            // The stored value is matched against the values array and its label is shown. If none
            // matches, the field keeps its layout text and vehicleIndex stays 0.
            if (settingsDocument.getProperty("vehicleType") != null) {
                for (int i = 0; i < vehicleTypeValues.length; i++) {
                    if (vehicleTypeValues[i].equals((String) settingsDocument.getProperty("vehicleType"))) {
                        vehicleIndex = i;
                        vehicleTypeField.setText(vehicleTypeLabels[i]);
                        break;
                    }
                }
            }else{
                vehicleTypeField.setText(vehicleTypeLabels[vehicleIndex]);
            }
        }

        // This label is the reference for deciding whether a later pick counts as a change.
        originalVehicleType = vehicleTypeField.getText().toString();
        vehicleTypeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the current vehicleIndex selected, and a pick updates both
                // the field and vehicleIndex.
                DialogManager.showRadioSelection(IncarSettingsActivity.this, vehicleTypeLabels, vehicleIndex, new VehicleSelectDialog.VehicleSelectListener() {
                    @Override
                    public void onSelected(int selectedIndex) {
                        vehicleTypeField.setText(vehicleTypeLabels[selectedIndex]);
                        vehicleIndex = selectedIndex;
                        // Picking another type than the original sets settingsChanged. Picking the
                        // original again leaves it as it is, so edits made elsewhere stay pending.
                        if (!originalVehicleType.equals(vehicleTypeLabels[selectedIndex])) {
                            settingsChanged = true;
                        }

                    }
                });

            }
        });


    }


    /**
     * Shows who last synced the unit, syncBy or else owner, and, when lastSeen exists, when that
     * happened. lastSeen is read as seconds: a stored "1500.7" gives 1500 seconds and a Date of
     * 1500000 ms, printed as dd/MM/yy hh:mm with an am/pm marker.
     */
    public void showSyncStatus(){

        syncStatusText.setText("");
        if (settingsDocument != null) {

            if (settingsDocument.getProperty("lastSeen") != null) {
                String seenBy = "";
                if (settingsDocument.getProperty("syncBy") != null)
                    seenBy = (String) settingsDocument.getProperty("syncBy");
                else
                    seenBy = (String) settingsDocument.getProperty("owner");


                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy hh:mm aa", Locale.getDefault());


                BigDecimal lastSeenValue;
                String lastSeenText = settingsDocument.getProperty("lastSeen").toString();
                // BigDecimal parses both integer and decimal text, so a stored 1500 and a stored
                // 1500.0 give the same whole seconds.
                lastSeenValue = new BigDecimal(lastSeenText);
                int lastSeenSeconds = lastSeenValue.intValue();


                Date lastSeenDate = new Date(lastSeenSeconds * 1000L);
                syncStatusText.setText(String.format(getText(R.string.label_last_seen_by).toString(), seenBy) + String.format(getText(R.string.label_last_seen_date).toString(), sdf.format(lastSeenDate).toString()));
            } else {
                String seenBy = "";
                if (settingsDocument.getProperty("syncBy") != null)
                    seenBy = (String) settingsDocument.getProperty("syncBy");
                else
                    seenBy = (String) settingsDocument.getProperty("owner");
                syncStatusText.setText(String.format(getText(R.string.label_last_seen_by).toString(), seenBy));


            }
        }

    }
    /**
     * Rebuilds a table from the document's axleSettings map, adding one PressureRow per axle id
     * and reading min, rec and max as ints. Without axleSettings it adds axleCount rows with the
     * fixed values 460, 500 and 630. The from tag is passed only to rows built from the document.
     */
    public void populateAxleRows(TableLayout table, String from) {


        // row 0 is the header
        for (int i = table.getChildCount() - 1; i >= 1; i--) {
            table.removeViewAt(i);
        }

        // Ids are read for as many keys as the map holds, so a map with 3 entries is read as '1',
        // '2' and '3'. Every id up to that size has to be present in the map.
        Map axleSettingsMap = (Map) settingsDocument.getProperty("axleSettings");
        if (axleSettingsMap != null) {
            // axle ids are the characters '1', '2', ...
            for (int i = 49; i < axleSettingsMap.size() + 49; i++) {

                String axleId = String.valueOf((char) i);
                Map axleProperties = (Map) axleSettingsMap.get(axleId);
                table.addView(new PressureRow(this, axleId, (int) axleProperties.get("min"), (int) axleProperties.get("rec"), (int) axleProperties.get("max"), from));

            }
        } else {
            for (int i = 49; i < axleCount + 49; i++) {

                String axleId = String.valueOf((char) i);
                table.addView(new PressureRow(this, axleId, 460, 500, 630));
            }

        }

    }

    /**
     * A new unit reads axleSettings. An existing unit shows the signed-in user's own settings,
     * which fall back to the owner's when the user has none.
     */
    public void populateEditAxleRows() {
        if (isNewDevice) {
            populateAxleRows(editAxleTable, "Edit");
        } else {

            populateShareeAxleRows(editAxleTable, Session.getEmail(), "Edit");
        }
    }

    /**
     * Looks up shareSettings by email. The user's map holds axle ids from '1' upward, each with
     * min, rec and max, the same shape the existing-unit save writes. With no shareSettings, or no
     * entry for this email, the owner's axleSettings are shown instead.
     */
    public void populateShareeAxleRows(TableLayout table,String shareeEmail,String from) {
        for (int i = table.getChildCount() - 1; i >= 1; i--) {
            table.removeViewAt(i);
        }
        Map shareeSettings;
        Map shareSettings = (Map) settingsDocument.getProperty("shareSettings");
        if (shareSettings != null) {
            shareeSettings = (Map) shareSettings.get(shareeEmail);
            if (shareeSettings == null) {
                populateAxleRows(table,from);
            } else {


                for (int i = 49; i < shareeSettings.size() + 49; i++) {

                    String axleId = String.valueOf((char) i);
                    Map axleProperties = (Map) shareeSettings.get(axleId);
                    table.addView(new PressureRow(this, axleId, (int) axleProperties.get("min"), (int) axleProperties.get("rec"), (int) axleProperties.get("max"), from));

                }

            }
        } else {
            Log.e("syncBy", shareeEmail + " dun have shareSetting");
            populateAxleRows(table,from);

        }


    }

    protected void onPause() {
        super.onPause();
        // While the picture chooser or cropper is in front, the GATT link, the scan and a
        // new-device session are all kept. isPickingPicture is cleared when the chooser is
        // cancelled or a crop result arrives.
        if (!isPickingPicture) {
            if (isConnected) {
                // isConnected becomes true only after a unit has answered, so gattClient is set
                // whenever this runs.
                gattClient.abort();
            }

            stopBluetoothScan();
            BluetoothScanner.removeListener(getScanCallback());

            // A new-device setup does not survive leaving the screen, only the permission and
            // Bluetooth prompts it raises itself. It is finished here and has to be restarted
            // from scratch.
            if (isNewDevice && !isPrompting) {
                this.finish();
            }
        }
    }


    /**
     * Marks the add entry as selected in the drawer each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        selectedNavItemId =  R.id.nav_add;
        updateMenuChecked();
    }

    /**
     * Request code 11 carries the location permission answer, as the denial message below shows.
     * Any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 11) {
            isPrompting = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With Bluetooth off, the scan is started from onActivityResult case 10 once it is on.
                if (!BluetoothScanner.isBluetoothEnabled()) {
                    isPrompting = true;
                    BluetoothScanner.requestBluetoothEnable(IncarSettingsActivity.this);
                }
                // The matcher is registered whether or not Bluetooth is still waiting to be
                // enabled.
                BluetoothScanner.setListener(getScanCallback());

            } else {
                DialogManager.showMessage(IncarSettingsActivity.this, getText(R.string.dialog_text_location_permission_required).toString(),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        IncarSettingsActivity.this.onBackPressed();
                        settingsChanged = false;
                    }
                });

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Runs only for a new unit. It stops at the first missing step, permission first and then
     * Bluetooth, and sets isPrompting so that onPause does not finish the screen while the system
     * prompt is shown. The answers continue in onRequestPermissionsResult and onActivityResult.
     */
    protected void onStart() {
        super.onStart();

        if (!isNewDevice) {
            return ;
        }

        if (!BluetoothScanner.checkLocationPermission(IncarSettingsActivity.this)) {
            isPrompting = true;
            return;
        }

        if (!BluetoothScanner.isBluetoothEnabled()) {
            isPrompting = true;
            BluetoothScanner.requestBluetoothEnable(IncarSettingsActivity.this);
        } else {
            startBluetoothScan();

            // Once a unit has answered, bda is set. Coming back to the screen, for example from
            // the cropper, then restarts the scan without showing the tutorial or the scanning
            // dialog again.
            if (bda == null && isNewDevice) {
                // If the Tutorial_install flag is not set, the install tutorial comes first and
                // the matcher is registered only when the tutorial is dismissed. If the flag is
                // set, the matcher is registered at once.
                if (!Boolean.valueOf(getSharedPreferences("Pref_Tutorial", MODE_PRIVATE).getBoolean("Tutorial_install", false)))
                    DialogManager.showTutorialDialog(IncarSettingsActivity.this, "install", new View.OnClickListener() {
                        public void onClick(View v) {
                            DialogManager.dismissTutorial();

                            // When registration is refused, the scan stops and the screen closes.
                            if (!BluetoothScanner.setListener(getScanCallback())) {
                                stopBluetoothScan();
                                IncarSettingsActivity.this.finish();
                            } else {
                                DialogManager.showLoading(IncarSettingsActivity.this, getString(R.string.dialog_title_loading), getString(R.string.dialog_button_cancel), getText(R.string.dialog_text_scanning_for_main_unit).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        BluetoothScanner.removeListener(getScanCallback());

                                        IncarSettingsActivity.this.onBackPressed();
                                        settingsChanged = false;

                                    }
                                });
                            }
                        }
                    });
                else if (!BluetoothScanner.setListener(getScanCallback())) {
                    stopBluetoothScan();
                    IncarSettingsActivity.this.finish();
                } else {
                    DialogManager.showLoading(IncarSettingsActivity.this, getString(R.string.dialog_title_loading), getString(R.string.dialog_button_cancel), getText(R.string.dialog_text_scanning_for_main_unit).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BluetoothScanner.removeListener(getScanCallback());

                            IncarSettingsActivity.this.onBackPressed();
                            settingsChanged = false;

                        }
                    });
                }
            }
        }
    }


    private void setAirPair(String pair) {
        airPair = pair;
        airPairField.setText(pair);
    }

    private void setBda(String address) {
        bda = address;
    }

    private void setVehicleName(String name) {
        vehicleNameField.setText(name);
        vehicleNameField.addTextChangedListener(settingsChangedWatcher);
    }

    /**
     * Adds the watcher again on each call. From the second call on, an earlier watcher is already
     * attached, so the setText here marks settingsChanged; for example, increaseAxle after the
     * first fill flags a change.
     */
    private void setAxleCount(int count) {
        axleCount = count;
        axleCountField.setText(String.valueOf(count));
        axleCountField.addTextChangedListener(settingsChangedWatcher);
    }

    /**
     * Builds the matcher once. A mode-1 unit already in the account is reconnected only to refresh
     * lastSeen and send its stored document. A mode-1 unit that is not in the account, or is to be
     * skipped, is connected for first setup and fills this screen. Only the setup path returns
     * true.
     */
    private BluetoothScanner.DeviceMatcher getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new BluetoothScanner.DeviceMatcher() {
                public boolean onDeviceFound(final BluetoothDevice device, final String serial, final String address, boolean skip, boolean mainUnit, int mode) {
                    // Short-circuit evaluation means hasIncar runs only for units not to be
                    // skipped. Mode-1 units already in the account get the lastSeen-only flow below.
                    // Other modes are ignored. Both cases return false.
                    if ((!skip && Session.getCurrentAccount().hasIncar(address)) || mode != 1) {
                        if (mode == 1) {
                            // The stored document is opened by address and handed to startConfig
                            // once the unit answers.
                            IncarSettingsActivity.this.settingsDocument = Incar.open(address);
                            device.connectGatt(IncarSettingsActivity.this, false, IncarSettingsActivity.this.gattClient = new ConfigGattCallback(serial, Session.getSecretKey(), new ConfigGattCallback.ConfigListener() {
                                public void onPressureReceived(final String airPair, final int axles) {
                                    IncarSettingsActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            IncarSettingsActivity.this.isConnected = true;
                                            DialogManager.dismissLoading();
                                            IncarSettingsActivity.this.setAirPair(airPair);
                                            IncarSettingsActivity.this.setBda(address);
                                            IncarSettingsActivity.this.setVehicleName((String) IncarSettingsActivity.this.settingsDocument.getProperty("name"));

                                            // A second loading dialog, with a null click listener,
                                            // covers startConfig until onComplete dismisses it.
                                            DialogManager.showLoading(IncarSettingsActivity.this, IncarSettingsActivity.this.getString(R.string.dialog_title_loading), IncarSettingsActivity.this.getString(R.string.dialog_button_cancel), IncarSettingsActivity.this.getText(R.string.label_loading).toString(), null);
                                            IncarSettingsActivity.this.gattClient.startConfig(IncarSettingsActivity.this.settingsDocument);
                                        }

                                    });
                                }

                                public void onFailed() {
                                    IncarSettingsActivity.this.stopBluetoothScan();
                                }

                                public void onComplete(final Incar doc) {
                                    IncarSettingsActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {

                                            try {
                                                // The time is stored in seconds, the same unit
                                                // showSyncStatus reads back.
                                                doc.setProperty("lastSeen", Long.valueOf((new Date().getTime()) / 1000));
                                                doc.save();
                                                Session.getCurrentAccount().save();

                                                // After pushOnce sends the saved change, the address
                                                // goes onto the pending list and the screen backs
                                                // out.
                                                DatabaseHelper.pushOnce(null);

                                            } catch (CouchbaseLiteException cblEx) {
                                                cblEx.printStackTrace();
                                            } catch (IOException ioEx) {
                                                ioEx.printStackTrace();
                                            }
                                            BluetoothScanner.removeListener(getScanCallback());
                                            BluetoothScanner.addPendingAddress(doc.getId());
                                            IncarSettingsActivity.this.stopBluetoothScan();
                                            DialogManager.dismissLoading();
                                            IncarSettingsActivity.this.onBackPressed();
                                        }
                                    });
                                }
                            }));
                        }

                        return false;
                    }
                    // This path is reached only for a mode-1 unit that is to be skipped or that
                    // is not in the account. The repeater flag and axle limits follow mainUnit here.
                    isRepeater = !mainUnit;

                    if (isRepeater) {
                        maxAxles = 6;
                        minAxles = 1;


                    } else {
                        maxAxles = 6;
                        minAxles = 2;

                    }

                    if (isRepeater) {
                        vehicleTypeValues = getResources().getStringArray(R.array.repeater_vehicles_entries);
                        vehicleTypeLabels = getResources().getStringArray(R.array.repeater_Vehicles);

                    } else {
                        vehicleTypeValues = getResources().getStringArray(R.array.incar_vehicles_entries);
                        vehicleTypeLabels = getResources().getStringArray(R.array.incar_Vehicles);
                    }
                    // The label is reloaded from the array now in use, at the current
                    // vehicleIndex.
                    vehicleTypeField.setText(vehicleTypeLabels[vehicleIndex]);

                    device.connectGatt(IncarSettingsActivity.this, false, IncarSettingsActivity.this.gattClient = new ConfigGattCallback(serial, Session.getSecretKey(), new ConfigGattCallback.ConfigListener() {
                        public void onPressureReceived(final String airPair, final int axles) {
                            IncarSettingsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    IncarSettingsActivity.this.isConnected = true;
                                    // A unit that reports axles fixes the axle count and hides the
                                    // buttons. addedAxleCount keeps the rows unique: with axles 3
                                    // and addedAxleCount 0, rows '1' to '3' are added and the
                                    // count ends at 3, and a repeated callback adds none.
                                    if (axles != 0) {
                                        IncarSettingsActivity.this.setAxleButtonsHidden(true);
                                        IncarSettingsActivity.this.setAxleCount(axles);
                                        hasSensor = true;
                                        for (int i = 49; i < axles + 49; i++) {

                                            String axleId = String.valueOf((char) i);
                                            // parseInt of the one-digit id gives a number from 1
                                            // to 6.
                                            if (Integer.parseInt(axleId) > addedAxleCount) {
                                                addedAxleCount++;
                                                currentAxleTable.addView(new PressureRow(IncarSettingsActivity.this, axleId, 460, 500, 630));
                                            }

                                        }

                                    } else {
                                        // A unit that reports 0 axles gets the default 2 rows and
                                        // hasSensor false, and keeps its axle buttons.
                                        IncarSettingsActivity.this.setAxleCount(2);
                                        hasSensor = false;
                                        for (int i = 49; i < 51; i++) {

                                            String axleId = String.valueOf((char) i);
                                            if (Integer.parseInt(axleId) > addedAxleCount) {
                                                addedAxleCount++;
                                                currentAxleTable.addView(new PressureRow(IncarSettingsActivity.this, axleId, 460, 500, 630));
                                            }
                                        }
                                    }

                                    DialogManager.dismissLoading();
                                    IncarSettingsActivity.this.setAirPair(airPair);
                                    // Setting bda here is what lets the save icon go ahead for a
                                    // new unit.
                                    IncarSettingsActivity.this.setBda(address);

                                }
                            });
                        }

                        public void onFailed() {
                            // Dialogs are touched here, so this also runs on the UI thread.
                            IncarSettingsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {

                                    BluetoothScanner.removeListener(getScanCallback());
                                    IncarSettingsActivity.this.stopBluetoothScan();
                                    DialogManager.dismissLoading();
                                    settingsChanged = false;
                                    if(IncarSettingsActivity.this!=null) {
                                        DialogManager.showMessage(IncarSettingsActivity.this, getString(R.string.dialog_text_connection_fail), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                IncarSettingsActivity.this.onBackPressed();

                                            }
                                        });
                                    }
                                }
                            });
                        }

                        // Saves the document built by configureNewDevice and then, if a picture
                        // was cropped, attaches it and saves again. configureNewDevice has already
                        // cleared the change flags, so the onBackPressed at the end finishes the
                        // screen without the save reminder.
                        public void onComplete(final Incar doc) {
                            IncarSettingsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        doc.save();
                                        if (IncarSettingsActivity.this.profilePictureUri != null) {
                                            doc.setAttachment("profilePicture", IncarSettingsActivity.this.profilePictureUri, "image/jpeg");
                                            doc.save();
                                        }
                                        Session.getCurrentAccount().save();
                                        DatabaseHelper.pushOnce(null);


                                    } catch (CouchbaseLiteException cblEx) {
                                        cblEx.printStackTrace();
                                    } catch (IOException ioEx) {
                                        ioEx.printStackTrace();
                                    }
                                    BluetoothScanner.removeListener(getScanCallback());
                                    BluetoothScanner.addPendingAddress(doc.getId());
                                    IncarSettingsActivity.this.stopBluetoothScan();
                                    DialogManager.dismissLoading();
                                    IncarSettingsActivity.this.onBackPressed();
                                }
                            });
                        }
                    }));
                    return true;
                }
            };
        }
        return this.scanCallback;
    }



    /**
     * Adds a row for an email returned by the add dialog. Unlike the rows loaded in onCreate, the
     * whole row is the remove trigger, and removing it also takes the email out of the static
     * sharees list. shareeCount is reset to the row count after each add.
     */
    public void addSharee(View view) {
        DialogManager.showAddSharee(this, "", new AddShareeDialog.ShareeAddedListener() {
            public void onShareeAdded(final String email) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final View shareeView = getLayoutInflater().inflate(R.layout.list_item_sharee, null);
                        ((TextView) shareeView.findViewById(R.id.textView_sharee_list_email)).setText(email);
                        shareeView.setTag(email);
                        shareeView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                DialogManager.showRemoveSharee(IncarSettingsActivity.this, email, new RemoveShareeDialog.RemoveShareeListener() {
                                    @Override
                                    public void onRemove(String email) {
                                        for (int i = 0; i < sharees.size(); i++) {
                                            if (sharees.get(i).equals(email)) {
                                                sharees.remove(i);
                                                break;
                                            }
                                        }

                                        for (int i = 0; i < removedSharees.size(); i++) {
                                            if (removedSharees.get(i).equals(email)) {
                                                removedSharees.remove(i);
                                                break;
                                            }
                                        }
                                        shareeLayout.removeView(v);
                                        shareeCount = shareeCount - 1;

                                    }
                                });
                            }
                        });
                        shareeLayout.addView(shareeView);
                        shareeCount = shareeLayout.getChildCount();
                    }
                });
            }
        });
    }


    /**
     * The table holds the header at index 0 and the axles at 1 to axleCount, so after the
     * decrement, index axleCount + 1 is the last axle row. For example, 3 axles become 2 and row
     * index 3, axle '3', is removed. At the minimum the count is restored and nothing is removed.
     */
    public void decreaseAxle(View view) {

        axleCount--;
        if (axleCount < minAxles) {
            axleCount = minAxles;
        } else {
            currentAxleTable.removeViewAt(axleCount + 1);

        }
        setAxleCount(axleCount);
    }

    /**
     * Copies the last row's min, rec and max into a new row. For example, 2 axles become 3, the
     * row at index 2 (axle '2') is copied, and the new label is char 51, which is '3'. At the
     * maximum the count is restored and no row is added.
     */
    public void increaseAxle(View view) {

        axleCount++;
        if (axleCount > maxAxles) {
            axleCount = maxAxles;
        } else {
            PressureRow previousRow = (PressureRow) currentAxleTable.getChildAt(axleCount - 1);

            int min = previousRow.getMin();
            int rec = previousRow.getRec();
            int max = previousRow.getMax();

            int labelCharCode = axleCount - 1 + 49;
            String label = String.valueOf((char) labelCharCode);
            PressureRow row = new PressureRow(this, label, min, rec, max);
            currentAxleTable.addView(row);
        }

        setAxleCount(axleCount);

    }


    /**
     * isPickingPicture is set before launching so that onPause keeps the connection, and code 1
     * brings the result to onActivityResult.
     */
    public void takePicture(View view) {
        isPickingPicture = true;
        Intent chooserIntent = CropImage.getPickImageChooserIntent(this, null, false);
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Closes the drawer first. Otherwise it refreshes otherChanged. With pending changes, a new
     * unit only gets a save reminder and stays, while an existing unit gets a dialog whose click
     * clears the flags and opens IncarActivity with isSync true. With no changes, a new unit just
     * finishes and an existing one goes to IncarActivity with its bda.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            checkShareesChanged();
            checkProfileChanged();

            if (settingsChanged == true || otherChanged == true) {
              if (isNewDevice) {
                    DialogManager.showMessage(this, getText(R.string.dialog_text_save_setting).toString(), null);
                } else {

                    DialogManager.showSaveChanges(IncarSettingsActivity.this, getText(R.string.dialog_text_changed_setting).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            settingsChanged = false;
                            otherChanged = false;
                            removedSharees.clear();
                        Bundle bundle = new Bundle(1);
                            bundle.putString("bda", bda);
                            bundle.putBoolean("isSync",true);
                            navigateTo(IncarActivity.class, bundle);
                            finish();

                        }
                    });
                }
            } else {
                if (isNewDevice) {
                    this.finish();
                } else {
                    settingsChanged = false;
                    otherChanged = false;
                    removedSharees.clear();
                    Bundle bundle = new Bundle(1);
                    bundle.putString("bda", bda);
                    navigateTo(IncarActivity.class, bundle);
                    finish();
                }


            }
        }
    }

    /**
     * Clears removedSharees and resets addedAxleCount, both static, so the next instance starts
     * empty.
     */
    protected void onStop() {
        super.onStop();
        removedSharees.clear();
        addedAxleCount = 0;
    }

    /**
     * The save icon either hands a new unit to configureNewDevice or writes an existing unit's
     * document. The two tab views swap the current and edit tables and switch the temperature bar
     * between read-only and editable.
     */
    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.ivHumburger:
                drawerLayout.openDrawer(Gravity.START);

                break;
            case R.id.ivSave:
                if (isNewDevice) {
                    // bda is set only in onPressureReceived, right after gattClient is assigned. A
                    // non-null bda therefore means configureNewDevice has a client to call
                    // startConfig on.
                    if (bda != null) {

                        // Name rule: after all whitespace is removed, only letters and digits may
                        // remain. "My Car 2" becomes "MyCar2" and passes, "Car-1" fails, and blank
                        // or spaces-only text gets the empty-name error first.
                        if (TextUtils.isEmpty(vehicleNameField.getText().toString().trim())) {
                            vehicleNameField.setError(getString(R.string.error_name_empty));
                        } else if (!vehicleNameField.getText().toString().replaceAll("\\s+", "").trim().matches("[a-zA-Z0-9]+")) {
                            vehicleNameField.setError(getString(R.string.error_name_invalid));
                        } else {
                            // A non-empty sensor list first asks to confirm the axle count shown
                            // in the field.
                            if (sensorList != null && sensorList.size() != 0) {

                                DialogManager.showConfirm(IncarSettingsActivity.this, getString(R.string.dialog_title_confirm), getString(R.string.dialog_button_confirm), String.format(getString(R.string.confirm_axle), axleCountField.getText().toString()), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        configureNewDevice();
                                    }
                                }, null);
                            } else {
                                configureNewDevice();
                            }
                        }
                    } else {
                        DialogManager.showMessage(this, getText(R.string.dialog_text_main_unit_not_found).toString(), null);
                    }
                } else {
                    if (TextUtils.isEmpty(vehicleNameField.getText().toString().trim())) {
                        vehicleNameField.setError(getString(R.string.error_name_empty));
                    } else if (!vehicleNameField.getText().toString().replaceAll("\\s+", "").trim().matches("[a-zA-Z0-9]+")) {
                        vehicleNameField.setError(getString(R.string.error_name_invalid));
                    } else {
                        // The top-level fields and temperatureSettings take this user's edits.
                        // Axle values from the edit table go only under this user's email in
                        // shareSettings, and axleSettings is left untouched.
                        settingsDocument.setProperty("airpair", airPairField.getText().toString());
                        settingsDocument.setProperty("name", vehicleNameField.getText().toString());
                        settingsDocument.setProperty("numberOfAxles", axleCountField.getText().toString());
                        settingsDocument.setProperty("temperatureSettings", shareTemperature);
                        settingsDocument.setProperty("vehicleType", vehicleTypeValues[vehicleIndex]);


                        Map axleSettingsMap = new HashMap();
                        // Index 0 is the header row, so the axle rows start at 1.
                        for (int i = 1; i < editAxleTable.getChildCount(); i++) {
                            PressureRow row = (PressureRow) editAxleTable.getChildAt(i);
                            Map axleSetting = new HashMap();
                            axleSetting.put("min", row.getMin());
                            axleSetting.put("rec", row.getRec());
                            axleSetting.put("max", row.getMax());
                            axleSettingsMap.put(row.getAxleId(), axleSetting);
                        }

                        Map shareSettings = (Map) settingsDocument.getProperty("shareSettings");
                        if (shareSettings == null) {
                            shareSettings = new HashMap();
                        }
                        shareSettings.put(Session.getEmail(),axleSettingsMap);
                        settingsDocument.setProperty("shareSettings", shareSettings);


                        Map shareTemperatureSettings = (Map) settingsDocument.getProperty("shareTemperatureSettings");
                        if (shareTemperatureSettings == null) {
                            shareTemperatureSettings = new HashMap();
                        }
                        shareTemperatureSettings.put(Session.getEmail(),shareTemperature);
                        settingsDocument.setProperty("shareTemperatureSettings", shareTemperatureSettings);



                        // The sharee list is rebuilt from the row tags, so rows removed on screen
                        // drop out here.
                        List<String> sharees = new ArrayList<String>();
                        for (int i = 0; i < shareeLayout.getChildCount(); i++) {
                            sharees.add((String) shareeLayout.getChildAt(i).getTag());
                        }

                        settingsDocument.setProperty("sharees", sharees);



                        if (profilePictureUri != null) {
                            settingsDocument.setAttachment("profilePicture", profilePictureUri, "image/jpeg");
                        }


                        // A failed save keeps the screen open with its changes still pending.
                        try {
                            settingsDocument.save();
                            DatabaseHelper.pushOnce(null);
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                            return;
                        }catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        // These checks run after the save, so the sync choice sees sharee or
                        // picture changes.
                        checkShareesChanged();
                        checkProfileChanged();

                        // A sync is requested unless settingsChanged is false and otherChanged is
                        // true, that is, unless only the sharees or the picture changed.
                        if (settingsChanged) {
                            BluetoothScanner.requestSync(bda);
                        } else {
                            if (settingsChanged == false && otherChanged == false) {
                                BluetoothScanner.requestSync(bda);
                            }
                        }
                        // The baselines move to the saved state and the flags clear, so the
                        // onBackPressed below finds nothing pending and goes straight to
                        // IncarActivity.
                        savedPicture = currentPicture;
                        originalShareeCount =shareeCount;
                        settingsChanged = false;
                        otherChanged = false;

                        IncarSettingsActivity.this.onBackPressed();
                    }
                }
                break;

            case R.id.llCurrent:

                isCurrentTab = true;

                if (isCurrentTab) {

                    currentTabIndicator.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    currentTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    currentTabText.setTypeface(null, Typeface.BOLD);
                    editTabText.setTextColor(Color.BLACK);
                    editTabText.setTypeface(null, Typeface.NORMAL);
                    editTabIndicator.setBackgroundColor(Color.parseColor("#9E9E9E"));
                    // Cleared before the setProgress below, so loading the stored temperature does
                    // not overwrite shareTemperature.
                    isEditTab=false;
                    if (!isNewDevice) {
                        showSyncStatus();
                        // For an existing unit the owner's values are reloaded, and the bar shows
                        // the stored temperature read-only.
                        populateAxleRows(currentAxleTable, "Current");
                        temperatureBar.setEnabled(false);
                        temperatureValueLabel.setTextColor(Color.GRAY);
                        temperatureMinLabel.setTextColor(Color.GRAY);
                        temperatureMaxLabel.setTextColor(Color.GRAY);
                        if (settingsDocument.getProperty("temperatureSettings") != null) {
                            temperatureSetting = (int) settingsDocument.getProperty("temperatureSettings");
                            temperatureValueLabel.setText(unitConverter.formatTemperature(""+temperatureSetting) +" "+ getResources().getStringArray(R.array.temperature_unit_entries)[unitConverter.getTemperatureUnit()]);
                            temperatureBar.setProgress(temperatureSetting-50);
                        }
                    }
                    editAxleTable.setVisibility(View.GONE);
                    currentAxleTable.setVisibility(View.VISIBLE);


                    for (int ii = 0; ii < (currentAxleTable).getChildCount(); ii++) {
                        View viewToEnable = currentAxleTable.getChildAt(ii);
                        viewToEnable.setEnabled(false);
                    }

                }

                break;
            case R.id.llEdit:
                // Set first, so the setProgress below writes the same shareTemperature back
                // through the listener. For example, shareTemperature 70 gives progress 20.
                isEditTab = true;
                if (isEditTab) {
                    syncStatusText.setText("");
                    currentTabIndicator.setBackgroundColor(Color.parseColor("#9E9E9E"));
                    editTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    editTabText.setTypeface(null, Typeface.BOLD);
                    currentTabText.setTextColor(Color.BLACK);
                    currentTabText.setTypeface(null, Typeface.NORMAL);
                    editTabIndicator.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    isCurrentTab=false;
                    currentAxleTable.setVisibility(View.GONE);
                    editAxleTable.setVisibility(View.VISIBLE);
                    temperatureValueLabel.setText(unitConverter.formatTemperature(""+shareTemperature)+" "+ getResources().getStringArray(R.array.temperature_unit_entries)[unitConverter.getTemperatureUnit()]);
                    temperatureBar.setEnabled(true);
                    temperatureValueLabel.setTextColor(Color.BLACK);
                    temperatureMinLabel.setTextColor(Color.BLACK);
                    temperatureMaxLabel.setTextColor(Color.BLACK);
                    temperatureBar.setProgress(shareTemperature-50);

                }
                break;


        }
    }

    /**
     * Creates the unit in the account under bda and fills it from the screen. Axle values come
     * from currentAxleTable, starting at row 1, and the type follows isRepeater. startConfig sends
     * the document through the connected gattClient, and the save happens in the scan callback's
     * onComplete. Flags and baselines are reset at once.
     */
    public void configureNewDevice() {

        settingsDocument = Session.getCurrentAccount().addIncar(bda);
        settingsDocument.setProperty("airpair", airPairField.getText().toString());
        settingsDocument.setProperty("name", vehicleNameField.getText().toString());
        settingsDocument.setProperty("numberOfAxles", axleCountField.getText().toString());
        settingsDocument.setProperty("owner", Session.getEmail());
        settingsDocument.setProperty("temperatureSettings", shareTemperature);
        settingsDocument.setProperty("vehicleType", vehicleTypeValues[vehicleIndex]);
        settingsDocument.setProperty("hasSensor", hasSensor);
        // A unit reported as a main unit is stored as "incar", the type onCreate later checks to
        // set the 2-axle minimum.
        settingsDocument.setProperty("type", isRepeater ? "repeater" : "incar");
        Map axleSettingsMap = new HashMap();
        for (int i = 1; i < currentAxleTable.getChildCount(); i++) {
            PressureRow row = (PressureRow) currentAxleTable.getChildAt(i);
            Map axleSetting = new HashMap();
            axleSetting.put("min", row.getMin());
            axleSetting.put("rec", row.getRec());
            axleSetting.put("max", row.getMax());
            axleSettingsMap.put(row.getAxleId(), axleSetting);
        }
        settingsDocument.setProperty("axleSettings", axleSettingsMap);

        settingsDocument.setProperty("bda", bda);

        List<String> sharees = new ArrayList<String>();
        for (int i = 0; i < shareeLayout.getChildCount(); i++) {
            sharees.add((String) shareeLayout.getChildAt(i).getTag());
        }
        settingsDocument.setProperty("sharees", sharees);
        // lastInstall is stored in seconds, like lastSeen.
        settingsDocument.setProperty("lastInstall", Long.valueOf((new Date().getTime()) / 1000));


        DialogManager.showLoading(IncarSettingsActivity.this, getString(R.string.dialog_title_loading), getString(R.string.dialog_button_cancel), getText(R.string.label_loading).toString(), null);
        gattClient.startConfig(settingsDocument);

        savedPicture = currentPicture;
        originalShareeCount =shareeCount;
        settingsChanged = false;
        otherChanged = false;
    }

    // true hides the axle buttons
    public void setAxleButtonsHidden(Boolean hidden) {
        if (hidden) {
            axleDecreaseButton.setVisibility(View.GONE);
            axleIncreaseButton.setVisibility(View.GONE);

        } else {
            axleDecreaseButton.setVisibility(View.VISIBLE);
            axleIncreaseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the row counts are compared. With 2 original sharees, adding one makes 3 and sets
     * otherChanged. Nothing in this method clears it.
     */
    public void checkShareesChanged() {

        Log.e("current", shareeCount + "");
        Log.e("ori", originalShareeCount + "");
        if (shareeCount != originalShareeCount) {
            otherChanged = true;
        }

    }

    /**
     * For an existing unit, a cropped picture that is not the saved reference sets otherChanged. A
     * new unit has no saved picture to compare.
     */
    public void checkProfileChanged() {
        if (!isNewDevice) {
            if (savedPicture != currentPicture) {
                if (currentPicture != null) {
                    otherChanged = true;
                }
            }
        }
    }

    /**
     * Shown when the add entry is picked from this screen. Confirming opens the store listing.
     */
    private void showInstallWarning() {

        DialogManager.showConfirm(IncarSettingsActivity.this, getString(R.string.dialog_title_warning), getString(R.string.btn_go_store), getString(R.string.no_allow_install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openStoreListing();
            }
        }, null);
    }

    /**
     * Tries the store app first and falls back to the web listing when no activity handles that
     * intent.
     */
    private void openStoreListing() {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.monitorapp")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.monitorapp")));
        }
    }
    /**
     * For a new unit, picking the add entry again shows the install warning, and any other entry
     * only reminds the user to save, without leaving. For an existing unit with no pending change,
     * the base class handles the entry. Otherwise a save-changes dialog runs the chosen action on
     * its click and then finishes this screen in every case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        if (isNewDevice)
        {
            if (selectedNavItemId == itemId)
            {

                if (selectedNavItemId == R.id.nav_add)
                {
                    showInstallWarning();
                }

                drawerLayout.closeDrawer(Gravity.START);
                return true;
            }
            else
            {
                drawerLayout.closeDrawer(Gravity.START);
                DialogManager.showMessage(IncarSettingsActivity.this, getText(R.string.dialog_text_save_setting).toString(), null);
            }
        }
        else
        {
            checkShareesChanged();
            checkProfileChanged();
            if (!settingsChanged && !otherChanged)
            {
                super.onNavigationItemSelected(item);
            }
            else
            {
                drawerLayout.closeDrawer(Gravity.START);

                DialogManager.showSaveChanges(IncarSettingsActivity.this, getText(R.string.dialog_text_changed_setting).toString(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(itemId)
                        {
                            case R.id.nav_add :
                            {
                                selectedNavItemId = itemId;

                                showInstallWarning();
                                break;
                            }
                            case R.id.nav_feedback :
                            {
                                FileLogger.dumpDocsToLog();
                                // FileLogger.dumpDocsToLog is called first. The attachment is
                                // doclog.csv in the app's external files directory, shared through
                                // the FileProvider authority with read and write grants so the
                                // receiving app can open it.
                                final File localFile = new File(FoboApplication.getContext().getExternalFilesDir(null), "doclog.csv");
                                final Uri uri = FileProvider.getUriForFile(FoboApplication.getContext(), "com.norrarix.foboultra.FoboActivty", localFile);

                                Log.e("path", uri.toString());

                                final String[] recipients = { "support@vendor.example" };
                                final Intent intent = new Intent("android.intent.action.SEND");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.putExtra("android.intent.extra.EMAIL", recipients);
                                intent.putExtra("android.intent.extra.SUBJECT", IncarSettingsActivity.this.getResources().getString(R.string.message_feedback_subject));
                                intent.putExtra("android.intent.extra.STREAM", uri);

                                // The body carries the account email, the device model, the
                                // Android release and the app version above an empty comment area.
                                final StringBuffer sb = new StringBuffer();
                                sb.append("Email: " + Session.getEmail() + "\n");
                                sb.append("Model: " + DatabaseHelper.getDeviceModel() + "\n");
                                sb.append("Os version: Android " + Build.VERSION.RELEASE + "\n");
                                sb.append("App version: " + appVersion + "\n\n");
                                sb.append("Comment: \n");
                                sb.append("------------------------------------------\n");

                                intent.putExtra("android.intent.extra.TEXT", sb.toString());
                                intent.setType("message/rfc822");
                                startActivity(Intent.createChooser(intent, "Email"));
                                break;
                            }
                            case R.id.nav_home :
                            {
                                selectedNavItemId = itemId;
                                navigateTo(IncarListActivity.class);
                                break;
                            }
                            case R.id.nav_logout :
                            {
                                // A loading dialog is shown before Session.logout, and the finish
                                // after the switch then closes this screen.
                                DialogManager.showLoading(IncarSettingsActivity.this, IncarSettingsActivity.this.getString(R.string.dialog_title_loading), IncarSettingsActivity.this.getString(R.string.dialog_button_cancel), IncarSettingsActivity.this.getText(R.string.dialog_text_logout).toString(), null);

                                Context context = FoboApplication.getContext();

                                if (context instanceof IncarListActivity)
                                {
                                    IncarSettingsActivity.this.finish();
                                }
                                Session.logout();
                                break;
                            }
                            case R.id.nav_setting:
                            {
                                selectedNavItemId = itemId;
                                navigateTo(GeneralSettingsActivity.class);
                                break;
                            }
                            case R.id.nav_tc :
                            {
                                selectedNavItemId = itemId;
                                navigateTo(TCActivity.class);
                                break;
                            }

                        }
                        finish();

                    }
                });
            }
        }

        return true;
    }
}
