/*
 * Plays one whole session in Robolectric against a local PublisherServer. Android's side runs
 * first: consent screen, splash, game activity and its permission prompts. The game's SdkRoot and
 * VersionController calls follow: login, role report, pay, version check and install, logout and
 * exit. Each activity is built from the intent the one before it started, so the steps only work
 * in this order. After each call the code waits for the Unity message or log line it causes and
 * prints it.
 */
package com.ransi.sgsj;

import static com.ransi.sgsj.Host.shownDialog;
import static com.ransi.sgsj.Host.answerPermissions;
import static com.ransi.sgsj.Host.idle;
import static com.ransi.sgsj.Host.seen;
import static com.ransi.sgsj.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syrenix.policy.PolicyBaseActivity;
import com.syrenix.policy.R;
import com.teltenor.game.sdk.SdkRoot;
import com.teltenor.game.sdk.VersionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import okhttp3.tls.HeldCertificate;
import publisher.PublisherServer;
import syrenix.studio.game.sdk.SplashActivity;

/**
 * The start: Android's part (launcher, consent, splash, game activity, permission answers) and the
 * Unity game's part (SdkRoot and VersionController calls), printing every message the game
 * receives (UnityPlayer prints them) and what reached the channel and the publisher's servers.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // The server stays up for the whole play and is closed by try-with-resources even when a
        // wait times out.
        try (PublisherServer publisher = PublisherServer.start()) {
            play();
        }
    }

    private void play() throws Exception {
        // Android's part: the installed package is signed
        Application app = RuntimeEnvironment.getApplication();
        // Gives the installed package a signature, from a freshly generated certificate, so code
        // that reads the package's signatures finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new HeldCertificate.Builder().commonName("KingLands").build().certificate().getEncoded())};

        PolicyBaseActivity policy = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
        View panel = policy.findViewById(R.id.policy_relativeLayout);
        // The consent panel becomes visible only after the policy has been loaded, so the code
        // waits instead of checking at once.
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        System.out.println("consent title: " + ((TextView) policy.findViewById(R.id.title_TextView)).getText());
        System.out.println("consent links: " + ((TextView) policy.findViewById(R.id.agreedContent_TextView)).getText());
        policy.findViewById(R.id.agree_btn).performClick();

        // Agreeing starts the splash, and that intent is what builds the splash here.
        Intent splashIntent = shadowOf(policy).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // Advances the main looper's clock by 2 s so a start that the splash posted with a delay
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent gameIntent = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash started " + gameIntent.getComponent().getClassName());

        KingLandsPluginActivity game = Robolectric.buildActivity(KingLandsPluginActivity.class, gameIntent).setup().get();
        // The game activity asks for permissions as it starts. All of them are granted, and the
        // names asked for are printed.
        System.out.println("permissions allowed: " + String.join(", ", answerPermissions(game, true)));

        // the Unity game's part
        SdkRoot.login("{\"loginType\":0,\"needSendUserInfo\":true,\"publisher\":1}");
        // Login raises a second permission request, which is answered the same way.
        System.out.println("permissions allowed: " + String.join(", ", answerPermissions(game, true)));
        // Waits for both the Login message and SdkRoot's SendUserInfo log, which follows from
        // needSendUserInfo in the login JSON.
        waitFor(() -> seen("\"Login\"") && logged("SdkRoot", "SendUserInfo "));
        for (int key = 101; key <= 103; key++) {
            System.out.println("getExtraValue(" + key + ") = " + SdkRoot.getExtraValue(key));
        }

        SdkRoot.enterUI("{\"uiType\":201,\"uid\":1001,\"roleName\":\"Hero\",\"level\":\"12\",\"serverId\":\"3\",\"vip\":\"2\"}");
        // Runs the main looper so whatever enterUI posted is done before the channel's "role
        // reported" log is looked for.
        idle();
        logged("QuickSDK", "role reported");
        // needPayOrder makes SdkRoot place the order at the publisher's server first, which
        // produces the PayOrder log checked below.
        SdkRoot.pay("{\"needPayOrder\":true,\"mount\":6,\"tradeNo\":\"T-0001\",\"payToken\":\"pt-9\",\"goodsId\":1,"
                + "\"productName\":\"60元宝\",\"roleId\":1001,\"serverId\":3,\"publisher\":1,\"account\":\"a1\"}");
        waitFor(() -> seen("Pay"));
        logged("SdkRoot", "PayOrder");

        VersionController.checkVersion(PublisherServer.CDN + "/publisher_#/version.txt");
        waitFor(() -> seen("VersionController"));
        VersionController.updateVersion();
        // updateVersion asks for confirmation in a dialog, and confirming it leads on to the
        // installer.
        AlertDialog install = shownDialog();
        System.out.println("install prompt: " + shadowOf(install).getTitle() + " / " + shadowOf(install).getMessage());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] installer = {null};
        // getNextStartedActivity consumes each intent, so the loop keeps the latest non-null one.
        // It stops when that intent is an ACTION_VIEW, the installer intent.
        waitFor(() -> {
            Intent next = shadowOf(game).getNextStartedActivity();
            installer[0] = next != null ? next : installer[0];
            return installer[0] != null && Intent.ACTION_VIEW.equals(installer[0].getAction());
        });
        System.out.println("installer: " + installer[0] + " " + installer[0].getData());

        SdkRoot.logout();
        waitFor(() -> seen("Logout"));
        SdkRoot.exitSdk();
        // Exiting also asks for confirmation, and ExitSdk reaches the game only after the positive
        // button.
        AlertDialog exit = shownDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> seen("ExitSdk"));
    }

    /** Prints and tells whether tag has logged a line starting with prefix. */
    private static boolean logged(String tag, String prefix) {
        // Does not stop at the first match, so every matching line gets printed.
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                System.out.println(tag + ": " + item.msg);
                found = true;
            }
        }
        return found;
    }
}
