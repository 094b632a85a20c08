/*
 * Stand-in for the QuickSDK channel SDK (sign-in and billing are not rebuilt here): only the
 * members this project calls. Calls reach the notifiers registered with QuickSDK, as the channel
 * would: login signs in a guest account, payment always answers unpaid.
 */
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

public class Payment {
    private static final Payment instance = new Payment();

    public static Payment getInstance() {
        return instance;
    }

    /** No billing service stands behind this: every order ends unpaid. */
    public void pay(Activity activity, OrderInfo order, GameRoleInfo roleInfo) {
        Log.i(Sdk.TAG, "pay " + order + " for " + roleInfo);
        String reason = User.getInstance().current == null ? "未登录" : "未支付";
        QuickSDK.getInstance().payNotifier.onFailed(order.getCpOrderID(), reason, "pay " + order);
    }
}
