/*
 * Sets up this game activity's channel and app details. setGameSdk puts a new CFGameSdk and this
 * activity into SdkRoot's static state. The three getters answer with the installed application's
 * label, icon resource id and icon drawable, all read from its ApplicationInfo.
 */
package com.ransi.sgsj;

import android.graphics.drawable.Drawable;

import com.teltenor.game.sdk.SdkRoot;
import com.teltenor.game.sdk.base.PluginActivity;

import syrenix.studio.game.sdk.CFGameSdk;

/**
 * The game activity: the channel adapter is CFGameSdk; the app's label and icon serve IActivity.
 */
public class KingLandsPluginActivity extends PluginActivity {

    @Override
    public void setGameSdk() {
        SdkRoot.setGameSdk(new CFGameSdk());
        SdkRoot.setActivity(this);
    }

    @Override
    public void InitSdk() {
        SdkRoot.initSdk("");
    }

    @Override
    public String getAppName() {
        // loadLabel goes through the PackageManager, so a label given as a string resource comes
        // back resolved rather than as an id.
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    @Override
    public int getAppIconId() {
        return getApplicationInfo().icon;
    }

    @Override
    public Drawable getAppIcon() {
        return getApplicationInfo().loadIcon(getPackageManager());
    }
}
