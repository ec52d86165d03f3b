package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Listener for packet response codes.
 */
public interface DeviceCodeListener {
	/**
	 * The code arrives as a raw int tied to the reporting device.
	 */
	void onDeviceCode(BluetoothDevice device, final int code);
}
