/*
 * Static helpers for the Bluetooth screens: number formatting, hex-string checks, lookup of a
 * string in an array, name matching for supported devices, fetching the system Bluetooth adapter,
 * asking the user to turn Bluetooth on, and an endless spin animation for a view. The methods keep
 * no state. The only call between them is isHexString testing each character with isHexDigit.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class BluetoothHelper {

    /**
     * Divides by 100 as a double and prints two decimals in the default locale, so 1234 gives
     * "12.34", or "12,34" where the locale uses a comma, and -5 gives "-0.05".
     */
    static public String formatHundredths(int number) {
        return String.format(Locale.getDefault(),"%.2f", ((double) number) / 100);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @SuppressWarnings("deprecation")
    static public BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothAdapter adapter;
        // The adapter comes from the BluetoothManager system service. On hardware without
        // Bluetooth, getAdapter returns null and that null is passed back to the caller.
        BluetoothManager manager =  (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        if (adapter != null) {
            // The state and the address are read, but their values are not used.
            adapter.getState();
            String address;
            // From Android 12 (API 31), reading the adapter address needs the BLUETOOTH_CONNECT
            // runtime permission, so without that grant the address is set to null and not read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(context,
                            android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
               address = null;
            } else {
                address = adapter.getAddress();
            }
            if (TextUtils.isEmpty(address)) {
            }
        }
        return adapter;
    }

    public static int indexOfString(String[] array, String element) {
        if (array == null) return -1;
        // TextUtils.equals treats two nulls as equal, so a null element matches the first null
        // entry; the first match wins, and a null array gives -1.
        for (int i = 0; i < array.length; ++i)
            if (TextUtils.equals(array[i], element)) return i;

        return -1;
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    public static boolean isHexString(String s) {
        // Null and empty strings are rejected, so true means at least one character, with every
        // character in 0-9, a-f or A-F.
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (!isHexDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTosstecDevice(BluetoothDevice device) {
        // Matches either of two fixed names, ignoring case; a null device or a device whose name
        // is null matches neither.
        return null != device
                && ("TOSSTEC MOTOR".equalsIgnoreCase(device.getName())
                    || "TOSSTEC LE".equalsIgnoreCase(device.getName()));
    }

    public static void requestEnableBluetooth(Activity parentActivity, int requestCode) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The outcome is delivered to the activity's onActivityResult with the same requestCode.
        parentActivity.startActivityForResult(intent, requestCode);
    }

    public static void spinView(View view) {
        // Pivots at the view's centre. With a linear interpolator, 2000 ms per turn and infinite
        // repeats, it turns at a steady 180 degrees per second until the animation is cleared or
        // replaced.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(2000);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotate);
    }

}
