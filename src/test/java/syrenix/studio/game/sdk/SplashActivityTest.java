/*
 * Checks the splash screen. It shows a white view, then within one second of main-looper time
 * starts KingLandsPluginActivity and finishes. It also logs the subject of the app's signing
 * certificate under the aaa tag. The certificate is placed in the package info before the activity
 * is built, so it is there when the splash reads it.
 */
package syrenix.studio.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.ransi.sgsj.KingLandsPluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void whiteSplashThenGameActivityAndSigningCertificateLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A freshly built certificate with common name Signer makes the logged subject known in
        // advance: subjectDN:CN=Signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new HeldCertificate.Builder().commonName("Signer").build().certificate().getEncoded())};

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(Color.WHITE, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // Nothing is started during setup itself; the switch to the game waits on the main looper.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Advancing the looper clock by one second is enough to let the delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(KingLandsPluginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("aaa").stream().anyMatch(item -> item.msg.equals("subjectDN:CN=Signer")));
    }
}
