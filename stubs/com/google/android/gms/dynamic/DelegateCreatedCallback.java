// Stand-in for the callback that DeferredLifecycleHelper hands to its subclass (Play services part
// that nothing in the app calls): it gives the created delegate to DeferredLifecycleHelper. Its
// queued steps are of a private type, so they cannot be replayed from here.
package com.google.android.gms.dynamic;

class DelegateCreatedCallback<T extends LifecycleDelegate> implements OnDelegateCreatedListener<T> {
    private final DeferredLifecycleHelper<T> helper;

    DelegateCreatedCallback(DeferredLifecycleHelper<T> helper) {
        this.helper = helper;
    }

    @Override
    public void onDelegateCreated(T delegate) {
        helper.delegate = delegate;
    }
}
