/*
 * Stand-in for the QuickSDK channel SDK (sign-in and billing are not rebuilt here): only the
 * members this project calls. Calls reach the notifiers registered with QuickSDK, as the channel
 * would: login signs in a guest account, payment always answers unpaid.
 */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class QuickSDK {
    private static final QuickSDK instance = new QuickSDK();
    /** The game's activity, from Sdk.onCreate. */
    Activity activity;
    InitNotifier initNotifier;
    LoginNotifier loginNotifier;
    LogoutNotifier logoutNotifier;
    SwitchAccountNotifier switchAccountNotifier;
    PayNotifier payNotifier;
    ExitNotifier exitNotifier;

    public static QuickSDK getInstance() {
        return instance;
    }

    public QuickSDK setInitNotifier(InitNotifier n) { initNotifier = n; return this; }
    public QuickSDK setLoginNotifier(LoginNotifier n) { loginNotifier = n; return this; }
    public QuickSDK setLogoutNotifier(LogoutNotifier n) { logoutNotifier = n; return this; }
    public QuickSDK setSwitchAccountNotifier(SwitchAccountNotifier n) { switchAccountNotifier = n; return this; }
    public QuickSDK setPayNotifier(PayNotifier n) { payNotifier = n; return this; }
    public QuickSDK setExitNotifier(ExitNotifier n) { exitNotifier = n; return this; }

    /** The channel shows its own exit dialog unless its config "showExitDialog" is "false". */
    public boolean isShowExitDialog() {
        return !"false".equals(Extend.getInstance().getExtrasConfig("showExitDialog"));
    }
}
