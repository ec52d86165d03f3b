package d2;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * BLE events of the app: Nordic's manager callbacks plus the text the device notifies.
 */
public interface d_2 extends BleManagerCallbacks {
    void k(BluetoothDevice device, String text);
}
