// Stand-in for the callback that a_2 hands to its subclass (Play services part that nothing in the
// app calls): it gives the created delegate to a_2. a_2's queued steps are of a private type, so
// they cannot be replayed from here.
package com.google.android.gms.b;

class f<T extends c> implements e<T> {
    private final a_2<T> helper;

    f(a_2<T> helper) {
        this.helper = helper;
    }

    @Override
    public void a(T delegate) {
        helper.a = delegate;
    }
}
