/*
 * Stand-in for the QuickSDK channel SDK (sign-in and billing are not rebuilt here): only the
 * members this project calls. Calls reach the notifiers registered with QuickSDK, as the channel
 * would: login signs in a guest account, payment always answers unpaid.
 */
package com.quicksdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.quicksdk.entity.UserInfo;

import org.json.JSONObject;

public class Extend {
    /** Function 105: the signed-in user's real-name data. */
    public static final int FUNC_USER_INFO = 105;
    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    /** The channel's config: the application's meta-data value of key, "" when absent. */
    public String getExtrasConfig(String key) {
        try {
            Activity a = QuickSDK.getInstance().activity;
            Bundle meta = a.getPackageManager().getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    public int getChannelType() {
        return 0;
    }

    public boolean isFunctionSupported(int id) {
        return id == FUNC_USER_INFO;
    }

    public void callFunction(Activity activity, int id) {
        Log.i(Sdk.TAG, "callFunction " + id);
    }

    /** A guest account has not passed real-name checks: age -1. */
    public void callFunctionWithParamsCallBack(Activity activity, int id, BaseCallBack callBack) {
        UserInfo user = User.getInstance().current;
        if (id != FUNC_USER_INFO || user == null) {
            callBack.onFailed("function " + id + " unavailable");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uid", user.getUID());
            json.put("age", -1);
            json.put("realName", false);
            json.put("resumeGame", true);
            json.put("other", user.getPlatformUsername());
            callBack.onSuccess(json);
        } catch (Exception e) {
            callBack.onFailed(e.getMessage());
        }
    }
}
