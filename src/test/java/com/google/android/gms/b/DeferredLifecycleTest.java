package com.google.android.gms.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeferredLifecycleTest {

    @Test
    public void pauseAndStopBeforeTheDelegateDropTheirQueuedSteps() {
        // A host whose delegate is still being created.
        a_2<c> helper = new a_2<c>() {
            @Override
            protected void a(e<c> callback) {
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
