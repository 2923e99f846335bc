/*
 * Runs a subclass's executeOnBackground on a worker thread and hands its result or thrown
 * exception to a listener on the main thread. Each instance owns its own single-thread pool and
 * main-looper Handler; execute queues the work, and the posted callback reads the listener through
 * a weak reference.
 */
package com.evroria.android.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AuthyExecutor<T> {

    /**
     * Weak so a pending task does not keep the listener alive; if it has been collected, the
     * outcome is dropped.
     */
    private final WeakReference<AuthyActivityListener<T>> authyActivityListenerRefs;
    private final ExecutorService executorService;
    private final Handler mainHandler;

    public abstract T executeOnBackground();

    public AuthyExecutor(AuthyActivityListener<T> authyActivityListener) {
        this.authyActivityListenerRefs = new WeakReference<>(authyActivityListener);
        // At most one thread, which ends once idle for a second.
        this.executorService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Repeated calls run one after another on one background thread.
     */
    public void execute() {
        executorService.submit(new Callable<T>() {
            @Override
            public T call() {
                T result = null;
                // Only Exception is caught and routed to onError; onSuccess may receive null when
                // executeOnBackground returns null.
                Exception e = null;
                try {
                    result = executeOnBackground();
                } catch (Exception exception) {
                    e = exception;
                }

                final Exception finalException = e;
                final T finalResult = result;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AuthyActivityListener<T> authyActivityListener = authyActivityListenerRefs.get();
                        if (authyActivityListener == null) {
                            return;
                        }

                        if (finalException == null) {
                            authyActivityListener.onSuccess(finalResult);
                        } else {
                            authyActivityListener.onError(finalException);
                        }
                    }
                });

                return result;
            }
        });
    }
}
