/*
 * Covers process start and the terms screen. The first test calls FoboApplication.onCreate with a
 * stored session. It checks that the "Start" counter is reset and that server changes then arrive
 * in the background. The other tests write a user document whose isAgree is missing, false or
 * true, then build TCActivity. They check the page, the drawer lock, the buttons and which screen
 * follows agree or cancel; the NewUser extra separates sign-up from a later visit.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import com.norrarix.foboultra.activities.GeneralSettingsActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.activities.TCActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.models.Fleet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.SyncGateway;

/** Jobs 1 and 3: process start with a stored session, and the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndTermsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A random address per test instance keeps this user apart from server documents left by other
     * tests.
     */
    private final String email = "driver." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example.com";

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    /**
     * With null the key is left out entirely, and that differs from false: a new user with no
     * answer goes on to first settings, while one who refused before goes to the list.
     */
    private static Map<String, Object> user(Object isAgree) {
        Map<String, Object> user = new HashMap<>();
        user.put("type", "user");
        user.put("deviceUuid", "uuid-1");
        if (isAgree != null) {
            user.put("isAgree", isAgree);
        }
        return user;
    }

    @Test
    public void processStartWithAStoredSessionKeepsPullingAndResetsStart() throws Exception {
        SyncGateway.start();
        SyncGateway.put(email, user(true));
        Session.verifySession(email, "uuid-1", "key-1");
        SharedPreferences preferences = app.getSharedPreferences("foboUltraPreference", 0);
        // The counter starts at 3 so that a reset to 0 is visible.
        preferences.edit().putInt("Start", 3).commit();

        ((FoboApplication) app).onCreate();

        // onCreate, called by hand on the already-created application, runs start-up again with
        // the session in place. The -1 default would show the key removed rather than reset.
        assertEquals(0, preferences.getInt("Start", -1));
        // A vehicle the server gets after the start arrives without any further call.
        String bda = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
        // The vehicle is owned by this user, so the background pull started by onCreate should
        // bring it.
        Map<String, Object> unit = new HashMap<>();
        unit.put("type", "incar");
        unit.put("owner", email);
        unit.put("name", "Truck");
        SyncGateway.put(bda, unit);
        // Polls up to about 60 s without idling the looper, because replication runs on its own
        // threads.
        for (int i = 0; i < 600 && DatabaseHelper.getDocument(bda).getCurrentRevision() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Truck", DatabaseHelper.getDocument(bda).getProperty("name"));
    }

    private TCActivity terms(Object isAgree, boolean newUser) throws Exception {
        Session.verifySession(email, "uuid-1", "key-1");
        // The session is verified and the user document written, and the looper idled, all before
        // the screen is built, so it reads the stored answer.
        DatabaseHelper.getDocument(email).putProperties(user(isAgree));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(app, TCActivity.class).putExtra("NewUser", newUser);
        // setup() runs the activity through resume, so the page is loaded and the buttons are laid
        // out before the assertions.
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    private Intent nextScreen() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newUserReadsTheTermsAndAgreeingOpensFirstSettings() throws Exception {
        TCActivity activity = terms(null, true);

        WebView page = activity.findViewById(R.id.wVtc);
        assertEquals("file:///android_asset/Policy2016.htm", shadowOf(page).getLastLoadedUrl());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // A user who has not agreed sees the drawer locked closed and the cancel button visible.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btCancel).getVisibility());

        activity.findViewById(R.id.btAgree).performClick();

        Intent next = nextScreen();
        assertEquals(GeneralSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The NewUser flag is passed on to the settings screen, and the agreement is stored on the
        // current account.
        assertTrue(next.getBooleanExtra("NewUser", false));
        assertEquals(true, Session.getCurrentAccount().getProperty("isAgree"));
    }

    @Test
    public void cancelRecordsTheRefusalAndLogsOut() throws Exception {
        TCActivity activity = terms(null, true);
        // The account is taken before cancel because logout clears the cached one; the held Fleet
        // must still read false afterwards.
        Fleet account = Session.getCurrentAccount();

        activity.findViewById(R.id.btCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, account.getProperty("isAgree"));
        assertFalse(Session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void newUserWhoRefusedBeforeGoesStraightToTheList() throws Exception {
        // A new user whose stored answer is false skips first settings after agreeing.
        TCActivity activity = terms(false, true);

        activity.findViewById(R.id.btAgree).performClick();

        assertEquals(IncarListActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void existingUserWhoAgreesIsStoredAsAgreed() throws Exception {
        // A later visit with a stored refusal: agreeing writes true and goes to the vehicle list.
        TCActivity activity = terms(false, false);

        activity.findViewById(R.id.btAgree).performClick();

        assertEquals(IncarListActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(true, Session.getCurrentAccount().getProperty("isAgree"));
    }

    @Test
    public void agreedUserOnlyReadsTheTerms() throws Exception {
        // Once agreed, both buttons are hidden and the drawer is unlocked.
        TCActivity activity = terms(true, false);

        assertEquals(View.GONE, activity.findViewById(R.id.btAgree).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btCancel).getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }
}
