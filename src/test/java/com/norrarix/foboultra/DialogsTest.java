/*
 * Shows each DialogManager dialog on a BaseDrawerActivity and presses its buttons, counting
 * listener calls in clicks. Dialogs are added through fragment managers, so every check idles the
 * main looper before looking them up. The last test recreates the screen after each dialog: a
 * dialog brought back without its listeners must be removed, and no listener may fire.
 */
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
import com.norrarix.foboultra.dialog.AddShareeDialog;
import com.norrarix.foboultra.dialog.PressureSettingDialog;
import com.norrarix.foboultra.dialog.RemoveShareeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private BaseDrawerActivity activity;
    /**
     * Incremented by every listener the tests pass in; reset to zero before each test.
     */
    private int clicks;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        clicks = 0;
    }

    /**
     * Idles so the dialog fragment is attached and shown, then returns the latest dialog, which
     * must be a showing AlertDialog.
     */
    private AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Clicks the positive button and idles, so the listener and the dismissal both run.
     */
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
        // Given message text, showTutorial shows the warning message dialog, and no Tutorialdialog
        // is added to the support fragment manager.
        DialogManager.showTutorial(activity, "No network", (dialog, which) -> clicks++);
        AlertDialog dialog = shownDialog();
        assertEquals("No network", ((TextView) dialog.findViewById(R.id.textView_warning_message)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Tutorialdialog"));

        pressOk(dialog);
        assertEquals(1, clicks);
    }

    @Test
    public void tutorialTypeShowsTheTutorial() {
        // The "install" type adds the tutorial to the support fragment manager and shows no
        // warning dialog.
        DialogManager.showTutorialDialog(activity, "install", view -> clicks++);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Tutorialdialog"));
        assertNull(activity.getFragmentManager().findFragmentByTag("WarningDialog"));
    }

    @Test
    public void aDialogRecreatedWithoutItsCallersListenersClosesInsteadOfOfferingDeadButtons() {
        // A separate controller so the screen can be recreated; screen.get() returns the new
        // instance after each recreate.
        ActivityController<BaseDrawerActivity> screen = Robolectric.buildActivity(BaseDrawerActivity.class).setup();
        DialogInterface.OnClickListener click = (dialog, which) -> clicks++;
        AddShareeDialog.ShareeAddedListener added = sharee -> clicks++;
        RemoveShareeDialog.RemoveShareeListener removed = sharee -> clicks++;
        PressureSettingDialog.PressureSetListener set = (min, rec, max) -> clicks++;
        // shows and tags are parallel: the dialog started by shows[i] is looked up under tags[i].
        Runnable[] shows = {
                () -> DialogManager.showConfirm(screen.get(), "Warning", "Go", "Open the store?", click, click),
                () -> DialogManager.showAddSharee(screen.get(), "", added),
                () -> DialogManager.showRemoveSharee(screen.get(), "friend@mail.example.com", removed),
                () -> DialogManager.showPressureSetting(screen.get(), "1", 500, 630, 460, set),
                () -> DialogManager.showSaveChanges(screen.get(), "Discard the changes?", click),
                () -> DialogManager.showUpgrade(screen.get(), click, click)};
        String[] tags = {"ConfirmDialog", "AddShareeDialog", "RemoveShareeDialog", "PressureSettingDialog", "SaveChangesDialog", "UpgradeDialog"};
        for (int i = 0; i < shows.length; i++) {
            shows[i].run();
            shownDialog();
            // After recreation the fragment would lack the listeners passed in, so it must be
            // absent from the new activity's fragment manager.
            screen.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(tags[i], screen.get().getFragmentManager().findFragmentByTag(tags[i]));
        }
        DialogManager.showTutorialDialog(screen.get(), "install", view -> clicks++);
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("Tutorialdialog"));
        // No listener ran during any recreation, so clicks stays 0.
        assertEquals(0, clicks);
    }
}
