package com.syrenix.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyBaseActivityTest {
    @Test
    public void consentShowsPolicyAndAgreeStartsSplash() throws Exception {
        PolicyBaseActivity activity = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
        View panel = activity.findViewById(R.id.policy_relativeLayout);
        long end = System.currentTimeMillis() + 10000;
        while (panel.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("用户协议与隐私政策", ((TextView) activity.findViewById(R.id.title_TextView)).getText().toString());
        System.out.println(((TextView) activity.findViewById(R.id.agreedContent_TextView)).getText());
        activity.findViewById(R.id.agree_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("syrenix.studio.game.sdk.SplashActivity", next.getComponent().getClassName());
        assertEquals("1", PrefsUtils.GetWithContext(activity, "policy", "isAcceptPolicy"));
    }
}
