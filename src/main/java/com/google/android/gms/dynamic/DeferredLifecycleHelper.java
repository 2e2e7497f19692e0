package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Until a is set, each lifecycle call is queued in c with a step number from 0 to 4 and a(d_3) is
 * called; afterwards calls go straight to a.
 */
public abstract class DeferredLifecycleHelper<T extends LifecycleDelegate> {
    T a;
    Bundle b;
    LinkedList<a_3> c;
    private final OnDelegateCreatedListener<T> d_3 = new DelegateCreatedCallback(this);

    public T a() {
        return a;
    }

    private final void a(int i) {
        // Drops steps numbered i or higher from the tail only; [0,1,2,4] with i=2 leaves [0,1].
        while (!c.isEmpty() && c.getLast().a() >= i) {
            c.removeLast();
        }
    }

    private final void a(Bundle savedinstanceState, a_3 childState) {
        if (a != null) {
            childState.a(a);
        } else {
            if (c == null) {
                c = new LinkedList();
            }
            c.add(childState);
            // The first saved state is cloned and later ones merged in, later keys overwriting.
            if (savedinstanceState != null) {
                if (b == null) {
                    b = (Bundle) savedinstanceState.clone();
                } else {
                    b.putAll(savedinstanceState);
                }
            }
            a(d_3);
        }
    }

    public void a(final Activity activity, final Bundle bundle, final Bundle bundle2) {
        a(bundle2, new a_3() {
            public int a() {
                return 0;
            }

            public void a(LifecycleDelegate lazyloaddelegate) {
                a.a(activity, bundle, bundle2);
            }
        });
    }

    public void a(Bundle bundle) {
        a(bundle, new a_3() {
            public int a() {
                return 1;
            }

            public void a(LifecycleDelegate lazyloaddelegate) {
                a.a(bundle);
            }
        });
    }

    public View a(LayoutInflater layoutinflater, ViewGroup group, Bundle bundle) {
        // Returned at once; the queued step clears it before adding the delegate's view, so
        // placeholder or earlier content is replaced, not stacked.
        final FrameLayout frameLayout = new FrameLayout(layoutinflater.getContext());
        final LayoutInflater layoutInflater = layoutinflater;
        final ViewGroup viewGroup = group;
        final Bundle bundle2 = bundle;
        final Bundle bundle3 = bundle;
        a(bundle3, new a_3() {
            public int a() {
                return 2;
            }

            public void a(LifecycleDelegate lazyloaddelegate) {
                frameLayout.removeAllViews();
                frameLayout.addView(a.a(layoutInflater, viewGroup, bundle2));
            }
        });
        // Still no delegate, so placeholder content fills the holder meanwhile.
        if (a == null) {
            a(frameLayout);
        }
        return frameLayout;
    }

    protected void a(FrameLayout frameLayout) {
        b(frameLayout);
    }

    /**
     * Shows a message for checker's status and, only when checker returns an intent, a button that
     * starts it.
     */
    public static void b(FrameLayout frameLayout) {
        com.google.android.gms.common.GoogleApiAvailability checker = com.google.android.gms.common.GoogleApiAvailability.a();
        Context context = frameLayout.getContext();
        int status = checker.a(context);
        String messageText = com.google.android.gms.common.internal.ConnectionErrorMessages.c(context, status);
        String buttonText = com.google.android.gms.common.internal.ConnectionErrorMessages.e(context, status);
        LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
        linearLayout.setOrientation(1);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        frameLayout.addView(linearLayout);
        TextView textView = new TextView(frameLayout.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        textView.setText(messageText);
        linearLayout.addView(textView);
        Intent resolutionIntent = checker.a(context, status, null);
        if (resolutionIntent != null) {
            Button button = new Button(context);
            button.setId(16908313);
            button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            button.setText(buttonText);
            linearLayout.addView(button);
            button.setOnClickListener(new ResolutionClickListener(context, resolutionIntent));
        }
    }

    public void b() {
        a(null, new a_3() {
            public int a() {
                return 3;
            }

            public void a(LifecycleDelegate lazyloaddelegate) {
                a.b();
            }
        });
    }

    public void c() {
        a(null, new a_3() {
            public int a() {
                return 4;
            }

            public void a(LifecycleDelegate lazyloaddelegate) {
                a.c();
            }
        });
    }

    public void d() {
        if (a != null) {
            a.c();
        } else {
            // Without a delegate, d, e, f and g drop queued steps from 4, 3, 2 and 1 up.
            a(4);
        }
    }

    public void e() {
        if (a != null) {
            a.d();
        } else {
            a(3);
        }
    }

    public void f() {
        if (a != null) {
            a.e();
        } else {
            a(2);
        }
    }

    public void g() {
        if (a != null) {
            a.f();
        } else {
            a(1);
        }
    }

    public void b(Bundle bundle) {
        if (a != null) {
            a.b(bundle);
        } else if (b != null) {
            bundle.putAll(b);
        }
    }

    public void h() {
        // Nothing is queued here; without a delegate the call is dropped.
        if (a != null) {
            a.g();
        }
    }

    protected abstract void a(OnDelegateCreatedListener<T> callback);

    // A queued lifecycle step, replayed once the delegate exists
    private interface a_3 {
        int a();

        void a(LifecycleDelegate delegate);
    }
}
