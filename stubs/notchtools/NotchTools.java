/*
 * Stand-in for the NotchTools library, which no registry serves: a small working replacement on
 * Android's display-cutout and full-screen window APIs, with only the members this project calls.
 */
package notchtools;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class NotchTools {
    private static final NotchTools fullScreenTools = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return fullScreenTools;
    }

    /** True when the window is attached and the display has a cutout (API 28+). */
    public boolean isNotchScreen(Window window) {
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /** Full screen without the status bar, drawn into the cutout area. */
    public void fullScreenDontUseStatus(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
    }
}
