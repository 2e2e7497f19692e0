/*
 * Forwards Activity or Fragment lifecycle calls to a delegate that may only exist later. Each
 * start-up call, while no delegate exists, becomes a QueuedStep, and createDelegate is asked again
 * through the one shared listener. The teardown calls never queue anything; they trim the tail of
 * the queue, so only steps still in force are waiting when the delegate comes. onCreateView
 * returns a holder at once and fills it when its step runs, with placeholder content until then.
 * Subclasses supply createDelegate, and the listener handed to it is built on this helper.
 */
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.ConnectionErrorMessages;

import java.util.LinkedList;

/**
 * Until delegate is set, each lifecycle call is queued in queuedSteps with a state from 0 to 4 and
 * createDelegate(onDelegateCreatedListener) is called; afterwards calls go straight to delegate.
 */
public abstract class DeferredLifecycleHelper<T extends LifecycleDelegate> {
    /**
     * Null until the delegate is created; every entry point tests it to choose between running at
     * once and queueing or dropping.
     */
    T delegate;
    /**
     * Merged saved-instance-state arguments of the queued calls; onSaveInstanceState passes this
     * on while no delegate exists.
     */
    Bundle savedState;
    /**
     * Created lazily by the first queued call and filled in call order, so states normally rise
     * from head to tail, which dropStepsFrom relies on when it trims only from the end.
     */
    LinkedList<QueuedStep> queuedSteps;
    /**
     * One listener instance goes to every createDelegate call, so repeated requests all report
     * back through the same object.
     */
    private final OnDelegateCreatedListener<T> onDelegateCreatedListener = new DelegateCreatedCallback<>(this);

    public T getDelegate() {
        return delegate;
    }

    private final void dropStepsFrom(int state) {
        // Drops steps with a state of state or higher from the tail only; [0,1,2,4] with 2 leaves [0,1].
        while (!queuedSteps.isEmpty() && queuedSteps.getLast().getState() >= state) {
            queuedSteps.removeLast();
        }
    }

    /**
     * Runs the step now when a delegate exists; otherwise it queues the step, keeps its state and
     * requests the delegate again, so createDelegate runs once per queued call until one succeeds.
     */
    private final void runOrQueue(Bundle savedInstanceState, QueuedStep step) {
        if (delegate != null) {
            step.run(delegate);
        } else {
            if (queuedSteps == null) {
                queuedSteps = new LinkedList<>();
            }
            queuedSteps.add(step);
            // The first saved state is cloned and later ones merged in, later keys overwriting.
            if (savedInstanceState != null) {
                if (savedState == null) {
                    savedState = (Bundle) savedInstanceState.clone();
                } else {
                    savedState.putAll(savedInstanceState);
                }
            }
            // Comes after the queueing and merging, so the request already sees this call's step
            // and state.
            createDelegate(onDelegateCreatedListener);
        }
    }

    /**
     * State 0 is the earliest step; no teardown call drops it, since onDestroy trims only from
     * state 1 up.
     */
    public void onInflate(final Activity activity, final Bundle attrs, final Bundle savedInstanceState) {
        runOrQueue(savedInstanceState, new QueuedStep() {
            public int getState() {
                return 0;
            }

            public void run(LifecycleDelegate lifecycleDelegate) {
                delegate.onInflate(activity, attrs, savedInstanceState);
            }
        });
    }

    /**
     * State 1, dropped by onDestroy while it is still queued.
     */
    public void onCreate(final Bundle savedInstanceState) {
        runOrQueue(savedInstanceState, new QueuedStep() {
            public int getState() {
                return 1;
            }

            public void run(LifecycleDelegate lifecycleDelegate) {
                delegate.onCreate(savedInstanceState);
            }
        });
    }

