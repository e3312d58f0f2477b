/*
 * Runs tasks on the Android main thread through one Handler bound to the main looper.
 */
package com.evdelix.h5microdalanshell.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 在主线程执行
     */
    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    /**
     * 在主线程执行，已在主线程且无延时则直接执行
     */
    public static void runOnUiThread(Runnable runnable, long delayMillis) {
        // A task runs inline only when the caller is on the main thread and the delay is zero; any
        // other case is posted and runs later.
        if (Looper.getMainLooper() == Looper.myLooper() && delayMillis == 0) {
            runnable.run();
        } else {
            handler.postDelayed(runnable, delayMillis);
        }
    }

}
