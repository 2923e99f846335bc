/*
 * Checks that a RefreshCartEvent posted from a worker thread reaches subscribers on the main
 * thread, and only once the main looper runs. The test registers itself, records the delivering
 * thread and unregisters in finally.
 */
package com.evroria.android.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StubRunner;

@RunWith(StubRunner.class)
public class EventBusTest {
    private Thread deliveredOn;

    @Subscribe
    public void onRefreshCart(RefreshCartEvent event) {
        deliveredOn = Thread.currentThread();
    }

    @Test
    public void eventPostedOffTheMainThreadReachesSubscribersOnIt() throws Exception {
        EventBus.getBus().register(this);
        try {
            Thread worker = new Thread(() -> EventBus.getBus().post(new RefreshCartEvent()));
            worker.start();
            worker.join();
            // The post has returned, but nothing was delivered on the worker thread.
            assertNull(deliveredOn);

            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Looper.getMainLooper().getThread(), deliveredOn);
        } finally {
            EventBus.getBus().unregister(this);
        }
    }
}
