package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for device int messages.
 */
public interface DeviceIntListener {
	/**
	 * All three values arrive together for one device in a single call.
	 */
	void onDeviceInts( BluetoothDevice device, int value1, int value2, int value3 );
}
