/*
 * Wraps an AlertDialog around a ListView whose row texts are kept index-for-index in step with a
 * list of ScanResults, so a tapped row maps back to its result. A static field records the
 * instance last shown, and addResult writes only to it. The dismiss handler clears that field only
 * if it still points at this instance. Callers build the dialog, set its listeners, then call
 * show(); results that arrive before show() or after dismissal are dropped.
 */
package dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belnelix.suhayl.Belnelix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE devices that the running scan finds, one row each; a tap hands the device to the
 * listeners. The dialog stays open until the caller dismisses it.
 */
public class DeviceDialog {
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    public interface ScanResultListener {
        void onItemClicked(ScanResult result);
    }

    /** The list that is showing; BleManager's scan adds what it finds to it. */
    private static DeviceDialog showing;

    /**
     * addResult grows this list and the adapter by one entry each, so a row's position equals its
     * index here.
     */
    private final List<ScanResult> results = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final AlertDialog dialog;
    private OnDeviceSelectedListener deviceSelectedListener;
    private ScanResultListener scanResultListener;
    private DialogInterface.OnDismissListener dismissListener;

    public DeviceDialog(Context context) {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // Both listeners are called when set, the device listener first. The dialog itself is not
        // dismissed here.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ScanResult result = results.get(position);
            if (deviceSelectedListener != null) {
                deviceSelectedListener.onDeviceSelected(result.getDevice());
            }
            if (scanResultListener != null) {
                scanResultListener.onItemClicked(result);
            }
        });
        dialog = new AlertDialog.Builder(context).setTitle(R.string.select_device).setView(list).create();
        dialog.setOnDismissListener(d -> {
            // A newer dialog may already have taken the field, and this check keeps it from being
            // cleared.
            if (showing == this) {
                showing = null;
            }
            if (dismissListener != null) {
                dismissListener.onDismiss(d);
            }
        });
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        deviceSelectedListener = listener;
    }

    public void setScanResultListener(ScanResultListener listener) {
        scanResultListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        // Replaces any instance shown before, which stops getting results even if it is still on
        // screen.
        showing = this;
        dialog.show();
    }

    /** Adds a found device to the showing list, once per address. */
    @SuppressLint("MissingPermission")
    public static void addResult(ScanResult result) {
        DeviceDialog list = showing;
        if (list == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        // Devices are compared by their address strings, so a device re-advertising during the
        // scan adds no second row.
        for (ScanResult known : list.results) {
            if (known.getDevice().getAddress().equals(device.getAddress())) {
                return;
            }
        }
        list.results.add(result);
        String name = device.getName();
        // A named device gets two lines, name then address; an unnamed one gets only its address.
        list.adapter.add((name == null ? "" : name + "\n") + device.getAddress());
    }
}
