package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belnelix.suhayl.Belnelix.R;

import app.util.ToastUtils;

/** The runtime permissions a BLE scan and link need: Bluetooth scan and connect, or location before Android 12. */
public class PermissionHelper {
    private static final int REQUEST_CODE = 1;

    private static String[] blePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasPermissions(Context context) {
        for (String permission : blePermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when granted; otherwise asks for them and returns false. */
    public static boolean checkPermissions(Activity activity) {
        if (hasPermissions(activity)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, blePermissions(), REQUEST_CODE);
        return false;
    }

    /** Tells the user when the request was refused. */
    public static void handleResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showResource(context, R.string.no_permission);
                return;
            }
        }
    }
}
