/*
 * Persists the chosen device's MAC address, and whether it is a BLE device, in a private
 * shared-preferences file. Before anything is saved, the getters return null and false. The
 * setters use apply, which commits in memory at once and writes to disk in the background.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    private final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences("TosstecSettings", Context.MODE_PRIVATE);
    }

    public String getMacAddress() {
        return preferences.getString("device_mac_address", null);
    }

    public boolean isBleDevice() {
        return preferences.getBoolean("device_type_ble", false);
    }

    public void setMacAddress(String macAddress) {
        preferences.edit().putString("device_mac_address", macAddress).apply();
    }

    public void setBleDevice(boolean isLE) {
        preferences.edit().putBoolean("device_type_ble", isLE).apply();
    }

}
