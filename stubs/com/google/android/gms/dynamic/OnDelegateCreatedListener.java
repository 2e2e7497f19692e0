// Stand-in for the "delegate created" callback of the Play services part that
// DeferredLifecycleHelper belongs to; nothing in the app calls it.
package com.google.android.gms.dynamic;

public interface OnDelegateCreatedListener<T extends LifecycleDelegate> {
    void onDelegateCreated(T delegate);
}
