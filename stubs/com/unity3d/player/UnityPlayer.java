/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project): it holds
 * the current activity and, in place of the game's scripts, logs every UnitySendMessage and keeps
 * it in MESSAGES, where the start example and the tests read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "object.method: text", in the order sent. */
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        Log.i("Unity", line);
        System.out.println("UnitySendMessage " + line);
        MESSAGES.add(line);
    }
}
