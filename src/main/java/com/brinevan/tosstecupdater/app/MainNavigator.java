package com.brinevan.tosstecupdater.app;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * What the screens ask of their host activity: navigation, overlays, the drawer menu and the
 * screen to come back to after a reconnect.
 */
public interface MainNavigator {

    Fragment getHostFragment();

    void openManual(String mac);

    void openMenu();

    void setDeviceMenuEnabled(boolean enabled);

    /**
     * The name is a fragment class name, built by ConnectingFragment after the next protocol
     * start. Passing nulls clears it, as ConnectingFragment does once it has shown the screen.
     */
    void setPendingScreen(String pendingFragmentName, Bundle pendingArgs);

    boolean isBluetoothReady();

    void dial(String uri);

    void showFragment(Fragment f);

    void onBackPressed();

    BluetoothAdapter getBluetoothAdapter();

    void openUrl(String url);

    void setDrawerLocked(boolean locked);

    Bundle getPendingArgs();

    void showOverlay(Fragment f);

    String getPendingFragmentName();

    void openStorePage();

    void openErrorFaq(int errorCode);
}
