/*
 * Runs a bound Android service that holds a single Bluetooth LE GATT connection, aimed at the
 * service and characteristic UUIDs taken from a BaseBleProfile. A client binds through
 * LocalBinder, calls initialize, then connect(address). On connection the callback starts service
 * discovery, picks a read and a write characteristic, and broadcasts either
 * ACTION_GATT_SERVICES_DISCOVERED or ACTION_OTHER_BLE. readData and writeData then use those
 * characteristics, and incoming values come back as ACTION_DATA_AVAILABLE broadcasts. The shared
 * mBluetoothGatt is nulled by close on disconnect, unbind and destroy, and every public operation
 * checks it first.
 */
package com.belnelix.suhayl.belnelix.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import ble.BaseBleProfile;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
	/**
	 * Receivers register for these action strings. Only ACTION_DATA_AVAILABLE carries an extra,
	 * under EXTRA_DATA.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.example.robot.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.robot.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.robot.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_OTHER_BLE = "com.example.robot.bluetooth.le.ACTION_OTHER_BLE";
	public static final String ACTION_DATA_AVAILABLE = "com.example.robot.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.example.robot.bluetooth.le.EXTRA_DATA";

	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// getStringValue(0) decodes the whole value from offset 0 as a UTF-8 string, so binary
		// payloads reach receivers only as text.
		intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
		sendBroadcast(intent);
	}

	// Prefers a notifying characteristic with the given UUID, then falls back to an indicating one.
	private BluetoothGattCharacteristic findCharacteristic(final BluetoothGattService service, final UUID uuid) {
		final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
		BluetoothGattCharacteristic result = null;
		for (final BluetoothGattCharacteristic characteristic : characteristics) {
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && uuid.equals(characteristic.getUuid())) {
				result = characteristic;
				break;
			}
		}
		if (result != null) {
			return result;
		}
		// This pass runs only when no notifying match exists. A characteristic with both NOTIFY
		// and INDICATE is therefore taken by the first pass.
		for (final BluetoothGattCharacteristic characteristic : characteristics) {
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 && uuid.equals(characteristic.getUuid())) {
				result = characteristic;
				break;
			}
		}
		return result;
	}

	/**
	 * Setting the field to null makes readData, writeData and disconnect return early until
	 * connect creates a new GATT client.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * A true result means only that connectGatt was requested. The real outcome arrives later in
	 * onConnectionStateChange, which overwrites connectionState and broadcasts connected or
	 * disconnected.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w("INFO", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w("INFO", "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		connectionState = BluetoothProfile.STATE_CONNECTING;
		return true;
	}

	/**
	 * Disconnection is asynchronous. Its completion reaches onConnectionStateChange, which closes
	 * the GATT and broadcasts ACTION_GATT_DISCONNECTED.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w("INFO", "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Returns false when the service is missing, no notifying or indicating characteristic
	 * matches, or the local notification flag cannot be set. Otherwise it returns true without
	 * waiting for the descriptor write to finish. setCharacteristicNotification only enables local
	 * delivery, and the descriptor write is what asks the remote device to send.
	 */
	public boolean enableCharacteristicNotification(final BluetoothGatt gatt, final UUID serviceUUID, final UUID characteristicUUID) {
		final BluetoothGattService service = gatt.getService(serviceUUID);
		if (service == null) {
			return false;
		}
		final BluetoothGattCharacteristic characteristic = findCharacteristic(service, characteristicUUID);
		if (characteristic == null) {
			return false;
		}
		final boolean success = gatt.setCharacteristicNotification(characteristic, true);
		if (!success) {
			return false;
		}

		final List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
		// Only the client characteristic configuration descriptor (0x2902) gets the enable
		// value; other descriptors are left alone. A descriptor on a characteristic with
		// neither property is written with the value it already holds.
		for (final BluetoothGattDescriptor clientCharacteristicConfiguration : descriptors) {
			// Null entries and descriptors with any other UUID are skipped.
			if (clientCharacteristicConfiguration == null || !UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(clientCharacteristicConfiguration.getUuid())) {
				continue;
			}
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				clientCharacteristicConfiguration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
				clientCharacteristicConfiguration.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			}
			gatt.writeDescriptor(clientCharacteristicConfiguration);
		}
		return true;
	}

	/**
	 * The profile is read only while mBluetoothManager is still null. A later call ignores the
	 * profile passed in and only refreshes the adapter.
	 */
	public boolean initialize(BaseBleProfile profile) {
		if (mBluetoothManager == null) {
			mServiceUuid = profile.getServiceUuid();
			mCharacteristicUuid = profile.getCharacteristicUuid();
			profile.onInitialize();

			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e("INFO", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		// When Bluetooth is off, the system enable prompt is started and true is still returned.
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from a Service context
		// rather than an Activity.
		if(!mBluetoothAdapter.isEnabled()){
			Intent request = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			request .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(request);
		}
		return true;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning the LocalBinder lets clients in the same process call getService and use this
		// instance directly.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// disconnect must run before close, because close nulls mBluetoothGatt and disconnect
		// would then return early.
		disconnect();
		close();
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// After using a given device, you should make sure that BluetoothGatt.close () is called
		// such that resources are cleaned up properly.  In this particular example, close () is
		// invoked when the UI is disconnected from the Service.
		close();
		return super.onUnbind(intent);
	}

	public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w("INFO", "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * With notify set, the profile's characteristic is subscribed before one read of
	 * mReadCharacteristic is queued. Both paths deliver their values through the callbacks as
	 * ACTION_DATA_AVAILABLE.
	 */
	public void readData(final boolean notify) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w("INFO", "BluetoothAdapter not initialized");
			return;
		}
		if (notify) {
			enableCharacteristicNotification(mBluetoothGatt, mServiceUuid, mCharacteristicUuid);
		}
		readCharacteristic(mReadCharacteristic);
	}

	/**
	 * Returns false until discovery has matched the custom service, or after close. A true result
	 * means only that the write was queued. The string is sent as its UTF-8 bytes without waiting
	 * for a response.
	 */
	public boolean writeData(String buffer){
		boolean result = false;
		if(null == mCustomService || null == mBluetoothGatt) {
			return result; //not connected.
		}
		result = true;
		mWriteCharacteristic.setValue(buffer);
		mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
		return result;
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * connect sets this to CONNECTING, and the GATT callback later replaces it.
	 */
	public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	private BluetoothGattCharacteristic mReadCharacteristic;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			// A read with any status other than success is dropped without a broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastAction(ACTION_GATT_CONNECTED);
				// Discovery starts only once the link is up, and its result arrives in
				// onServicesDiscovered.
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				// close runs before the broadcast, so receivers already see the GATT released.
				close();
				broadcastAction(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mCustomService = gatt.getService(mServiceUuid);
				// Both fields are cleared so characteristics from an earlier discovery cannot
				// survive a new one.
				mReadCharacteristic = mWriteCharacteristic = null;
				if (mCustomService != null) {
					final List<BluetoothGattCharacteristic> gattCharacteristics = mCustomService.getCharacteristics();
					// Later matches overwrite earlier ones, so the last readable and the last
					// writable characteristic win, and one characteristic can fill both roles. For
					// example, with A (READ) then B (NOTIFY|WRITE), both fields end up as B.
					for (int i = 0; i < gattCharacteristics.size(); i++) {
						final int charaProp = gattCharacteristics.get(i).getProperties();
						// The test works with > 0 because each property constant is a single
						// positive bit, so any overlap gives a positive result.
						if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
							mReadCharacteristic = gattCharacteristics.get(i);
						}
						if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
							mWriteCharacteristic = gattCharacteristics.get(i);
						}
					}
					if (mReadCharacteristic != null && mWriteCharacteristic != null) {
						broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
			            return;
		            }
		        }

				// Reached when the service is absent or lacks a readable or writable
				// characteristic. The service is dropped, so writeData sends nothing, and the
				// device is then disconnected.
				mCustomService = null;
				broadcastAction(ACTION_OTHER_BLE);
	            disconnect();
		    } else {
	            // On a failed discovery the status is only logged, and the connection and earlier
	            // characteristic choices are left as they were.
	            Log.w("INFO", "onServicesDiscovered received: " + status);
		    }
		}
	};

	private final IBinder mBinder = new LocalBinder();
	private UUID mServiceUuid;
	private UUID mCharacteristicUuid;

	private BluetoothGatt mBluetoothGatt; 					// Bluetooth LE communication kit.
	private BluetoothGattService mCustomService;  			// BLE custom service.
	private BluetoothManager mBluetoothManager;				//Bluetooth management.
}
