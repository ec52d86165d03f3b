package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for byte messages returned by the device.
 */
public interface DeviceBytesListener {
	/**
	 * The payload comes with an explicit length for each device message.
	 */
	void onDeviceBytes( BluetoothDevice device, byte[] payload, int length );
}
