package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import no.nordicsemi.android.ble.LegacyBleManager;

/**
 * Text link over the Nordic UART Service: send writes to its RX characteristic, and text notified
 * on its TX characteristic goes to the listener's onTextReceived(device, text).
 */
public class BleClient extends LegacyBleManager<BleClientCallbacks> {

    /**
     * RX is the device's receiving side, so the app writes to it; TX is the side the device
     * notifies on.
     */
    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    // whether the manager's log goes to Logcat
    private final boolean logging;
    /**
     * Both are set on each service discovery, and are null before one or after one without the
     * service.
     */
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic tx;

    public BleClient(Context context, boolean logging) {
        super(context);
        this.logging = logging;
    }

    public void setEventListener(BleClientCallbacks listener) {
        setGattCallbacks(listener);
    }

    /**
     * Queued after the connect; split into packets of the link's MTU.
     */
    public void send(String text) {
        // US_ASCII turns any non-ASCII character into '?', so such text is sent altered.
        writeCharacteristic(rx, text.getBytes(StandardCharsets.US_ASCII),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).split().enqueue();
    }

    @Override
    public void log(int priority, String message) {
        if (logging) {
            Log.println(priority, "BleClient", message);
        }
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(UART_SERVICE);
        rx = (service == null) ? null : service.getCharacteristic(UART_RX);
        tx = (service == null) ? null : service.getCharacteristic(UART_TX);
        // Only when both are found does the manager go on to initialize, which relies on tx being
        // set.
        return rx != null && tx != null;
    }

    @Override
    protected void initialize() {
        // The callback is set before notifications are enabled, so the first notification already
        // has a receiver.
        setNotificationCallback(tx).with((device, data) ->
                mCallbacks.onTextReceived(device, new String(data.getValue(), StandardCharsets.US_ASCII)));
        enableNotifications(tx).enqueue();
    }
}
