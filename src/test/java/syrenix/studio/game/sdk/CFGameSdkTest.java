/*
 * Exercises CFGameSdk through the static calls of SdkRoot, as the game makes them. It covers login
 * with its permission step, sending user info to the user center, logout and an account switch
 * started by the channel, role reports from enterUI, exit with or without the channel dialog,
 * channel ids from meta-data and the foreground check. Results are read from the messages sent to
 * the game, through code and last, and from log lines under the QuickSDK and SdkRoot tags.
 * appMetaData returns the application's mutable meta-data bundle, so a test can change a manifest
 * value and the next SdkRoot read sees the change.
 */
package syrenix.studio.game.sdk;

import static com.ransi.sgsj.Host.shownDialog;
import static com.ransi.sgsj.Host.answerPermissions;
import static com.ransi.sgsj.Host.code;
import static com.ransi.sgsj.Host.idle;
import static com.ransi.sgsj.Host.last;
import static com.ransi.sgsj.Host.loggedIn;
import static com.ransi.sgsj.Host.startGame;
import static com.ransi.sgsj.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;

import com.quicksdk.User;
import com.ransi.sgsj.KingLandsPluginActivity;
import com.teltenor.game.sdk.SdkRoot;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class CFGameSdkTest {
    /**
     * Counts the channel's role-report log lines, so a test can show that a uiType was not
     * reported.
     */
    private static long roleReports() {
        return ShadowLog.getLogsForTag("QuickSDK").stream().filter(item -> item.msg.startsWith("role reported")).count();
    }

    private static Bundle appMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void firstLoginAsksPermissionsThenInitsAndLogsInLaterLoginGoesStraightToChannel() throws Exception {
        KingLandsPluginActivity game = startGame();
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SdkRoot.login("{\"loginType\":2}");
        // With phone state denied, the first login asks for phone state and then storage, in that
        // order, before InitSDK and Login both answer 10.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(answerPermissions(game, true)));
        assertEquals(10, code("InitSDK"));
        assertEquals(10, code("Login"));
        // Extra 101 reads as uid#0 for this guest account, 103 is built as uid#guest_uid#, 102 is
        // non-empty and 104 is empty.
        String userName = SdkRoot.getExtraValue(101);
        String uid = userName.substring(0, userName.indexOf('#'));
        assertEquals(uid + "#0", userName);
        assertFalse(SdkRoot.getExtraValue(102).isEmpty());
        assertEquals(uid + "#guest_" + uid + "#", SdkRoot.getExtraValue(103));
        assertEquals("", SdkRoot.getExtraValue(104));

        // Clearing the messages first lets last(InitSDK) show that the second login sends no new
        // InitSDK, and that login starts no activity for a result.
        UnityPlayer.MESSAGES.clear();
        SdkRoot.login("{}");
        assertEquals(10, code("Login"));
        assertNull(last("InitSDK"));
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void loginWithUserInfoPostsRealNameDataToUserCenter() throws Exception {
        try (PublisherServer publisher = PublisherServer.start()) {
            startGame();
            // With needSendUserInfo and publisher 3, the login also posts to the user center.
            // waitFor polls because the result line is logged later, and the server's answer
            // carries the user name from extra 101.
            SdkRoot.login("{\"needSendUserInfo\":true,\"publisher\":3}");
            assertEquals(10, code("Login"));
            String expected = "SendUserInfo result = {\"code\":\"1\",\"code_msg\":\"已收到 " + SdkRoot.getExtraValue(101) + "\"}";
            waitFor(() -> ShadowLog.getLogsForTag("SdkRoot").stream().anyMatch(item -> item.msg.equals(expected)));
        }
    }

    @Test
    public void logoutAndChannelAccountSwitch() throws Exception {
        KingLandsPluginActivity game = loggedIn();
        String before = SdkRoot.getExtraValue(101);
        SdkRoot.logout();
        assertEquals(10, code("Logout"));
        UnityPlayer.MESSAGES.clear();
        // A second logout, made while already logged out, answers 12 instead of 10.
        SdkRoot.logout();
        assertEquals(12, code("Logout"));

        // An account switch started on the channel side answers Logout with 15 and signs in
        // another guest. The user name therefore changes, and extra 103 follows the new uid.
        User.getInstance().switchAccount(game);
        assertEquals(15, last("Logout").getInt("code"));
        String after = SdkRoot.getExtraValue(101);
        assertNotEquals(before, after);
        assertTrue(SdkRoot.getExtraValue(103).startsWith(after.substring(0, after.indexOf('#')) + "#guest_"));
    }

    @Test
    public void enterUIReportsTheRoleOnlyFor201And1000AndNeedsAUiType() throws Exception {
        loggedIn();
        // uiType 1000 reports the role. The report's serverName S3 is built from serverId 3, and a
        // missing party name is replaced by a fixed default.
        SdkRoot.enterUI("{\"uiType\":1000,\"uid\":1001,\"roleName\":\"Hero\",\"level\":\"12\",\"serverId\":\"3\",\"vip\":\"2\"}");
        idle();
        String report = ShadowLog.getLogsForTag("QuickSDK").stream().filter(item -> item.msg.startsWith("role reported"))
                .findFirst().get().msg;
        assertTrue(report, report.contains("serverID=3, serverName=S3, gameRoleName=Hero, gameRoleID=1001, gameUserLevel=12, vipLevel=2"));
        assertTrue(report, report.contains("partyName=无帮派"));

        // uiType 7 sends no report, so the count stays at 1. A missing uiType or a null argument
        // answers EnterUI with 12.
        SdkRoot.enterUI("{\"uiType\":7,\"uid\":1002}");
        idle();
        assertEquals(1, roleReports());
        SdkRoot.enterUI("{\"uid\":1002}");
        assertEquals(12, code("EnterUI"));
        UnityPlayer.MESSAGES.clear();
        SdkRoot.enterUI(null);
        assertEquals(12, code("EnterUI"));
    }

    @Test
    public void exitThroughTheChannelDialogOrAtOnce() throws Exception {
        loggedIn();
        SdkRoot.exitSdk();
        // The negative button answers 12. The positive button answers 10 once idle has let the
        // queued work run.
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(12, code("ExitSdk"));
        SdkRoot.exitSdk();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10, last("ExitSdk").getInt("code"));

        // With showExitDialog set to false, exit goes ahead at once and answers 13.
        appMetaData().putString("showExitDialog", "false");
        SdkRoot.exitSdk();
        idle();
        assertEquals(13, last("ExitSdk").getInt("code"));

        SdkRoot.exitGame();
        idle();
        // exitGame ends the process, which shows in Robolectric's record of killed pids.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void channelIdFromMetaDataOrChannelConfigOverridesPublisher() throws Exception {
        startGame();
        // By default the publisher meta-data reads S1 and the id reads 1. A CFChannel of x12 turns
        // the publisher into S12, and an int channelID of 7 takes over the id.
        assertEquals("S1", SdkRoot.getMetaData("publisher"));
        assertEquals(1, SdkRoot.getPublisherId());
        appMetaData().putString("CFChannel", "x12");
        assertEquals("S12", SdkRoot.getMetaData("publisher"));
        appMetaData().putInt("channelID", 7);
        assertEquals(7, SdkRoot.getPublisherId());
    }

    @Test
    public void foregroundCheck() throws Exception {
        startGame();
        CFGameSdk sdk = (CFGameSdk) SdkRoot.getGameSdk();
        sdk.isAppOnForeground();
        // The field is read only after idle, because the check finishes later.
        idle();
        assertTrue(sdk.IsForceground);
    }
}
