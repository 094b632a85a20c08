/*
 * Starts KingLandsPluginActivity under Robolectric and checks how it sets up the SDK. Storage
 * permissions are requested first, and the channel SDK is registered and created whether they are
 * granted or refused. A second game activity gives way to the first, lifecycle callbacks are
 * passed on to the channel, and the download and shortcut helpers send the right intents. Channel
 * calls are observed through the log lines written under the QuickSDK tag. Tests that inspect the
 * channel's first call begin with newProcess, while the others use startGame.
 */
package com.teltenor.game.sdk.base;

import static com.ransi.sgsj.Host.answerPermissions;
import static com.ransi.sgsj.Host.newProcess;
import static com.ransi.sgsj.Host.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.ransi.sgsj.KingLandsPluginActivity;
import com.teltenor.game.sdk.SdkRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import syrenix.studio.game.sdk.CFGameSdk;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
    /**
     * The order matters because answerPermissions returns the permissions that were asked for, and
     * they are compared in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static List<String> channelLog() {
        return ShadowLog.getLogsForTag("QuickSDK").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void storageIsAskedBeforeTheChannelIsRegisteredAndCreated() throws Exception {
        newProcess();
        KingLandsPluginActivity game = Robolectric.buildActivity(KingLandsPluginActivity.class).setup().get();
        // No SDK exists until the storage request has been answered.
        assertNull(SdkRoot.getGameSdk());
        assertArrayEquals(STORAGE, answerPermissions(game, true));
        assertTrue(SdkRoot.getGameSdk() instanceof CFGameSdk);
        assertEquals("王者之地", SdkRoot.getAppName());
        // The first QuickSDK log line is onCreate, so the channel is created only once the request
        // has been answered.
        assertTrue(channelLog().get(0).startsWith("onCreate"));
    }

    @Test
    public void refusedStorageStillRegistersAndCreatesTheChannel() throws Exception {
        newProcess();
        KingLandsPluginActivity game = Robolectric.buildActivity(KingLandsPluginActivity.class).setup().get();
        answerPermissions(game, false);
        assertTrue(SdkRoot.getGameSdk() instanceof CFGameSdk);
        assertTrue(channelLog().get(0).startsWith("onCreate"));
    }

    @Test
    public void aSecondGameActivityFinishesAndLeavesTheSdkToTheFirst() throws Exception {
        KingLandsPluginActivity first = startGame();
        ActivityController<KingLandsPluginActivity> second = Robolectric.buildActivity(KingLandsPluginActivity.class).setup();
        // The second instance finishes during its own setup. Destroying it must leave the first as
        // the plugin and must not pass onDestroy to the channel.
        assertTrue(second.get().isFinishing());
        assertFalse(first.isFinishing());
        second.destroy();
        assertSame(first, SdkRoot.getPlugin());
        assertFalse(channelLog().contains("onDestroy"));
    }

    @Test
    public void lifecycleCallsReachTheChannel() throws Exception {
        newProcess();
        // Storage is granted before setup, so this run needs no answerPermissions step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Robolectric.buildActivity(KingLandsPluginActivity.class).setup().pause().stop().restart().start().resume().newIntent(new Intent()).pause().stop().destroy();
        List<String> log = channelLog();
        for (String call : new String[] {"onStart", "onResume", "onPause", "onStop", "onRestart", "onNewIntent", "onDestroy"}) {
            // startsWith allows text after the call name in a log line, and the call name doubles
            // as the failure message.
            assertTrue(call, log.stream().anyMatch(line -> line.startsWith(call)));
        }
    }

    @Test
    public void downloadPageAndShortcutOpen() throws Exception {
        KingLandsPluginActivity game = startGame();
        game.openDownload("");
        // An empty url starts no activity, while a real one is opened with ACTION_VIEW.
        assertNull(shadowOf(game).getNextStartedActivity());
        game.openDownload("https://cdn.example/app.apk");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://cdn.example/app.apk"), view.getData());

        assertFalse(game.IsExistShortCut());
        game.createShortCut();
        // The first broadcast is taken as the shortcut request, so no other broadcast may come
        // before it. Its name extra is the app name, and its intent relaunches the game activity.
        Intent shortcut = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("王者之地", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(KingLandsPluginActivity.class.getName(), launch.getComponent().getClassName());
    }
}
