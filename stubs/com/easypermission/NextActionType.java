/*
 * Stand-in for the EasyPermission library, which no registry serves: a small working
 * replacement on Android's own runtime-permission API, with only the members this project calls.
 */
package com.easypermission;

public enum NextActionType {
    /** Go on with the request. */
    NEXT,
    /** Drop the request: the listener's onCancel gets the permission. */
    IGNORE
}
