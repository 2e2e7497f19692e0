/*
 * Exercises the sharee list of IncarSettingsActivity. The add button opens a dialog whose e-mail
 * field is checked; an accepted address becomes a row in linear_layout_sharees. A row can be
 * removed through a confirmation dialog. ivSave writes the sharees list into the vehicle document,
 * and onServer then waits until the server copy holds it. Each test starts from SignedIn.logIn and
 * a vehicle keyed by a random bda.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.dialog;
import static com.norrarix.foboultra.SignedIn.onServer;
import static com.norrarix.foboultra.SignedIn.open;
import static com.norrarix.foboultra.SignedIn.press;
import static com.norrarix.foboultra.SignedIn.properties;
import static com.norrarix.foboultra.SignedIn.pull;
import static com.norrarix.foboultra.SignedIn.put;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.SyncGateway;

/** Job 11: sharing a vehicle with another e-mail and taking it back, through the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * The vehicle id is random per test instance and the friend's address is built from it, so no
     * two tests share a sharee.
     */
    private final String bda = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    private final String friend = "friend." + bda.toLowerCase() + "@mail.example.com";

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    /**
     * Returns key/value pairs for put or properties; sharees gets a fresh ArrayList on each call.
     */
    private Object[] vehicle(String owner, String... sharees) {
        return new Object[]{"type", "incar", "bda", bda, "vehicleType", "Truck", "name", "Blue Truck", "airpair", "P-1",
                "owner", owner, "numberOfAxles", "2", "sharees", new ArrayList<>(Arrays.asList(sharees))};
    }

    private static void add(IncarSettingsActivity activity, String email) {
        // R.id.button opens the add dialog. The address is typed into its field and confirmed with
        // the positive button.
        activity.findViewById(R.id.button).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_sharee_email)).setText(email);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static ViewGroup rows(IncarSettingsActivity activity) {
        return activity.findViewById(R.id.linear_layout_sharees);
    }

    @Test
    public void aShareeAddedAndSavedGetsTheVehicleOnTheirNextPull() throws Exception {
        String email = SignedIn.logIn();
        put(bda, vehicle(email));
        IncarSettingsActivity activity = open(IncarSettingsActivity.class, bda);

        add(activity, friend);
        // The added sharee exists only on screen until ivSave writes it into the document.
        activity.findViewById(R.id.ivSave).performClick();

        List<String> shared = Collections.singletonList(friend);
        assertEquals(shared, DatabaseHelper.getDocument(bda).getProperty("sharees"));
        // The saved list reaches the server by replication, not at once, so onServer polls until
        // the server copy holds the same list.
        assertEquals(shared, onServer(bda, "sharees", shared).get("sharees"));
        SignedIn.logOut();
        // To switch users, the friend becomes a known user on the server with its own device UUID.
        // Their pull must bring the shared vehicle with the original owner unchanged.
        SyncGateway.put(friend, properties(null, "type", "user", "deviceUuid", "uuid-2"));
        Session.verifySession(friend, "uuid-2", "key-2");
        pull();
        assertEquals(email, DatabaseHelper.getDocument(bda).getProperty("owner"));
    }

    @Test
    public void anInvalidAddressMyOwnAndOneAlreadySharedAreRefused() throws Exception {
        String email = SignedIn.logIn();
        put(bda, vehicle(email, friend));
        IncarSettingsActivity activity = open(IncarSettingsActivity.class, bda);

        // Each pair is an address and the warning it must raise: one without an @, the user's own
        // address, and one already in sharees.
        for (String[] refused : new String[][]{{"friend.mail.example.com", activity.getString(R.string.dialog_text_valid_email_warning)},
                {email, activity.getString(R.string.dialog_text_own_email_warning)},
                {friend, activity.getString(R.string.dialog_text_existing_email_warning)}}) {
            add(activity, refused[0]);
            assertEquals(refused[1], ((TextView) dialog().findViewById(R.id.textView_warning_message)).getText().toString());
            // The positive button dismisses the warning, and the only row left is the friend the
            // vehicle started with.
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(1, rows(activity).getChildCount());
        }
    }

    @Test
    public void removedShareesAreLeftOutOnSave() throws Exception {
        String email = SignedIn.logIn();
        String other = "other." + friend;
        // This vehicle is put on the server and pulled rather than written locally, so the local
        // copy starts from a server revision.
        SyncGateway.put(bda, properties(null, vehicle(email, friend)));
        pull();
        IncarSettingsActivity activity = open(IncarSettingsActivity.class, bda);

        // The first row's ibDelete opens a confirmation that names the sharee's address.
        rows(activity).getChildAt(0).findViewById(R.id.ibDelete).performClick();
        AlertDialog confirm = dialog();
        assertEquals(activity.getString(R.string.dialog_text_remove_sharee, friend),
                ((TextView) confirm.findViewById(R.id.textView_sharee_email)).getText().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // One added in this visit and taken back before saving is not shared either.
        add(activity, other);
        // After the first row was removed, the newly added address is the first row. Tapping the
        // row itself also offers its removal, leaving no rows.
        rows(activity).getChildAt(0).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(activity).getChildCount());
        activity.findViewById(R.id.ivSave).performClick();

        List<?> none = new ArrayList<>();
        // Saving with no rows stores an empty list, not a missing key, both locally and on the
        // server.
        assertEquals(none, DatabaseHelper.getDocument(bda).getProperty("sharees"));
        assertEquals(none, onServer(bda, "sharees", none).get("sharees"));
    }
}
