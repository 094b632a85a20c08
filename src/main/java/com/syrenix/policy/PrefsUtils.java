/*
 * Reads and writes string entries in private SharedPreferences files, where key names the file and
 * name the entry. The plain variants use the Unity player's current activity as context; the
 * WithContext variants use the caller's context.
 */
package com.syrenix.policy;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class PrefsUtils {
    public static void Set(String key, String name, String value){
        SharedPreferences datas = UnityPlayer.currentActivity.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = datas.edit();
        e.putString(name,value);
        // commit writes synchronously, so the value is stored before the caller continues.
        e.commit();
    }

    public static String Get(String key, String name){
        SharedPreferences datas = UnityPlayer.currentActivity.getSharedPreferences(key, Context.MODE_PRIVATE);
        // A missing entry reads as "", which callers can use to mean "never set".
        return datas.getString(name,"");
    }

    public static void SetWithContext(Context ctx, String key, String name, String value){
        SharedPreferences datas = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = datas.edit();
        e.putString(name,value);
        e.commit();
    }

    public static String GetWithContext(Context ctx,String key, String name){
        SharedPreferences datas = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
        return datas.getString(name,"");
    }
}
