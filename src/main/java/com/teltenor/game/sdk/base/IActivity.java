package com.teltenor.game.sdk.base;

import android.graphics.drawable.Drawable;

/**
 * The game activity's name and icons, read through SdkRoot (shortcut, install dialog).
 */
public interface IActivity {
    String getAppName();
    int getAppIconId();
    Drawable getAppIcon();
    Drawable getInfoIcon();
}
