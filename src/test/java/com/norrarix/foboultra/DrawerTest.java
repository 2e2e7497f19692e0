/*
 * Opens the vehicle list while signed in through SignedIn, picks drawer items and inspects the
 * intents the app starts. The feedback item builds a chooser around a mail intent that carries the
 * user's email in its text and four log files shared through the app's file provider; one file is
 * a dump of the local documents. The firmware and trip record items start their screens, and the
 * firmware screen checks its own drawer item. tearDown logs out after each test.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.app;
import static com.norrarix.foboultra.SignedIn.nextScreen;
import static com.norrarix.foboultra.SignedIn.open;
import static com.norrarix.foboultra.SignedIn.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;

import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.activities.FirmwareActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.TrackingRecordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 22: feedback mail with the logs, and job 26: the firmware and trip record screens, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    /**
     * Runs the drawer item's action as a tap would, then idles so the started activity is
     * recorded.
     */
    private static void select(BaseDrawerActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        SignedIn.idle();
    }

    @Test
    public void feedbackMailsSupportTheDocumentDumpAndTheLogs() throws Exception {
        String email = SignedIn.logIn();
        // A vehicle owned by the signed-in user gives the dump a document with a name property to
        // check.
        put("EE0000000001", "type", "incar", "bda", "EE0000000001", "name", "Blue Truck", "airpair", "P-1", "owner", email);
        IncarListActivity activity = open(IncarListActivity.class, null);

        select(activity, R.id.nav_feedback);

        Intent chooser = nextScreen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@feedback.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Email: " + email + "\n"));
        List<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> files = new ArrayList<>();
        // Every attachment Uri must use the app package as its authority, and the files must come
        // in the order asserted below.
        for (Uri uri : logs) {
            assertEquals("com.norrarix.foboultra", uri.getAuthority());
            files.add(uri.getLastPathSegment());
        }
        assertEquals(List.of("doclog.csv", "rssiLog.csv", "mobileRssiLog.csv", "connectionLog.csv"), files);
        // The mail app reads them through the app's file provider.
        assertNotNull(app().getContentResolver().getType(logs.get(0)));
        // The dump holds a "DOC,EE0000000001" line for the vehicle and a line ending ",name,Blue
        // Truck" for its name property.
        String dump = new String(Files.readAllBytes(new File(app().getExternalFilesDir(null), "doclog.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(dump.contains("DOC,EE0000000001\n"));
        assertTrue(dump.contains(",name,Blue Truck\n"));
    }

    @Test
    public void firmwareAndTripRecordOpenFromTheDrawer() throws Exception {
        SignedIn.logIn();
        IncarListActivity activity = open(IncarListActivity.class, null);

        // Each item starts its screen, and nextScreen takes each started intent in turn.
        select(activity, R.id.nav_tracking);
        assertEquals(TrackingRecordActivity.class.getName(), nextScreen().getComponent().getClassName());
        select(activity, R.id.nav_firmware);
        Intent firmware = nextScreen();
        assertEquals(FirmwareActivity.class.getName(), firmware.getComponent().getClassName());

        // Opened directly, the firmware screen checks nav_firmware in its drawer.
        FirmwareActivity screen = open(FirmwareActivity.class, null);
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_firmware).isChecked());
    }
}
