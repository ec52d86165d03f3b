package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for device status messages.
 */
public interface DeviceStatusListener {
	/**
	 * The status arrives as a raw int. Its meaning is set by the sender.
	 */
	void onDeviceStatus( BluetoothDevice device, int status );
}
