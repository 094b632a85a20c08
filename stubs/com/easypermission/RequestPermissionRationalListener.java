/*
 * Stand-in for the EasyPermission library, which no registry serves: a small working
 * replacement on Android's own runtime-permission API, with only the members this project calls.
 */
package com.easypermission;

public interface RequestPermissionRationalListener {
    /** neverAsk: the system will not show its dialog for this permission again. */
    void onRequestPermissionRational(String permission, boolean neverAsk, NextAction nextAction);
}
