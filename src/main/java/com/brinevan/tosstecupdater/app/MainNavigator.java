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

    void showHome();

    void setLoading(boolean enabled);

    void clearPending(String pendingTag, Bundle pendingArgs);

    boolean canGoBack();

    void setTitle(String s);

    void showFragment(Fragment f);

    void onBackPressed();

    BluetoothAdapter getBluetoothAdapter();

    void openUrl(String url);

    void setMenuVisible(boolean active);

    Bundle getPendingArgs();

    void replaceFragment(Fragment f);

    String getPendingFragmentName();

    void goToStart();

    void retry(int error);
}
