/*
 * Checks the tutorial dialog that DialogManager shows for the "install" key on a
 * BaseDrawerActivity. The test pages forward with Next to the last step, goes back once with Prev,
 * then ticks the checkbox and presses Done. It checks which buttons show at each step, that the
 * finish callback runs once and that the choice is saved to preferences.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.ble.DialogManager;
import com.norrarix.foboultra.dialog.TutorialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogTest {
    /**
     * Counts calls of the finish callback passed to showTutorialDialog.
     */
    private int finished;

    @Test
    public void installTutorialPagesThroughItsStepsAndSavesTheCheckbox() {
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        DialogManager.showTutorialDialog(activity, "install", v -> finished++);
        // Idling the main looper lets the fragment transaction commit, so the dialog can be found
        // by tag and has a view.
        shadowOf(Looper.getMainLooper()).idle();

        TutorialDialog dialog = (TutorialDialog) activity.getSupportFragmentManager().findFragmentByTag("Tutorialdialog");
        View view = dialog.getView();
        String[] details = activity.getResources().getStringArray(R.array.install_details);
        ViewPager pager = view.findViewById(R.id.viewPager);
        // The install tutorial uses the title at index 1 and has one page per install_details
        // entry.
        assertEquals(activity.getResources().getStringArray(R.array.tutorial_titles)[1],
                ((TextView) view.findViewById(R.id.tvTutorialTitle)).getText().toString());
        assertEquals(details.length, pager.getAdapter().getCount());
        assertEquals(details[0], ((TextView) pager.findViewById(R.id.tvTutorialMessage)).getText().toString());

        Button next = view.findViewById(R.id.btNext);
        Button done = view.findViewById(R.id.btDone);
        Button prev = view.findViewById(R.id.btPREV);
        // Next shows on every page but the last, where Done replaces it. The Prev check below
        // needs at least two detail entries.
        for (int page = 1; page < details.length; page++) {
            assertEquals(View.VISIBLE, next.getVisibility());
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(activity.getString(R.string.menu_prev), prev.getText().toString());
        }
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());

        prev.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(details.length - 2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, next.getVisibility());

        ((CheckBox) view.findViewById(R.id.ckDefault)).setChecked(true);
        done.performClick();
        assertEquals(1, finished);
        // dismissTutorial removes the dialog, and the ticked box has been stored as
        // Tutorial_install in Pref_Tutorial.
        DialogManager.dismissTutorial();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertTrue(activity.getSharedPreferences("Pref_Tutorial", Context.MODE_PRIVATE).getBoolean("Tutorial_install", false));
    }
}
