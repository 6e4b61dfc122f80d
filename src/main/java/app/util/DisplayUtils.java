package app.util;

import android.content.Context;

public class DisplayUtils {
    /** Converts density-independent pixels to whole pixels for this screen. */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
