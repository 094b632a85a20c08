/*
 * Stand-in for the EasyPermission library, which no registry serves: a small working
 * replacement on Android's own runtime-permission API, with only the members this project calls.
 */
package com.easypermission;

import java.util.Map;

public interface PermissionRequestListener {
    /** Every permission asked for is granted. */
    void onGrant(Map<String, GrantResult> result);

    /** The first permission refused. */
    void onCancel(String permission);
}
