package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback that signals connection establishment with a device.
 */
public interface DeviceConnectListener {
	/**
	 * Only the device is passed, with no status or payload.
	 */
	void onDeviceConnect( BluetoothDevice device );
}
