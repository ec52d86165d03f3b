package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for device error messages.
 */
public interface DeviceErrorListener {
	/**
	 * The reason arrives as a raw int code, tied to the device that reported it.
	 */
	void onDeviceError( BluetoothDevice device, int reason );
}
