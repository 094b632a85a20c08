/*
 * Stand-in for the EasyPermission library, which no registry serves: a small working
 * replacement on Android's own runtime-permission API, with only the members this project calls.
 */
package com.easypermission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EasyPermission {
    public static final String FRAGMENT_TAG = "EasyPermission";
    public static final int REQUEST_CODE = 0x4550;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private final Map<String, RequestPermissionRationalListener> rationales = new HashMap<>();

    private EasyPermission(Activity activity) {
        this.activity = activity;
    }

    public static EasyPermission with(Activity activity) {
        return new EasyPermission(activity);
    }

    public EasyPermission addPermission(String permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public EasyPermission addPermissions(List<String> list) {
        for (String permission : list) {
            addPermission(permission);
        }
        return this;
    }

    /** The handler is asked before the system dialog for a permission not yet granted. */
    public EasyPermission addRequestPermissionRationaleHandler(String permission, RequestPermissionRationalListener listener) {
        rationales.put(permission, listener);
        return this;
    }

    public static boolean isPermissionGrant(Context context, List<String> list) {
        for (String permission : list) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void openSettingPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Asks the system for the permissions not granted yet; with none, onGrant comes at once. */
    public void request(PermissionRequestListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            Map<String, GrantResult> result = new LinkedHashMap<>();
            for (String permission : permissions) {
                result.put(permission, GrantResult.GRANT);
            }
            listener.onGrant(result);
        } else {
            askRationale(missing, 0, listener);
        }
    }

    private void askRationale(final List<String> missing, final int index, final PermissionRequestListener listener) {
        if (index == missing.size()) {
            PermissionFragment fragment = new PermissionFragment();
            fragment.listener = listener;
            activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
            fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
            return;
        }
        final String permission = missing.get(index);
        RequestPermissionRationalListener rationale = rationales.get(permission);
        if (rationale == null) {
            askRationale(missing, index + 1, listener);
            return;
        }
        rationale.onRequestPermissionRational(permission, !activity.shouldShowRequestPermissionRationale(permission), type -> {
            if (type == NextActionType.NEXT) {
                askRationale(missing, index + 1, listener);
            } else {
                listener.onCancel(permission);
            }
        });
    }

    /** Receives the system's answer and removes itself. */
    public static class PermissionFragment extends Fragment {
        PermissionRequestListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grants) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            Map<String, GrantResult> result = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                boolean granted = grants[i] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    listener.onCancel(names[i]);
                    return;
                }
                result.put(names[i], GrantResult.GRANT);
            }
            listener.onGrant(result);
        }
    }
}
