/*
 * Registers for four of BluetoothLeService's actions as soon as it is built, so broadcasts may
 * arrive before setListener is called; those arriving with no listener are dropped. Unlike
 * BleManager's receiver, it does not take ACTION_OTHER_BLE.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

/** Registers for BluetoothLeService's broadcasts and passes each one to the listener until unregister(). */
public class GattReceiverRegistry {
    public interface Listener {
        void onReceive(Context context, Intent intent);
    }

    private final Context context;
    private Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onReceive(context, intent);
            }
        }
    };

    public GattReceiverRegistry(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // Registration happens in the constructor, so each instance must be unregistered exactly
        // once: unregistering twice, or through a different context, throws.
        context.registerReceiver(receiver, filter);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
