/*
 * Drives VersionController against a local PublisherServer that serves version files, and reads
 * each answer the controller sends to the game through UnityPlayer.MESSAGES. check stores a
 * version file, calls checkVersion for it and returns the answer's code. The update test runs a
 * check first, whose url line names the package to download. Answers are taken off the front of
 * the message list, so they must be read in the order they are sent, and both tests call startGame
 * first.
 */
package com.teltenor.game.sdk;

import static com.ransi.sgsj.Host.shownDialog;
import static com.ransi.sgsj.Host.startGame;
import static com.ransi.sgsj.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ransi.sgsj.KingLandsPluginActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class VersionControllerTest {
    /**
     * The test counts on # being replaced with the publisher id 1, because the version file is
     * only put at /publisher_1/version.txt.
     */
    private static final String URL = PublisherServer.CDN + "/publisher_#/version.txt";

    /** The next answer VersionController sends to the game. */
    private static JSONObject answer() throws Exception {
        // Answers arrive later, so this polls until one is queued. It then drops the text up to
        // the first space and parses the rest as JSON.
        waitFor(() -> !UnityPlayer.MESSAGES.isEmpty());
        String message = UnityPlayer.MESSAGES.remove(0);
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    private static int check(PublisherServer publisher, String versionFile) throws Exception {
        publisher.put("/publisher_1/version.txt", versionFile);
        VersionController.checkVersion(URL);
        return answer().getInt("code");
    }

    @Test
    public void checkComparesTheServersVersionWithTheInstalledOne() throws Exception {
        try (PublisherServer publisher = PublisherServer.start()) {
            startGame();
            assertEquals(102, check(publisher, "version=1.0.1\nminVersion=0.9.0"));
            assertEquals(102, check(publisher, "version=1.0.0.1\nminVersion=0.1"));
            assertEquals(103, check(publisher, "version=1.1\nminVersion=1.0.0"));
            assertEquals(103, check(publisher, "version=2.0.0\nimperative=true\nminVersion=0.1"));
            assertEquals(101, check(publisher, "version=1.0.0\nimperative=true"));
            assertEquals(101, check(publisher, "version=0.9.10"));
            assertEquals(101, check(publisher, "imperative=true"));
            assertEquals(101, check(publisher, ""));
            // CRLF line ends, a leading line without = and a blank line still yield the same 102
            // as the plain file.
            assertEquals(102, check(publisher, "version=1.0.1\r\nminVersion=0.9.0\r\n"));
            assertEquals(102, check(publisher, "tip1\n\nversion=1.0.1\nminVersion=0.9.0"));
            // With the version file gone, the check answers 203 instead of one of the version
            // codes.
            publisher.files.remove("/publisher_1/version.txt");
            VersionController.checkVersion(URL);
            assertEquals(203, answer().getInt("code"));
        }
    }

    @Test
    public void updateDownloadsThenAsksToInstallLaterAnswers301FailedDownload201() throws Exception {
        try (PublisherServer publisher = PublisherServer.start()) {
            KingLandsPluginActivity game = startGame();
            // The served files are keyed with their query string, so the signed url needs its own
            // entry holding the same package bytes.
            publisher.files.put("/publisher_1/app-1.0.1.apk?sign=a1", publisher.files.get("/publisher_1/app-1.0.1.apk"));
            check(publisher, "version=1.0.1\nurl=" + PublisherServer.CDN + "/publisher_1/app-1.0.1.apk?sign=a1");
            VersionController.updateVersion();
            AlertDialog install = shownDialog();
            assertEquals("安装提示", shadowOf(install).getTitle().toString());
            // Declining the install prompt makes the controller answer 301.
            install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(301, answer().getInt("code"));

            // a file at the download path that is not the game's package is not offered
            Files.write(new File(game.getFilesDir(), "app-1.0.2.apk").toPath(), "not a package".getBytes());
            // missing.apk is not served, so the download fails and the answer is 201, even though
            // a file already sits at the download path.
            check(publisher, "version=1.0.2\nurl=" + PublisherServer.CDN + "/publisher_1/missing.apk");
            VersionController.updateVersion();
            assertEquals(201, answer().getInt("code"));
        }
    }
}
