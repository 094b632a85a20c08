/*
 * Checks the consent screen in Robolectric. A stored consent under policy/isAcceptPolicy skips the
 * dialog. The policy links open their URLs, Agree stores "1" and starts the splash, and Refuse
 * exits without storing anything. A policy document served by PublisherServer can close the dialog
 * without the user, while an unreadable one still shows it. started consumes and names the next
 * started activity, and consent reads the stored value.
 */
package com.syrenix.policy;

import static com.ransi.sgsj.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyBaseActivityTest {
    /**
     * Compared as a string so the test does not depend on the splash's class.
     */
    private static final String SPLASH = "syrenix.studio.game.sdk.SplashActivity";

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next one
        // or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String consent() {
        return PrefsUtils.GetWithContext(RuntimeEnvironment.getApplication(), "policy", "isAcceptPolicy");
    }

    @Test
    public void offlineFirstLaunchShowsAssetPolicyAndAgreeStartsSplash() throws Exception {
        // No PublisherServer runs in this test, so the texts checked below come without one.
        PolicyBaseActivity activity = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
        View panel = activity.findViewById(R.id.policy_relativeLayout);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("用户协议与隐私政策", ((TextView) activity.findViewById(R.id.title_TextView)).getText().toString());
        TextView links = activity.findViewById(R.id.agreedContent_TextView);
        assertEquals("点击查看《用户协议》《隐私政策》", links.getText().toString());

        // The second span is the privacy link. Tapping it starts a view intent on its URL and
        // leaves consent unstored.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        spans[1].onClick(links);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://cdn.example/publisher_1/privacy.html"), view.getData());
        assertEquals("", consent());

        // Agree stores "1", starts the splash and finishes the consent activity.
        activity.findViewById(R.id.agree_btn).performClick();
        assertEquals("1", consent());
        assertEquals(SPLASH, started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToSplash() {
        // With "1" already stored, the splash starts at once and the panel stays INVISIBLE.
        PrefsUtils.SetWithContext(RuntimeEnvironment.getApplication(), "policy", "isAcceptPolicy", "1");
        PolicyBaseActivity activity = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
        assertEquals(SPLASH, started(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.policy_relativeLayout).getVisibility());
    }

    @Test
    public void closedPolicyFromCdnIsAcceptedAtOnceUnreadableOneStillShowsTheDialog() throws Exception {
        try (PublisherServer publisher = PublisherServer.start()) {
            // A served policy with isClose true is accepted without the user. The result arrives
            // asynchronously, hence the wait for a started activity.
            publisher.put("/publisher_1/privancy.txt", "{\"isClose\":true,\"title\":\"t\",\"content\":\"c\",\"links\":[]}");
            PolicyBaseActivity closed = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
            waitFor(() -> shadowOf(closed).peekNextStartedActivity() != null);
            assertEquals("1", consent());
            assertEquals(SPLASH, started(closed));
            assertEquals(View.INVISIBLE, closed.findViewById(R.id.policy_relativeLayout).getVisibility());

            // Consent is reset so the next launch reads the server again. An HTML page is not a
            // policy, so the dialog shows and nothing is stored or started.
            PrefsUtils.SetWithContext(RuntimeEnvironment.getApplication(), "policy", "isAcceptPolicy", "");
            publisher.put("/publisher_1/privancy.txt", "<html>not a policy</html>");
            PolicyBaseActivity unreadable = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
            View panel = unreadable.findViewById(R.id.policy_relativeLayout);
            waitFor(() -> panel.getVisibility() == View.VISIBLE);
            assertEquals("", consent());
            assertNull(started(unreadable));
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void refuseExitsWithoutStoringConsent() {
        PolicyBaseActivity activity = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
        SecurityManager before = System.getSecurityManager();
        // System.exit turns into a SecurityException carrying its status, so the test JVM
        // survives. The empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            activity.findViewById(R.id.refuse_btn).performClick();
            // Reached only when the click returned without calling exit.
            throw new AssertionError("Refuse did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The earlier manager is put back even when an assertion fails.
            System.setSecurityManager(before);
        }
        assertEquals("", consent());
    }
}
