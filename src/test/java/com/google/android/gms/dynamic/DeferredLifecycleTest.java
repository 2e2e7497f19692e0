package com.google.android.gms.dynamic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeferredLifecycleTest {

    @Test
    public void pauseAndStopBeforeTheDelegateDropTheirQueuedSteps() {
        // A host whose delegate is still being created.
        DeferredLifecycleHelper<LifecycleDelegate> helper = new DeferredLifecycleHelper<LifecycleDelegate>() {
            @Override
            protected void a(OnDelegateCreatedListener<LifecycleDelegate> callback) {
            }
        };
        helper.a((android.os.Bundle) null);
        helper.b();
        helper.c();

        helper.d();
        assertEquals("create and start stay queued after a pause", 2, helper.c.size());
        helper.e();
        assertEquals("only create stays queued after a stop", 1, helper.c.size());
    }
}
