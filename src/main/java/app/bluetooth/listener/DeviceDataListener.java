package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for bulk data from the device.
 */
public interface DeviceDataListener {
	/**
	 * The length is passed separately from the data array for each call.
	 */
	void onDeviceData( BluetoothDevice device, byte[] data, int length );
}
