package util;

import android.app.Activity;
import android.view.WindowManager;

public class WindowUtils {
    /** Shows the activity over the whole screen, or gives the status bar its space back. */
    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
