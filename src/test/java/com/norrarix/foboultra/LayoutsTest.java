/*
 * Inflates each screen and dialog through the class that uses it, then checks that the views,
 * click handlers and string resources that class looks up exist and behave. Helpers sign a user in
 * and write vehicle documents straight into the local database. Another helper starts an activity
 * with an optional bda extra, and views are looked up by resource name, so a missing id fails with
 * that name. The vehicle tests set up a truck with a hooked trailer, one vehicle of each type, or
 * a vehicle with a sensor. They then open the list, vehicle, settings and dialog screens over that
 * data. tearDown signs out so each test starts from an empty session.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.app;
import static com.norrarix.foboultra.SignedIn.properties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.activities.FirmwareActivity;
import com.norrarix.foboultra.activities.GeneralSettingsActivity;
import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.activities.TCActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.views.PressureRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every layout inflates through the class that uses it, with the views, handlers and resources
 * that class looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private static final String EMAIL = "driver.one@mail.example.com";

    /**
     * Verifies a session for device uuid-1 and stores a user document that repeats that device id
     * and has isAgree set to true.
     */
    private void logIn() throws Exception {
        Session.verifySession(EMAIL, "uuid-1", "key-1");
        DatabaseHelper.getDocument(EMAIL).putProperties(properties(null, "type", "user", "deviceUuid", "uuid-1", "isAgree", true));
    }

    /**
     * Stores a vehicle under its bda as the document id, owned by EMAIL, with three axles and a
     * name built from the vehicle type. more holds extra key and value pairs in turn, so an odd
     * length throws on the last key. For example, putVehicle("AA:02", "repeater", "Trailer",
     * "parentBda", "AA:01") stores name Trailer one, airpair P-AA:02 and parentBda AA:01.
     */
    private void putVehicle(String bda, String type, String vehicleType, Object... more) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("type", type);
        p.put("vehicleType", vehicleType);
        p.put("bda", bda);
        p.put("name", vehicleType + " one");
        p.put("airpair", "P-" + bda);
        p.put("owner", EMAIL);
        p.put("numberOfAxles", "3");
        for (int i = 0; i < more.length; i += 2) {
            p.put((String) more[i], more[i + 1]);
        }
        DatabaseHelper.getDocument(bda).putProperties(p);
    }

    /**
     * Runs the activity through create, start and resume, adding bda as an extra only when one is
     * given. It then idles the main looper, so posted work has run before the test reads any
     * views.
     */
    private <T extends Activity> T start(Class<T> type, String bda) {
        Intent intent = new Intent();
        if (bda != null) {
            intent.putExtra("bda", bda);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View view(Activity activity, String name) {
        // Resolves the id by name at run time, so each test can refer to ids as strings and a
        // missing one fails the assertion with that name.
        View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        assertNotNull(name, view);
        return view;
    }

    private Dialog shown() {
        // Idles first, so a show posted to the main looper has already run; the latest dialog is
        // then the one just opened.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    @Test
    public void loginScreenWiresItsButton() {
        LoginActivity login = start(LoginActivity.class, null);
        TextView email = (TextView) view(login, "autoComplete_email");
        ViewGroup content = (ViewGroup) email.getParent();
        // Clicks every Button that sits beside the email field without knowing its id; with the
        // field empty, the login check puts an error on the field.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) {
                content.getChildAt(i).performClick();
            }
        }
        // The error must be the fill-email message from the string resources.
        assertEquals(login.getString(R.string.msg_fill_email_address), email.getError().toString());
    }

    @Test
    public void drawerScreensAndVehicleList() throws Exception {
        logIn();
        // AA:01 is a truck that lists AA:02 in bdas, and AA:02 is a trailer whose parentBda points
        // back to it, so the list shows them as a linked pair.
        putVehicle("AA:01", "incar", "Truck", "bdas", Arrays.asList("AA:02"));
        putVehicle("AA:02", "repeater", "Trailer", "parentBda", "AA:01");

        TCActivity tc = start(TCActivity.class, null);
        // The terms screen must hold a WebView under wVtc.
        assertTrue(view(tc, "wVtc") instanceof android.webkit.WebView);
        NavigationView nav = (NavigationView) view(tc, "nav_view");
        // The drawer header shows the signed-in email, and the terms item is checked while its own
        // screen is open.
        assertEquals(EMAIL, ((TextView) nav.getHeaderView(0).findViewById(R.id.tvEmail)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_tc).isChecked());

        GeneralSettingsActivity settings = start(GeneralSettingsActivity.class, null);
        // General settings must host a fragment in the content container, and the firmware screen
        // must have its status text.
        assertNotNull(settings.getFragmentManager().findFragmentById(R.id.content));
        view(start(FirmwareActivity.class, null), "tvStatus");

        IncarListActivity list = start(IncarListActivity.class, null);
        ListView listView = (ListView) view(list, "listView_incar_list");
        // Two rows: the truck and its trailer. getView is called directly, so the row layouts
        // inflate without a layout pass.
        assertEquals(2, listView.getAdapter().getCount());
        View main = listView.getAdapter().getView(0, null, listView);
        View hooked = listView.getAdapter().getView(1, null, listView);
        assertEquals("Truck one", ((TextView) main.findViewById(R.id.textView_incar_list_truck_name)).getText().toString());
        // The truck row shows its hook line, and the hooked trailer row shows its divider.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_hookLine).getVisibility());
        assertEquals(View.VISIBLE, hooked.findViewById(R.id.divider).getVisibility());
    }

    @Test
    public void everyVehicleTypeShowsItsTiresAndPanels() throws Exception {
        logIn();
        // Each row holds the document type, the vehicle type and the id of the pressure layout
        // that type must show. Truck and Bus share prlTruck, and Trailer and Boat Trailer share
        // prlRepeater.
        String[][] vehicles = {{"incar", "Truck", "prlTruck"}, {"incar", "Recreational Vehicle", "prlRv"},
                {"repeater", "Trailer", "prlRepeater"}, {"repeater", "Caravan", "prlCanvaran"},
                {"incar", "Bus", "prlTruck"}, {"repeater", "Boat Trailer", "prlRepeater"}};
        for (int i = 0; i < vehicles.length; i++) {
            String[] v = vehicles[i];
            // The bda runs from BB:00 to BB:05, a new document for each type, so one vehicle's
            // data does not carry into the next.
            String bda = "BB:0" + i;
            putVehicle(bda, v[0], v[1]);
            IncarActivity activity = start(IncarActivity.class, bda);
            view(activity, v[2]);
            view(activity, "tire_3_4_info");
            ViewGroup panels = (ViewGroup) view(activity, "llSensorInfo");

            // Clicking tire 2-3 on a vehicle with no sensors fills llSensorInfo with two panels,
            // and the first panel reads the not-installed label.
            view(activity, "tire_2_3").performClick();
            assertEquals(2, panels.getChildCount());
            assertEquals(activity.getString(R.string.label_not_installed),
                    ((TextView) panels.getChildAt(0).findViewById(R.id.tvPressure)).getText().toString());
            view(activity, "tire_1_2").performClick();
            // After a click on tire 1-2, an incar shows one panel and a repeater shows two.
            assertEquals(v[0].equals("incar") ? 1 : 2, panels.getChildCount());
        }
    }

    /** Measured with the real fonts, as the start command draws the screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tireLabelsShowPressureOverTemperatureInFull() throws Exception {
        logIn();
        // Turns on tireInfo in the FoboUltra preferences with commit, so the flag is already
        // written when the screen starts.
        app().getSharedPreferences("FoboUltra", 0).edit().putBoolean("tireInfo", true).commit();
        String[][] vehicles = {{"incar", "Truck"}, {"repeater", "Trailer"}};
        for (int i = 0; i < vehicles.length; i++) {
            String bda = "DD:0" + i;
            putVehicle(bda, vehicles[i][0], vehicles[i][1]);
            // Sensor document 5E0 or 5E1 puts a sensor on axle 2, tire 1 of this vehicle with
            // pressure 702 and temperature 72, which label tire_2_1_info must show as 702 above
            // 72.
            DatabaseHelper.getDocument("5E" + i).putProperties(properties(null, "type", "sensor", "bda", bda, "sensorBda", "5E" + i,
                    "axleId", 2, "tireId", 1, "status", 1, "pressure", 702, "temperature", 72, "alertType", 4, "missingCount", 0));
            TextView label = (TextView) view(start(IncarActivity.class, bda), "tire_2_1_info");
            assertEquals("702\n72", label.getText().toString());
            // The label must be at least as tall as its text layout, so both lines fit in full
            // when measured with real fonts.
            assertTrue(label.getHeight() >= label.getLayout().getHeight());
        }
    }

    @Test
    public void vehicleSettingsRowsAndSharees() throws Exception {
        logIn();
        putVehicle("CC:01", "incar", "Truck", "sharees", Arrays.asList("driver.two@mail.example.com"));
        IncarSettingsActivity activity = start(IncarSettingsActivity.class, "CC:01");

        TableLayout table = (TableLayout) view(activity, "tableLayout_pressure_settings");
        // Three axles give four rows, and row 1 holds axle 1, so one row comes before the axle
        // rows; the increase button adds a fourth axle and a fifth row.
        assertEquals(4, table.getChildCount());
        assertEquals("1", ((PressureRow) table.getChildAt(1)).getAxleId());
        view(activity, "button_number_of_axles_increase").performClick();
        assertEquals(5, table.getChildCount());

        ViewGroup sharees = (ViewGroup) view(activity, "linear_layout_sharees");
        // The single sharee gets one row, and that row has an ImageButton under ibDelete.
        assertEquals(1, sharees.getChildCount());
        assertTrue(sharees.getChildAt(0).findViewById(R.id.ibDelete) instanceof ImageButton);
    }

    @Test
    public void dialogsShowTheirViews() throws Exception {
        logIn();
        BaseDrawerActivity activity = start(BaseDrawerActivity.class, null);

        // Each DialogManager call is followed by shown(), which idles and returns the latest
        // dialog, so every check reads one view id from the layout of the dialog just opened.
        DialogManager.showLoading(activity, "Title", "Cancel", "Loading", (d, w) -> { });
        assertNotNull(shown().findViewById(R.id.progressBar_loading));
        DialogManager.showConfirm(activity, "Title", "OK", "Sure?", null, null);
        assertNotNull(shown().findViewById(R.id.textView_confirm_message));
        DialogManager.showSaveChanges(activity, "Changed", null);
        assertNotNull(shown().findViewById(R.id.textView_confirm_message));
        DialogManager.showMessage(activity, "Note", null);
        assertNotNull(shown().findViewById(R.id.textView_warning_message));
        DialogManager.showAddSharee(activity, "", email -> { });
        assertNotNull(shown().findViewById(R.id.editText_sharee_email));
        DialogManager.showRemoveSharee(activity, "driver.two@mail.example.com", email -> { });
        assertNotNull(shown().findViewById(R.id.textView_sharee_email));
        DialogManager.showPressureSetting(activity, "2", 500, 630, 460, (min, rec, max) -> { });
        assertNotNull(shown().findViewById(R.id.numberPicker_rec));
        DialogManager.showUpgrade(activity, null, null);
        assertNotNull(shown().findViewById(R.id.checkbox));
        DialogManager.showInformation(activity, null);
        // The information dialog is only checked for being shown.
        assertNotNull(shown());

        // The tutorial is a fragment added under the tag Tutorialdialog rather than a Dialog, so
        // after idling it is found through the support fragment manager.
        DialogManager.showTutorialDialog(activity, "sensor_install", v -> { });
        shadowOf(Looper.getMainLooper()).idle();
        View tutorial = activity.getSupportFragmentManager().findFragmentByTag("Tutorialdialog").getView();
        assertNotNull(tutorial.findViewById(R.id.ivtutorial));
    }
}
