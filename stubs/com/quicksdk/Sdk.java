/*
 * Stand-in for the QuickSDK channel SDK (sign-in and billing are not rebuilt here): only the
 * members this project calls. Calls reach the notifiers registered with QuickSDK, as the channel
 * would: login signs in a guest account, payment always answers unpaid.
 */
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class Sdk {
    static final String TAG = "QuickSDK";
    private static final Sdk instance = new Sdk();

    public static Sdk getInstance() {
        return instance;
    }

    public void onCreate(Activity activity) {
        QuickSDK.getInstance().activity = activity;
        Log.i(TAG, "onCreate " + activity);
    }

    /** Succeeds when a product code and key are given. */
    public void init(Activity activity, String productCode, String productKey) {
        QuickSDK sdk = QuickSDK.getInstance();
        sdk.activity = activity;
        if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(productKey)) {
            sdk.initNotifier.onFailed("no product code or key", "init");
        } else {
            Log.i(TAG, "init product " + productCode);
            sdk.initNotifier.onSuccess();
        }
    }

    /** The channel's exit dialog: exit answers onSuccess, cancel onFailed. */
    public void exit(Activity activity) {
        final QuickSDK sdk = QuickSDK.getInstance();
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (d, w) -> sdk.exitNotifier.onSuccess())
                .setNegativeButton("取消", (d, w) -> sdk.exitNotifier.onFailed("取消退出", "exit"))
                .show();
    }

    public void onStart(Activity activity) { Log.i(TAG, "onStart"); }
    public void onResume(Activity activity) { Log.i(TAG, "onResume"); }
    public void onPause(Activity activity) { Log.i(TAG, "onPause"); }
    public void onStop(Activity activity) { Log.i(TAG, "onStop"); }
    public void onDestroy(Activity activity) { Log.i(TAG, "onDestroy"); }
    public void onRestart(Activity activity) { Log.i(TAG, "onRestart"); }
    public void onNewIntent(Intent intent) { Log.i(TAG, "onNewIntent " + intent); }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
