/*
 * Stand-in for the QuickSDK channel SDK (sign-in and billing are not rebuilt here): only the
 * members this project calls. Calls reach the notifiers registered with QuickSDK, as the channel
 * would: login signs in a guest account, payment always answers unpaid.
 */
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * The channel's splash: a screen in getBackgroundColor() for SPLASH_MILLIS, then onSplashStop().
 */
public abstract class QuickSdkSplashActivity extends Activity {
    public static final long SPLASH_MILLIS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View splash = new View(this);
        splash.setBackgroundColor(getBackgroundColor());
        setContentView(splash);
        new Handler(Looper.getMainLooper()).postDelayed(this::onSplashStop, SPLASH_MILLIS);
    }

    public abstract void onSplashStop();

    public abstract int getBackgroundColor();
}
