package com.taltetro.mshkeeper.http;

import android.os.Handler;
import android.os.Looper;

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
     * The sync variants spin on the calling thread until the task has set the flag.
     */
    public static void dispatch_sync_in_thread(final DispatchTask task) {
        final boolean[] isFinish = {false};
        new Thread(() -> {
            task.execute();
            isFinish[0] = true;
        }).start();
        while (!isFinish[0]){}
    }

    public static void dispatch_sync_in_main_thread(final DispatchTask task) {
        final boolean[] isFinish = {false};
        mHandler.post(() -> {
            task.execute();
            isFinish[0] = true;
        });
        while (!isFinish[0]){}
    }
}
