// Stand-in for the lifecycle delegate type of the Play services part that DeferredLifecycleHelper belongs to (the
// deferred-lifecycle helper); nothing in the app calls it. Only the calls DeferredLifecycleHelper makes.
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LifecycleDelegate {
    void a(Activity activity, Bundle attrs, Bundle savedInstanceState);

    void a(Bundle savedInstanceState);

    View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void b(Bundle outState);

    void b();

    void c();

    void d();

    void e();

    void f();

    void g();
}
