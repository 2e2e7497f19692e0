package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.ble.DialogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private BaseDrawerActivity activity;
    private int clicks;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        clicks = 0;
    }

    private AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void informationShowsAndCallsItsListener() {
        DialogManager.showInformation(activity, (dialog, which) -> clicks++);
        AlertDialog dialog = shownDialog();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("InformationDialog"));

        pressOk(dialog);
        assertEquals(1, clicks);
    }

    @Test
    public void messageShowsItsTextAndCallsItsListener() {
        DialogManager.showMessage(activity, "Unit not found", (dialog, which) -> clicks++);
        AlertDialog dialog = shownDialog();
        assertEquals("Unit not found", ((TextView) dialog.findViewById(R.id.textView_warning_message)).getText().toString());

        pressOk(dialog);
        assertEquals(1, clicks);
    }

    @Test
    public void messageTextGivenToShowTutorialShowsAsMessage() {
        DialogManager.showTutorial(activity, "No network", (dialog, which) -> clicks++);
        AlertDialog dialog = shownDialog();
        assertEquals("No network", ((TextView) dialog.findViewById(R.id.textView_warning_message)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Tutorialdialog"));

        pressOk(dialog);
        assertEquals(1, clicks);
    }

    @Test
    public void tutorialTypeShowsTheTutorial() {
        DialogManager.showTutorialDialog(activity, "install", view -> clicks++);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Tutorialdialog"));
        assertNull(activity.getFragmentManager().findFragmentByTag("WarningDialog"));
    }
}
