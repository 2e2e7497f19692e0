// Stand-in for the lifecycle delegate type of the Play services part that DeferredLifecycleHelper
// belongs to; nothing in the app calls it. Only the calls DeferredLifecycleHelper makes.
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LifecycleDelegate {
    void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState);

    void onCreate(Bundle savedInstanceState);

    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onStart();

    void onResume();

    void onStop();

    void onDestroyView();

    void onDestroy();

    void onLowMemory();
}
