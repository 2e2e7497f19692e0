// Stand-in for the "delegate created" callback of the Play services part that a_2 belongs to;
// nothing in the app calls it.
package com.google.android.gms.b;

public interface e<T extends c> {
    void a(T delegate);
}
