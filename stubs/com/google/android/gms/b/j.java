// Stand-in for the click listener of a_2's "Play services unavailable" button (Play services part
// that nothing in the app calls): starts the resolution intent.
package com.google.android.gms.b;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class j implements View.OnClickListener {
    private final Context context;
    private final Intent intent;

    j(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        context.startActivity(intent);
    }
}
