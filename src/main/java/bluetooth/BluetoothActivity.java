/*
 * Shared base for the app's Bluetooth screens. onCreate registers one receiver for device-found,
 * discovery-finished and adapter-state broadcasts, then asks for whichever runtime permissions are
 * still missing. The permission answer, the enable-Bluetooth result and each broadcast all lead to
 * the subclass's refreshFragment, or to onPermissionsMissing when a permission is refused.
 * startScan and the found-device handler share the scanning flag, so only a scan started here can
 * store a device in the settings, and storing one cancels the discovery.
 */
package bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.brinevan.tosstecupdater.TosstecApp;
import com.brinevan.tosstecupdater.service.ServiceState;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.BluetoothHelper;
import app.bluetooth.SettingsStore;

/**
 * Base activity for Bluetooth: asks for the permissions at start, asks to turn Bluetooth on, and
 * scans for a device to couple. Each change it sees ends in refreshFragment().
 */
public abstract class BluetoothActivity extends FragmentActivity {

    /**
     * The two request codes keep the enable prompt's result apart from the permission dialog's
     * answer in the two result callbacks.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_PERMISSIONS = 2;

    protected BluetoothAdapter bluetoothAdapter;

    /**
     * True from startScan until a device is stored or the discovery-finished broadcast arrives.
     */
    private boolean scanning;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears broadcasts for the whole
     * life of the activity, including while it is in the background.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                scanning = false;
                refreshFragment();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Bluetooth was turned on or off, so the screen checks its readiness again.
                refreshFragment();
            }
        }
    };

    /**
     * From Android 12 on, discovery and connecting need the two Bluetooth runtime permissions; on
     * earlier releases discovery needs fine location instead.
     */
    private static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        // When every permission is already granted, no dialog is shown and no result callback
        // follows.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /**
     * Only the first matching device found by our own scan is stored; the discovery stops there.
     */
    @SuppressLint("MissingPermission")
    private void onDeviceFound(BluetoothDevice device) {
        if (!scanning || !BluetoothHelper.isTosstecDevice(device)) {
            return;
        }

        SettingsStore settings = getTosstecApp().getSettingsStore();
        settings.setMacAddress(device.getAddress());
        // A device named TOSSTEC LE, in any letter case, is marked for the BLE link; any other
        // matching device is not.
        settings.setBleDevice("TOSSTEC LE".equalsIgnoreCase(device.getName()));
        scanning = false;
        // The discovery-finished broadcast that follows finds scanning already false and only
        // refreshes again.
        bluetoothAdapter.cancelDiscovery();
        refreshFragment();
    }

    public TosstecApp getTosstecApp() {
        return (TosstecApp)getApplication();
    }

    public ServiceState getServiceState() {
        return getTosstecApp().getServiceState();
    }

    public void requestBluetoothEnable() {
        BluetoothHelper.requestEnableBluetooth(this, REQUEST_ENABLE_BLUETOOTH);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * A discovery that does not start leaves scanning false, so the caller sees it as ended.
     */
    @SuppressLint("MissingPermission")
    public void startScan() {
        scanning = bluetoothAdapter.startDiscovery();
    }

    protected abstract void refreshFragment();

    protected abstract void onPermissionsMissing();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothAdapter = BluetoothHelper.getBluetoothAdapter(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);

        requestMissingPermissions();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes whether the user turned Bluetooth on or declined, so the screen reflects the
        // adapter's current state.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            refreshFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }

        // Only a permission that appears in the answer and was refused counts as missing. When the
        // dialog is interrupted both arrays come back empty, no index is found, and the screen is
        // simply refreshed.
        for (String permission : requiredPermissions()) {
            int index = BluetoothHelper.indexOfString(permissions, permission);
            if (index >= 0 && grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                onPermissionsMissing();
                return;
            }
        }

        refreshFragment();
    }
}
