package util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class StatusBarUtils {
    /** Lets the screen's content show through the status bar, or gives the bar its own space back. */
    public static void setTransparent(Activity activity, boolean transparent) {
        View decor = activity.getWindow().getDecorView();
        if (transparent) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
