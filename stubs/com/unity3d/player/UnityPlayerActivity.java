/*
 * Stand-in for the Unity engine's activity: it makes itself UnityPlayer.currentActivity, as the
 * engine does; the game's rendering is not part of this project.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
