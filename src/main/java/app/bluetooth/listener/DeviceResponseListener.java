package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

import app.protocol.Packet;

/**
 * Callback for device response messages.
 */
public interface DeviceResponseListener {
	/**
	 * The response arrives as a parsed Packet, not as raw bytes.
	 */
	void onDeviceResponse( BluetoothDevice device, Packet response );
}
