// Stand-in for the availability check of Play services that DeferredLifecycleHelper uses (a Play
// services part that nothing in the app calls): status 0 when the Play services package is
// installed, else 1 (missing), and for a missing one an intent to its store page.
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // A disabled or outdated Play services package still gives 0 in this stub, while Play
        // services reports it as disabled or as needing an update.
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public Intent getErrorResolutionIntent(Context context, int status, String tag) {
        if (status == 0) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
    }
}
