// Stand-in for the error texts of the Play services availability check that
// DeferredLifecycleHelper shows (a Play services part that nothing in the app calls): the message
// and the button text for a status.
package com.google.android.gms.common.internal;

import android.content.Context;

public class ConnectionErrorMessages {
    public static String getErrorMessage(Context context, int status) {
        // Fixed English text, while Play services reads localized strings from its resources.
        return status == 1 ? "Google Play services is not installed." : "Google Play services is not available (" + status + ").";
    }

    public static String getErrorDialogButtonMessage(Context context, int status) {
        return status == 1 ? "Install" : "Open";
    }
}
