/*
 * Exercises SdkRoot's device-facing calls on a game from Host.startGame, which grants the storage
 * and phone permissions. It covers permission checks and requests with their codes (10 when all
 * are granted, 12 otherwise) and the settings fallback after a refusal. It also covers the
 * installed APK's SHA-1 and dex CRC, version name, network type, IMEI, toast, confirm dialog, and
 * the PrefsUtils and JsonUtils helpers.
 */
package com.teltenor.game.sdk;

import static com.ransi.sgsj.Host.shownDialog;
import static com.ransi.sgsj.Host.answerPermissions;
import static com.ransi.sgsj.Host.code;
import static com.ransi.sgsj.Host.idle;
import static com.ransi.sgsj.Host.last;
import static com.ransi.sgsj.Host.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ransi.sgsj.KingLandsPluginActivity;
import com.syrenix.policy.PrefsUtils;
import com.teltenor.game.sdk.base.JsonUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SdkRootTest {
    /**
     * A permission that startGame does not grant.
     */
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void checkPermissionsAddsStorageToTheList() throws Exception {
        KingLandsPluginActivity game = startGame();
        // The first check answers 12 because CAMERA is missing. With CAMERA granted but write
        // storage denied it is still 12, since storage is checked as well. Only with both granted
        // does it answer 10.
        SdkRoot.checkPermissions(CAMERA);
        assertEquals(12, code("CheckPermissions"));
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnityPlayer.MESSAGES.clear();
        SdkRoot.checkPermissions(CAMERA);
        assertEquals(12, code("CheckPermissions"));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnityPlayer.MESSAGES.clear();
        SdkRoot.checkPermissions(CAMERA);
        assertEquals(10, code("CheckPermissions"));
    }

    @Test
    public void requestPermissionsAllowedAnswers10RefusedStorageLeadsToSettings() throws Exception {
        KingLandsPluginActivity game = startGame();
        SdkRoot.requestPermissions(CAMERA);
        idle();
        // Storage is already granted, so only CAMERA is requested, and allowing it answers 10.
        assertArrayEquals(new String[] {CAMERA}, answerPermissions(game, true));
        assertEquals(10, code("CheckPermissions"));

        // With read storage denied, refusing the request brings up the "权限申请" dialog. Confirming
        // it opens this package's app-details settings.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SdkRoot.requestPermissions(CAMERA);
        idle();
        answerPermissions(game, false);
        AlertDialog confirm = shownDialog();
        assertEquals("权限申请", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings intent is recorded on the application, not on the activity.
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.ransi.sgsj"), settings.getData());
    }

    @Test
    public void apkInfoIsTheInstalledApksHashAndDexCrc() throws Exception {
        KingLandsPluginActivity game = startGame();
        // A temporary zip with a single classes.dex stands in for the installed APK once sourceDir
        // points at it.
        File apk = File.createTempFile("installed", ".apk");
        byte[] dex = "dex\n035 classes".getBytes();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
        }
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.sourceDir = apk.getPath();

        // The expected value is the whole file's SHA-1 as lowercase hex, which getApkInfo must
        // return exactly.
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(java.nio.file.Files.readAllBytes(apk.toPath()))) {
            sha1.append(String.format("%02x", b));
        }
        assertEquals(sha1.toString(), SdkRoot.getApkInfo());
        // getApkInfo returns only the hash, so the dex CRC is checked through ApkUtils's log line.
        CRC32 crc = new CRC32();
        crc.update(dex);
        assertTrue(ShadowLog.getLogsForTag("ApkUtils").stream().anyMatch(item -> item.msg.equals("classes.dex crc=" + crc.getValue())));
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        KingLandsPluginActivity game = startGame();
        assertEquals("1.0.0", SdkRoot.getVersionName(null));
        // Robolectric's default network gives 0, a connected Wi-Fi network 1, and no active
        // network -1.
        assertEquals(0, SdkRoot.getNetworkType());
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(1, SdkRoot.getNetworkType());
        network.setActiveNetworkInfo(null);
        assertEquals(-1, SdkRoot.getNetworkType());
        // With no device id, and again once phone-state permission is withdrawn, getImei answers
        // "000000000000"; otherwise it answers the device id.
        assertEquals("000000000000", SdkRoot.getImei());
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("861234567890123");
        assertEquals("861234567890123", SdkRoot.getImei());
        phone.setReadPhoneStatePermission(false);
        assertEquals("000000000000", SdkRoot.getImei());

        SdkRoot.ShowToast("你好");
        idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        boolean[] confirmed = {false};
        // The confirm callback runs only after the positive button is pressed and the looper has
        // run.
        SdkRoot.ShowDialogWithConfirm("标题", "内容", () -> confirmed[0] = true);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void prefsAndJson() throws Exception {
        Application app = startGame().getApplication();
        // A missing key reads as "". Set and SetWithContext write the same store that both getters
        // read.
        assertEquals("", PrefsUtils.Get("game", "token"));
        PrefsUtils.Set("game", "token", "abc");
        assertEquals("abc", PrefsUtils.GetWithContext(app, "game", "token"));
        PrefsUtils.SetWithContext(app, "game", "token", "def");
        assertEquals("def", PrefsUtils.Get("game", "token"));
        // FormatJson escapes the quote, so the value parses back unchanged.
        assertEquals("a\"b", new JSONObject(JsonUtils.FormatJson(Collections.singletonMap("k", "a\"b"))).getString("k"));
    }
}
