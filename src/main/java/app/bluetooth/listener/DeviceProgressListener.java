package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for progress updates from the device.
 */
public interface DeviceProgressListener {
	/**
	 * Reports current and total separately, so the listener computes any ratio itself.
	 */
	void onDeviceProgress( BluetoothDevice device, int current, int total );
}
