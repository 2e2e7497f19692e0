/*
 * Checks Session's login state against the account document in the local DatabaseHelper database.
 * verifySession stores the e-mail, device UUID and secret key. getCurrentAccount builds a Fleet
 * from the stored user document and caches it. logout clears the session, deletes the database and
 * starts LoginActivity. Each test writes the user document itself, and tearDown calls
 * SignedIn.logOut so the next test starts logged out.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.properties;
import static com.norrarix.foboultra.SignedIn.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.couchbase.lite.Document;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.models.Fleet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String EMAIL = "driver.one@mail.example.com";

    /**
     * Writes the user document straight into the local database under the e-mail id. Idling the
     * main looper afterwards runs any work that write posted before the test reads the account.
     */
    private void storeAccount() throws Exception {
        DatabaseHelper.getDocument(EMAIL).putProperties(properties(null, "type", "user", "deviceUuid", "uuid-1", "isAgree", true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    @Test
    public void verifiedSessionIsLoggedInAndOpensTheAccount() throws Exception {
        assertFalse(Session.isLoggedIn());
        assertNull(Session.getCurrentAccount());

        // verifySession succeeds before any user document exists, so being logged in depends on
        // the stored credentials, not on the document.
        assertTrue(Session.verifySession(EMAIL, "uuid-1", "key-1"));
        storeAccount();
        // A blank id in the stored vehicle list is skipped when the account is built.
        put(EMAIL, "incars", Arrays.asList(null, "", "A1B2C3D4E5F6"));

        assertTrue(Session.isLoggedIn());
        assertEquals("uuid-1", Session.getDeviceUuid());
        assertEquals("key-1", Session.getSecretKey());
        Fleet account = Session.getCurrentAccount();
        assertEquals(EMAIL, account.getId());
        assertEquals(true, account.getProperty("isAgree"));
        // The account is cached: a second call returns the same Fleet instance rather than
        // building a new one.
        assertSame(account, Session.getCurrentAccount());
        // null is dropped as well as the blank, so the three stored entries give a list of one
        // Incar.
        assertEquals(1, account.getIncars().size());
        assertEquals("A1B2C3D4E5F6", account.getIncars().get(0).getId());
    }

    @Test
    public void emptyCredentialsAreRefused() {
        // An empty secret key makes verifySession return false and stores no e-mail, so a
        // half-filled session never counts as logged in.
        assertFalse(Session.verifySession(EMAIL, "uuid-1", ""));
        assertFalse(Session.isLoggedIn());
        assertNull(Session.getEmail());
    }

    @Test
    public void logoutDeletesTheDatabaseAndShowsLogin() throws Exception {
        Session.verifySession(EMAIL, "uuid-1", "key-1");
        storeAccount();
        Session.getCurrentAccount();
        Session.saveToken("push-token");

        Session.logout();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Session.isLoggedIn());
        assertNull(Session.getEmail());
        assertNull(Session.getCurrentAccount());
        // The push token survives logout, while the e-mail and the cached account are cleared.
        assertEquals("push-token", Session.getToken());
        Document document = DatabaseHelper.getDocument(EMAIL);
        // A fresh handle on the same id has no current revision, so the account document went with
        // the deleted database.
        assertNull(document.getCurrentRevision());

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the two flags checks only that both are set, whatever other flags the
        // intent also carries.
        assertEquals(flags, next.getFlags() & flags);
    }
}
