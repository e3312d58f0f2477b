/*
 * Delays the start screen by a fixed time with one delayed main-looper task, then passes control
 * to the subclass's onTimeout through onSplashTimeOut, which a subclass may override to put a step
 * of its own in between.
 */
package com.evdelix.dl_assembly;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The splash: it runs for SPLASH_TIME, then calls onSplashTimeOut.
 */
public abstract class BaseSplashActivity extends Activity {

    /**
     * In milliseconds, as postDelayed takes it.
     */
    public static final long SPLASH_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onSplashTimeOut();
            }
        }, SPLASH_TIME);
    }

    protected void onSplashTimeOut() {
        onTimeout();
    }

    /**
     * What comes after the splash.
     */
    protected abstract void onTimeout();
}
