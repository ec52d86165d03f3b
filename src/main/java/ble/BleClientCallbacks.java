package ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * BLE events of the app: Nordic's manager callbacks plus the text the device notifies.
 */
public interface BleClientCallbacks extends BleManagerCallbacks {
    /**
     * Each notification is decoded on its own, so a message the device splits over several
     * notifications arrives in pieces.
     */
    void onTextReceived(BluetoothDevice device, String text);
}