    /**
     * State 2, dropped by onDestroyView; the holder returned here then stays with its placeholder
     * content.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returned at once; the queued step clears it before adding the delegate's view, so
        // placeholder or earlier content is replaced, not stacked.
        final FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        runOrQueue(savedInstanceState, new QueuedStep() {
            public int getState() {
                return 2;
            }

            public void run(LifecycleDelegate lifecycleDelegate) {
                frameLayout.removeAllViews();
                frameLayout.addView(delegate.onCreateView(inflater, container, savedInstanceState));
            }
        });
        // Still no delegate, so placeholder content fills the holder meanwhile.
        if (delegate == null) {
            handleGooglePlayUnavailable(frameLayout);
        }
        return frameLayout;
    }

    /**
     * Subclasses may override this to show their own placeholder; by default it shows the Play
     * services availability message.
     */
    protected void handleGooglePlayUnavailable(FrameLayout frameLayout) {
        showGooglePlayUnavailableMessage(frameLayout);
    }

    /**
     * Shows a message for the availability status and, only when the check returns an intent, a
     * button that starts it.
     */
    public static void showGooglePlayUnavailableMessage(FrameLayout frameLayout) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        Context context = frameLayout.getContext();
        // The result code of the availability check picks both the message text and the button
        // text.
        int status = availability.isGooglePlayServicesAvailable(context);
        String messageText = ConnectionErrorMessages.getErrorMessage(context, status);
        String buttonText = ConnectionErrorMessages.getErrorDialogButtonMessage(context, status);
        LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The vertical layout is attached before it is filled, so the text sits above the optional
        // button.
        frameLayout.addView(linearLayout);
        TextView textView = new TextView(frameLayout.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setText(messageText);
        linearLayout.addView(textView);
        Intent resolutionIntent = availability.getErrorResolutionIntent(context, status, null);
        if (resolutionIntent != null) {
            Button button = new Button(context);
            // The platform's button1 id lets code holding the holder find the button with
            // findViewById.
            button.setId(android.R.id.button1);
            button.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            button.setText(buttonText);
            linearLayout.addView(button);
            button.setOnClickListener(new ResolutionClickListener(context, resolutionIntent));
        }
    }

    public void onStart() {
        runOrQueue(null, new QueuedStep() {
            public int getState() {
                return 3;
            }

            public void run(LifecycleDelegate lifecycleDelegate) {
                delegate.onStart();
            }
        });
    }

    public void onResume() {
        runOrQueue(null, new QueuedStep() {
            public int getState() {
                return 4;
            }

            public void run(LifecycleDelegate lifecycleDelegate) {
                delegate.onResume();
            }
        });
    }

    public void onPause() {
        if (delegate != null) {
            delegate.onResume();
        } else {
            // Without a delegate, onPause, onStop, onDestroyView and onDestroy drop queued steps
            // from states 4, 3, 2 and 1 up.
            dropStepsFrom(4);
        }
    }

    /**
     * Example: onCreate, onCreateView, onStart and onResume queued give states [1,2,3,4]; onPause
     * leaves [1,2,3] and onStop leaves [1,2], so a later replay only creates the component and its
     * view.
     */
    public void onStop() {
        if (delegate != null) {
            delegate.onStop();
        } else {
            dropStepsFrom(3);
        }
    }

    public void onDestroyView() {
        if (delegate != null) {
            delegate.onDestroyView();
        } else {
            dropStepsFrom(2);
        }
    }

    public void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        } else {
            dropStepsFrom(1);
        }
    }

    /**
     * With a delegate, the delegate writes its own state; without one, the state gathered from the
     * queued calls is copied out so it is not lost in the save.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (delegate != null) {
            delegate.onSaveInstanceState(outState);
        } else if (savedState != null) {
            outState.putAll(savedState);
        }
    }

    public void onLowMemory() {
        // Nothing is queued here; without a delegate the call is dropped.
        if (delegate != null) {
            delegate.onLowMemory();
        }
    }

    /**
     * Implementations build the delegate and report it through the listener; runOrQueue calls this
     * for every queued call while delegate is null, so it must cope with repeated requests.
     */
    protected abstract void createDelegate(OnDelegateCreatedListener<T> listener);

    // A queued lifecycle step, replayed once the delegate exists
    private interface QueuedStep {
        /**
         * Lifecycle depth from 0 (inflate) to 4 (resume); the teardown calls compare it with their
         * own threshold to decide what to drop.
         */
        int getState();

        void run(LifecycleDelegate delegate);
    }
}
