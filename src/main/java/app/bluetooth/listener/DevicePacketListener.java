package app.bluetooth.listener;

import android.bluetooth.BluetoothDevice;

import app.protocol.Packet;

/**
 * Listener for packets received from the device.
 */
public interface DevicePacketListener {
	/**
	 * The packet is final in the signature, so implementations cannot reassign it.
	 */
	void onDevicePacket(BluetoothDevice device, final Packet packet);
}
