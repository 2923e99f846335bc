package com.evroria.android.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Subscribers touch views, so an event posted from another thread is
 * delivered on the main thread.
 */
public final class EventBus {
    private static final Bus BUS = new MainThreadBus();

    private EventBus() {
    }

    public static Bus getBus() {
        return BUS;
    }

    private static final class MainThreadBus extends Bus {
        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> MainThreadBus.super.post(event));
            }
        }
    }
}
