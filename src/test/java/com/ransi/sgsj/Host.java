package com.ransi.sgsj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teltenor.game.sdk.SdkRoot;
import com.teltenor.game.sdk.base.CFBaseGameSdk;
import com.teltenor.game.sdk.base.PluginActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The hosts' part, for the start example and the tests: Android's main looper and permission
 * dialog, and the Unity game's mailbox (the messages UnityPlayer keeps).
 */
public final class Host {
    private Host() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds; throws after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no answer in 10 s");
            idle();
            Thread.sleep(10);
        }
    }

    /** Answers the system's permission dialog: allow grants all it asked for, else all are refused. */
    public static String[] answerPermissions(Activity activity, boolean allow) {
        idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[names.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            java.util.Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        idle();
        return names;
    }

    /** Waits for a dialog (not a progress dialog) to show and gives it. */
    public static AlertDialog shownDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static boolean seen(String text) {
        for (String m : UnityPlayer.MESSAGES) {
            if (m.contains(text)) return true;
        }
        return false;
    }

    /** The latest OnGameSdkCallback message of callbackType, null when none came. */
    public static JSONObject last(String callbackType) throws Exception {
        JSONObject found = null;
        for (String m : UnityPlayer.MESSAGES) {
            if (m.startsWith("Manager.OnGameSdkCallback: ")) {
                JSONObject json = new JSONObject(m.substring(m.indexOf(' ') + 1));
                if (json.getString("callbackType").equals(callbackType)) found = json;
            }
        }
        return found;
    }

    /** Waits for a message of callbackType and gives its code. */
    public static int code(String callbackType) throws Exception {
        waitFor(() -> seen("\"" + callbackType + "\""));
        return last(callbackType).getInt("code");
    }

    /** A new game process: clears what the last one left in static fields. */
    public static void newProcess() throws Exception {
        UnityPlayer.MESSAGES.clear();
        staticField(PluginActivity.class, "mActivity").set(null, null);
        ((Map<?, ?>) staticField(CFBaseGameSdk.class, "_data").get(null)).clear();
        SdkRoot.setGameSdk(null);
    }

    /** newProcess, then the game activity with storage and the channel's phone permission granted. */
    public static KingLandsPluginActivity startGame() throws Exception {
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(KingLandsPluginActivity.class).setup().get();
    }

    /** startGame, then the game's first login. */
    public static KingLandsPluginActivity loggedIn() throws Exception {
        KingLandsPluginActivity game = startGame();
        SdkRoot.login("{}");
        code("Login");
        return game;
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
