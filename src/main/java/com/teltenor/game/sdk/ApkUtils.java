package com.teltenor.game.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkUtils {
    private static final String TAG = "ApkUtils";

    /**
     * SHA-1 of the installed APK of packageName, or null when it can't be read.
     */
    public static String getSourceApkHash(Context context, String packageName) {
        try {
            String apk = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            String hash = SignUtils.getSHA1ByFile(new File(apk));
            Log.i(TAG, "apk=" + apk + " sha1=" + hash);
            return hash;
        } catch (Exception e) {
            Log.e(TAG, "getSourceApkHash error=" + e.getMessage());
            return null;
        }
    }

    /**
     * CRC of classes.dex inside the installed APK of packageName, -1 when it can't be read.
     */
    public static long GetDexCrcValue(Context context, String packageName) {
        try (ZipFile zip = new ZipFile(context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir)) {
            ZipEntry dex = zip.getEntry("classes.dex");
            long crc = dex == null ? -1 : dex.getCrc();
            Log.i(TAG, "classes.dex crc=" + crc);
            return crc;
        } catch (Exception e) {
            Log.e(TAG, "GetDexCrcValue error=" + e.getMessage());
            return -1;
        }
    }
}
