package bluetooth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

/** Hears the data that BluetoothLeService broadcasts from the robot, and passes it to the listener. */
public class BluetoothReceiver {
    public interface DataListener {
        void onReceive(Context context, Intent intent);
    }

    private DataListener listener;

    public BluetoothReceiver(Activity activity) {
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null) {
                    listener.onReceive(context, intent);
                }
            }
        }, new IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE));
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }
}
