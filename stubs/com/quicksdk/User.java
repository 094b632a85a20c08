/*
 * Stand-in for the QuickSDK channel SDK (sign-in and billing are not rebuilt here): only the
 * members this project calls. Calls reach the notifiers registered with QuickSDK, as the channel
 * would: login signs in a guest account, payment always answers unpaid.
 */
package com.quicksdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

public class User {
    private static final User instance = new User();
    /** The signed-in account, null when signed out. */
    UserInfo current;

    public static User getInstance() {
        return instance;
    }

    /** Signs in this device's guest account, made on the first login. */
    public void login(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("quicksdk_guest", Activity.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = newGuestId();
            prefs.edit().putString("uid", uid).commit();
        }
        current = guest(uid);
        QuickSDK.getInstance().loginNotifier.onSuccess(current);
    }

    public void logout(Activity activity) {
        if (current == null) {
            QuickSDK.getInstance().logoutNotifier.onFailed("未登录", "logout");
            return;
        }
        current = null;
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    /** The channel's own account switch (its floating menu): a new guest account signs in. */
    public void switchAccount(Activity activity) {
        current = guest(newGuestId());
        QuickSDK.getInstance().switchAccountNotifier.onSuccess(current);
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreateRole) {
        Log.i(Sdk.TAG, "role reported (create=" + isCreateRole + ", user=" + (current == null ? null : current.getUID()) + "): " + roleInfo);
    }

    private static String newGuestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static UserInfo guest(String uid) {
        return new UserInfo(uid, "guest_" + uid, UUID.randomUUID().toString());
    }
}
