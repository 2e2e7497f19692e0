// Stand-in for the click listener of DeferredLifecycleHelper's "Play services unavailable" button
// (Play services part that nothing in the app calls): starts the resolution intent.
package com.google.android.gms.dynamic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class ResolutionClickListener implements View.OnClickListener {
    private final Context context;
    private final Intent intent;

    ResolutionClickListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        context.startActivity(intent);
    }
}
