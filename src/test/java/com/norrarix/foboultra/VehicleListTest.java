/*
 * Checks IncarListActivity's vehicle rows and its Add button. Each test signs in, stores unit
 * documents through the unit helper, opens the list and builds rows through the adapter, so rows
 * are checked whether or not they are laid out. Owned and shared units are listed, and a trailer
 * hooked to a listed unit follows it. A lone trailer known only through hookBy is left out. The
 * Add test follows the store link to the store app and then to the web page.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.app;
import static com.norrarix.foboultra.SignedIn.dialog;
import static com.norrarix.foboultra.SignedIn.nextScreen;
import static com.norrarix.foboultra.SignedIn.open;
import static com.norrarix.foboultra.SignedIn.press;
import static com.norrarix.foboultra.SignedIn.put;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.activities.IncarListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 6: the vehicle list, and job 7: "Add" sends the user to the store. */
@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {
    /**
     * Owner of the units that are not the signed-in user's.
     */
    private static final String OTHER = "owner.two@mail.example.com";

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    private static void unit(String bda, String type, String name, String owner, Object... more) throws Exception {
        // Every unit gets airpair "P-" plus its bda, the text the row's airpair view shows.
        put(bda, "type", type, "bda", bda, "name", name, "airpair", "P-" + bda, "owner", owner, "numberOfAxles", "2");
        // Extra fields go in a second put on the same id, after the base fields are written.
        if (more.length > 0) {
            put(bda, more);
        }
    }

    private static View row(ListView list, int position) {
        // With a null convert view the adapter builds a fresh row for the position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowUnitsWithTheirHookedTrailerAndATapOpensTheUnit() throws Exception {
        String email = SignedIn.logIn();
        // Alpha lists the trailer in bdas, and the trailer names Alpha as parentBda. The trailer
        // is owned by OTHER yet is listed right after Alpha.
        unit("AA0000000001", "incar", "Alpha", email, "bdas", Arrays.asList("AA0000000002"));
        unit("AA0000000002", "repeater", "Hooked", OTHER, "parentBda", "AA0000000001");
        unit("AA0000000003", "incar", "Bravo", OTHER, "sharees", Arrays.asList(email));

        IncarListActivity activity = open(IncarListActivity.class, null);
        ListView list = activity.findViewById(R.id.listView_incar_list);

        assertEquals(3, list.getAdapter().getCount());
        View main = row(list, 0);
        assertEquals("Alpha", text(main, R.id.textView_incar_list_truck_name));
        assertEquals("P-AA0000000001", text(main, R.id.textView_incar_list_truck_airpair));
        assertEquals("INCAR", text(main, R.id.textView_incar_list_truck_type));
        // The share icon is hidden on the user's own unit and shown on the hooked trailer and on
        // the unit shared by OTHER.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageView_fobo_share).getVisibility());
        View hooked = row(list, 1);
        assertEquals("Hooked", text(hooked, R.id.textView_incar_list_truck_name));
        assertEquals("REPEATER", text(hooked, R.id.textView_incar_list_truck_type));
        assertEquals(View.VISIBLE, hooked.findViewById(R.id.imageView_fobo_share).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.imageView_fobo_share).getVisibility());

        // The tap opens IncarActivity with the row's bda in the "bda" extra.
        list.performItemClick(hooked, 1, 0);

        Intent next = nextScreen();
        assertEquals(IncarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA0000000002", next.getStringExtra("bda"));
    }

    @Test
    public void aTrailerOnItsOwnIsListedOnlyWhenMineOrSharedWithMe() throws Exception {
        String email = SignedIn.logIn();
        unit("BB0000000001", "repeater", "Mine", email);
        unit("BB0000000002", "repeater", "Shared", OTHER, "sharees", Arrays.asList(email));
        // hookBy alone, without sharees or a parent, does not get the trailer listed.
        unit("BB0000000003", "repeater", "Seen", OTHER, "hookBy", Arrays.asList(email));

        ListView list = open(IncarListActivity.class, null).findViewById(R.id.listView_incar_list);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.textView_incar_list_truck_name));
        }
        assertEquals(Arrays.asList("Mine", "Shared"), names);
    }

    @Test
    public void aUnitWithoutItsAddressLeavesTheOtherRowsShown() throws Exception {
        String email = SignedIn.logIn();
        unit("EE0000000001", "incar", "Alpha", email);
        // This document has no bda field, yet both rows show.
        put("EE0000000002", "type", "incar", "name", "Bravo", "owner", email, "numberOfAxles", "2");

        ListView list = open(IncarListActivity.class, null).findViewById(R.id.listView_incar_list);

        assertEquals(2, list.getAdapter().getCount());
        // getChildAt reads a laid-out child rather than a fresh adapter row.
        assertEquals("Alpha", text(list.getChildAt(0), R.id.textView_incar_list_truck_name));
    }

    @Test
    public void addOpensTheStoreAppOrElseTheStoreWebPage() throws Exception {
        SignedIn.logIn();
        IncarListActivity activity = open(IncarListActivity.class, null);

        activity.findViewById(R.id.fab).performClick();
        // The positive button of the dialog opened by the fab starts the market link.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.example.incarapp2"), nextScreen().getData());

        // Without a store app only a browser takes the link.
        shadowOf(app()).checkActivities(true);
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.example.incarapp2");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        activity.findViewById(R.id.fab).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(page, nextScreen().getData());
    }
}
