/*
 * Checks that DeferredLifecycleHelper, while it has no delegate, undoes queued lifecycle steps as
 * the host moves back down: onPause drops the queued resume step and onStop drops the queued start
 * step, leaving only create.
 */
package com.google.android.gms.dynamic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeferredLifecycleTest {

    @Test
    public void pauseAndStopBeforeTheDelegateDropTheirQueuedSteps() {
        // A host whose delegate is still being created.
        DeferredLifecycleHelper<LifecycleDelegate> helper = new DeferredLifecycleHelper<LifecycleDelegate>() {
            @Override
            protected void createDelegate(OnDelegateCreatedListener<LifecycleDelegate> callback) {
            }
        };
        helper.onCreate(null);
        helper.onStart();
        helper.onResume();

        helper.onPause();
        assertEquals("create and start stay queued after a pause", 2, helper.queuedSteps.size());
        helper.onStop();
        assertEquals("only create stays queued after a stop", 1, helper.queuedSteps.size());
    }
}
