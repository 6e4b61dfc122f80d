package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts from any thread: socket and worker threads call it, so each toast is
 * posted to the main looper.
 */
public class ToastUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void enqueue(final Context context, final String message) {
        final Context appContext = context.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(Context context, String message) {
        enqueue(context, message);
    }

    public static void showResource(Context context, int resId) {
        enqueue(context, context.getString(resId));
    }
}
