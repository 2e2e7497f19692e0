/*
 * Shows app dialogs through one static slot so that a new dialog replaces the old one. Each show
 * method dismisses whatever currentDialog holds, builds a new fragment, stores it, then shows it
 * on the activity's fragment manager. The dismiss and update methods act only when the slot holds
 * the matching dialog type. Loading, information and warning dialogs are made non-cancelable, and
 * the others keep the fragment default. Tutorials use a second slot and the support fragment
 * manager, so a tutorial and a regular dialog can be on screen together without either replacing
 * the other.
 */
package com.norrarix.foboultra.ble;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.dialog.AddShareeDialog;
import com.norrarix.foboultra.dialog.CheckboxDialog;
import com.norrarix.foboultra.dialog.ConfirmDialog;
import com.norrarix.foboultra.dialog.SaveChangesDialog;
import com.norrarix.foboultra.dialog.InformationDialog;
import com.norrarix.foboultra.dialog.LoadingDialog;
import com.norrarix.foboultra.dialog.PressureSettingDialog;
import com.norrarix.foboultra.dialog.RemoveShareeDialog;
import com.norrarix.foboultra.dialog.TutorialDialog;
import com.norrarix.foboultra.dialog.VehicleSelectDialog;
import com.norrarix.foboultra.dialog.WarningDialog;

public class DialogManager {

    /**
     * We store the currently displayed dialog globally so that we can replace the current dialog with a new one
     * and not create multiple dialogs stacked on top of each other.
     * The newly created dialog will dismiss the current dialog and replace the reference.
     */
    private static DialogFragment currentDialog;

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showLoading(Context activity, String title, String message, String buttonText, DialogInterface.OnClickListener listener){
        // Any exception from dismissing the previous dialog is printed and ignored, so the new
        // dialog is still created and shown.
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // The reference is replaced before show, so setLoadingMessage and setLoadingProgress reach
        // this instance at once.
        currentDialog = LoadingDialog.newInstance(title, message, buttonText, listener);
        // Non-cancelable, so back presses and taps outside do not close it. dismissLoading or the
        // next show call in this class closes it.
        currentDialog.setCancelable(false);
        // Throws ClassCastException if the context is not a BaseDrawerActivity. The tag only
        // labels the fragment inside the manager.
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "LoadingDialog");

    }

    /**
     * Does nothing once another dialog type has replaced the loader, so a late call cannot close a
     * newer dialog. The reference is not cleared, so the slot still holds the dismissed loader
     * afterwards.
     */
    public static void dismissLoading() {
        if(currentDialog != null && currentDialog instanceof LoadingDialog){
            try {
                currentDialog.dismiss();
            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }


    /**
     * Acts only when an InformationDialog is in the slot. There is no try/catch here, so an
     * exception from dismiss reaches the caller.
     */
    public static void dismissInformation() {
        if(currentDialog != null && currentDialog instanceof InformationDialog){
            currentDialog.dismiss();
        }
    }
    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showInformation(Context activity, DialogInterface.OnClickListener listener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        currentDialog = InformationDialog.newInstance(listener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "InformationDialog");

    }


    /**
     * Ignored unless the slot holds a LoadingDialog, so updates that arrive after another dialog
     * took the slot are dropped.
     */
    public static void setLoadingMessage(String message){
        if(currentDialog != null && currentDialog instanceof LoadingDialog){
           ((LoadingDialog)currentDialog).setMessage(message);
        }
    }

    /**
     * Uses the same type guard as setLoadingMessage. The counts pass through unchanged, so 3 of 10
     * is sent as (3, 10).
     */
    public static void setLoadingProgress(int current, int total){
        if(currentDialog != null && currentDialog instanceof LoadingDialog){
            ((LoadingDialog)currentDialog).setProgress(current, total);
        }
    }

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showMessage(Context activity, String message, DialogInterface.OnClickListener listener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // Plain messages use WarningDialog, and showTutorial also lands here.
        currentDialog = WarningDialog.newInstance(message, listener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "WarningDialog");

    }

    /**
     * Callers of this name pass a message text, not a tutorial type, so it shows as a message with
     * the listener on OK. Tutorials go through showTutorialDialog.
     */
    public static void showTutorial(Context activity, String message, DialogInterface.OnClickListener listener){
        showMessage(activity, message, listener);
    }

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showConfirm(Context activity, String title, String message, String buttonText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // There is no setCancelable call, so the confirm dialog keeps the DialogFragment default
        // of being cancelable.
        currentDialog = ConfirmDialog.newInstance(title, message, buttonText, positiveListener, negativeListener);
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "ConfirmDialog");

    }



    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showAddSharee(Context activity, String allowedDomain, AddShareeDialog.ShareeAddedListener listener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // allowedDomain goes to the dialog unchanged; this class does no email checking itself.
        currentDialog = AddShareeDialog.newInstance(allowedDomain, listener);
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "AddShareeDialog");

    }

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showRemoveSharee(Context activity, String  email, RemoveShareeDialog.RemoveShareeListener listener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        currentDialog = RemoveShareeDialog.newInstance(email, listener);
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "RemoveShareeDialog");

    }

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showPressureSetting(Context activity, String axleId, int rec, int max, int min, PressureSettingDialog.PressureSetListener listener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // newInstance takes min before rec and max, which differs from this method's
        // parameter order.
        currentDialog = PressureSettingDialog.newInstance(axleId, min, rec, max, listener);
        // With rec 35, max 40 and min 30, newInstance receives (axleId, 30, 35, 40, listener).
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "PressureSettingDialog");

    }

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showSaveChanges(Context activity, String  axleSettings, DialogInterface.OnClickListener listener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        currentDialog = SaveChangesDialog.newInstance(axleSettings, listener);
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "SaveChangesDialog");

    }

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showRadioSelection(Context activity, String[] options, int selected, VehicleSelectDialog.VehicleSelectListener listener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        currentDialog = VehicleSelectDialog.newInstance(options, selected, listener);
        // The tag differs from the method and class names, but it only labels the fragment.
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "SaveRadioSelectionDialog");

    }

    /**
     * Instantiates, shows and caches currently showing dialog
     */
    public static void showUpgrade(Context activity, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // The upgrade prompt is a CheckboxDialog with separate yes and no listeners.
        currentDialog = CheckboxDialog.newInstance(yesListener, noListener);
        currentDialog.show(((BaseDrawerActivity)activity).getFragmentManager(), "UpgradeDialog");

    }

    /**
     * Holds tutorials apart from currentDialog, so tutorial steps replace each other without
     * touching the regular dialog.
     */
    private static TutorialDialog currentTutorial;

    /**
     * Each call replaces the previous tutorial step. Unlike the other show methods it uses
     * getSupportFragmentManager, and the step cannot be closed by back presses or outside taps.
     */
    public static void showTutorialDialog(Context activity, String tutorialText, View.OnClickListener onNextCallback){

        if(currentTutorial != null){
            try {
                currentTutorial.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        currentTutorial = TutorialDialog.newInstance(tutorialText, onNextCallback);
        currentTutorial.setCancelable(false);
        currentTutorial.show(((BaseDrawerActivity)activity).getSupportFragmentManager(), "Tutorialdialog");

    }

    public static void dismissTutorial() {
        // The instanceof test always holds for a non-null TutorialDialog field, so this is really
        // a null check. The reference stays set after dismissing.
        if(currentTutorial != null && currentTutorial instanceof TutorialDialog){
            currentTutorial.dismiss();
        }

    }
}
