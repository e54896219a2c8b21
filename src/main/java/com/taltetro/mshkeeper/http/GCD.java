package com.taltetro.mshkeeper.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs tasks on a new thread or on the main thread, either asynchronously or waiting.
 */
public class GCD {
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void dispatch_async_in_thread(final DispatchTask task) {
        // Every call starts a new thread. No pool is used.
        new Thread(() -> task.execute()).start();
    }

    public static void dispatch_async_in_main_thread(final DispatchTask task) {
        mHandler.post(() -> task.execute());
    }

    /**
     * The sync variants spin on the calling thread until the task has finished, also when it throws.
     * Called on the main thread, the main-thread variant runs the task at once.
     */
    public static void dispatch_sync_in_thread(final DispatchTask task) {
        final AtomicBoolean isFinish = new AtomicBoolean(false);
        new Thread(() -> {
            try {
                task.execute();
            } finally {
                isFinish.set(true);
            }
        }).start();
        while (!isFinish.get()){}
    }

    public static void dispatch_sync_in_main_thread(final DispatchTask task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.execute();
            return;
        }
        final AtomicBoolean isFinish = new AtomicBoolean(false);
        mHandler.post(() -> {
            try {
                task.execute();
            } finally {
                isFinish.set(true);
            }
        });
        while (!isFinish.get()){}
    }
}
