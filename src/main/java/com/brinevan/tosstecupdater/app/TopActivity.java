/*
 * Single main activity that hosts one main fragment, a sliding overlay fragment above it and a
 * right-side drawer menu, and implements the MainNavigator calls those fragments use. It listens
 * for device events for its whole lifetime: INF error and brush-status messages pop up overlays
 * and may sound an alarm tone, and an IDLE connection disables the device menu entries. On start
 * it chooses the no-device or connecting screen from the saved MAC address, and on destroy it
 * disconnects.
 */
package com.brinevan.tosstecupdater.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brinevan.tosstecupdater.R;
import bluetooth.BluetoothActivity;
import app.bluetooth.DeviceInfo;
import bluetooth.TonePlayer;
import app.bluetooth.SettingsStore;
import app.screens.MessageFragment;
import app.screens.NoDeviceFragment;
import app.screens.HideListener;
import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;
import com.brinevan.tosstecupdater.service.ConnectionState;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;
import app.update.FirmwareVersionFormatter;
import app.update.UpdateListenerBase;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TopActivity extends BluetoothActivity implements MainNavigator, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Pending screen recorded by setPendingScreen and returned by the getters; startAddNewDevice
     * clears it.
     */
    private Bundle pendingArgs;
    private String pendingFragmentName;
    /**
     * Created lazily by playAlarmTone and cancelled in onDestroy.
     */
    private TonePlayer alarmTone;
    private View overlayBackground;
    private View overlayContainer;
    private FragmentManager fragmentManager;

    /**
     * Menu entries that setDeviceMenuEnabled toggles.
     */
    private View connectedButton;
    private View remoteButton;
    private View statusButton;
    private View setupButton;
    private DrawerLayout drawerLayout;

    private final UpdateListenerBase listener = new UpdateListenerBase() {

        // Maps device reports to overlays: an error report always shows an error overlay, a brush
        // report only when non-zero, and every other code is ignored.
        private void handleCommand(CommandCode code, long data) {
            if (code == null) {
                return;
            }

            OverlayFragment f;
            int value;

            switch (code) {
                case RP_ERROR:
                    // Only the low byte carries the code; an error value of 0 still shows the
                    // overlay but does not play the alarm tone.
                    value = (int) (data & 0xFF);
                    if (value != 0) {
                        playAlarmTone();
                    }

                    f = ErrorInfoFragment.newInstance(value);
                    break;

                case RP_BRUSH_STATUS:
                    // A zero brush status means there is nothing to report, so there is no tone
                    // and no overlay; for example, data 0x100 has low byte 0 and is dropped.
                    value = (int) (data & 0xFF);
                    if (value == 0) {
                        return;
                    }
                    playAlarmTone();

                    f = BrushStatusFragment.newInstance(value);
                    break;

                default:
                    return;
            }

            showOverlay(f);
        }

        @Override
        protected void onCommandReceived(CommandType type, CommandCode code, long data) {
            if (type == CommandType.INF) {
                handleCommand(code, data);
            }
        }

        @Override
        protected void onError() {
        }

        @Override
        protected void onConnectionStateChanged(ConnectionState state) {
            switch (state) {
                // Only IDLE is handled; other states leave the menu as it is.
                case IDLE:
                    setDeviceMenuEnabled(false);
                    break;
            }
        }
    };

    private void disconnectDevice() {
        // The disconnect needs the device's MAC; with no device info or an empty address nothing
        // is sent.
        String mac = null;
        DeviceInfo info = getServiceState().getVersionInfo();
        if (info != null) {
            mac = info.getDevice().getAddress();
        }

        if (!TextUtils.isEmpty(mac)) {
            FirmwareVersionFormatter.startDisconnect(this, mac);
        }
    }

    private boolean closeDrawerIfOpen() {
        // Returns whether the drawer was open, so back handling can stop after closing it.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END, true);
            return true;
        }
        return false;
    }

    private void openAppSettings() {
        // Opens this app's system details page, where the user can grant the missing permissions,
        // then finishes this activity.
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri appPermsUri = Uri.fromParts("package", getPackageName(), null);
        settings.setData(appPermsUri);
        startActivity(settings);
        finish();
    }

    /**
     * The tone is created once and reused; each call plays it from the beginning.
     */
    private void playAlarmTone() {
        if (alarmTone == null) {
            alarmTone = new TonePlayer(4000.0, 1000);
        }
        alarmTone.start();
    }

    private boolean hideOverlay() {
        // Returns false when no overlay is shown, so back handling can go on to the main fragment.
        Fragment f = fragmentManager.findFragmentById(R.id.overlay_container);
        if (f == null) {
            return false;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // Fill-after keeps the background at the end state of the fade instead of letting it snap
        // back when the animation ends.
        animation.setFillAfter(true);
        overlayBackground.startAnimation(animation);

        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_right_out)
                .remove(f)
                .commit();

        // The overlay's hide action runs as the overlay is dismissed, whether by back or by code.
        if (f instanceof HideListener) {
            ((HideListener)f).onHidden();
        }

        return true;
    }

    private void startAddNewDevice() {
        // Adding a device clears the pending screen, forgets the saved MAC and BLE flag and drops
        // any current connection, then opens the no-device screen in new-device mode.
        setPendingScreen(null, null);
        SettingsStore settings = getTosstecApp().getSettingsStore();
        settings.setMacAddress("");
        settings.setBleDevice(false);
        disconnectDevice();
        Bundle args = new Bundle();
        args.putBoolean("new_device_mode", true);
        Fragment fragment = new NoDeviceFragment();
        fragment.setArguments(args);
        showFragment(fragment);
    }

    private void updateOverlayMargins() {
        int topOffset = 0;
        View logo = findViewById(R.id.logo_top);
        if (logo != null) {
            // The overlay starts below the top logo plus a margin from resources; when the layout
            // has no logo it starts at the top.
            topOffset = getResources().getDimensionPixelOffset(R.dimen.overlay_top_margin) + logo.getBottom();
        }
        // Unchanged margins need no new layout pass, which would call this again without end.
        if (((FrameLayout.LayoutParams)overlayContainer.getLayoutParams()).topMargin == topOffset) {
            return;
        }

        ((FrameLayout.LayoutParams)overlayContainer.getLayoutParams()).topMargin = topOffset;
        ((FrameLayout.LayoutParams)overlayBackground.getLayoutParams()).topMargin = topOffset;
        // Container and background get the same top margin so the dimmed background lines up with
        // the panel, and each needs a new layout pass.
        overlayContainer.requestLayout();
        overlayBackground.requestLayout();
    }

    @Override
    public Fragment getHostFragment() {
        // The main fragment lives in fragment_container; overlays live separately in
        // overlay_container.
        return fragmentManager.findFragmentById(R.id.fragment_container);
    }

    @Override
    public void openManual(String mac) {

        // The MAC is upper-cased with the root locale, so the result does not depend on the device
        // language.
        String url = getString(R.string.manuals_url, mac.toUpperCase(Locale.ROOT));
        openUrl(url);
    }

    @Override
    public void openMenu() {
        // The drawer opens only while it is unlocked, so screens that lock it also block the menu
        // button.
        if (drawerLayout.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            drawerLayout.openDrawer(Gravity.END, true);
        }
    }

    @Override
    protected void refreshFragment() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment instanceof ToolbarFragment) {
            ((ToolbarFragment)fragment).onRefresh();
        }
    }

    @Override
    public void setDeviceMenuEnabled(boolean enabled) {
        // Device-only menu entries are enabled only once the menu is turned on.
        connectedButton.setEnabled(enabled);
        remoteButton.setEnabled(enabled);

        boolean hasRobotScreens = false;
        // When disabling, status and setup are hidden regardless of any device info.
        if (enabled) {
            DeviceInfo info = getTosstecApp().getServiceState().getVersionInfo();
            if (info != null) {
                DeviceInfo.ModelVariant v = info.getModelVariant();
                // Status and setup entries are shown only for a known variant that has them.
                hasRobotScreens = v != null && v.hasRobotScreens();
            }
        }
        int visibility = hasRobotScreens ? View.VISIBLE : View.GONE;
        statusButton.setVisibility(visibility);
        setupButton.setVisibility(visibility);
    }

    @Override
    public void setPendingScreen(String pendingFragmentName, Bundle pendingArgs) {
        this.pendingFragmentName = pendingFragmentName;
        this.pendingArgs = pendingArgs;
    }

    @Override
    protected void onPermissionsMissing() {
        OverlayFragment message = MessageFragment.newInstance(getString(R.string.missing_permissions));
        // After the message is dismissed, the user is sent to app settings and this activity
        // finishes.
        message.setHideAction(() -> openAppSettings());
        showOverlay(message);
    }

    @Override
    public boolean isBluetoothReady() {
        // Reports not ready when there is no adapter, when Bluetooth is off, which also asks the
        // user to turn it on, or while a scan is running.
        if (bluetoothAdapter == null) {
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
            return false;
        }

        return !isScanning();
    }

    @Override
    public void dial(String uri) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    @Override
    public void showFragment(Fragment f) {
        // Any overlay is dismissed first, which also runs its hide action.
        hideOverlay();
        // Replaces instead of adding to a back stack, so back is routed through the fragments'
        // onBackPressed rather than popping screens.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.fragment_container, f)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the drawer, then dismiss the overlay, then let the main
        // fragment consume it, and only then the default behavior.
        if (closeDrawerIfOpen()) {
            return;
        }

        if (hideOverlay()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment instanceof ToolbarFragment && ((ToolbarFragment)fragment).onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        ToolbarFragment fragment;
        switch (view.getId()) {
            case R.id.main_menu_add_new_device:
                startAddNewDevice();
                break;

            case R.id.main_menu_connected_device:
                fragment = new DeviceHomeFragment();
                showFragment(fragment);
                break;

            case R.id.main_menu_manuals:
                fragment = new ManualsFragment();
                showFragment(fragment);
                break;

            case R.id.main_menu_remote_control:
                fragment = new RemoteControlFragment();
                showFragment(fragment);
                break;

            case R.id.main_menu_status:
                fragment = StatusFragment.newInstance(false);
                showFragment(fragment);
                break;

            case R.id.main_menu_setup:
                fragment = new SetupFragment();
                showFragment(fragment);
                break;

            case R.id.main_menu_spare_parts:
                openUrl("https://www.brand.example/Produkt-Kategorie/ersatzteile/");
                break;

            case R.id.main_menu_faq:
                openUrl("https://www.brand.example/faq/");
                break;

            case R.id.main_menu_videos:
                openUrl("https://www.brand.example/videos/");
                break;

            case R.id.main_menu_diagnostic_tool:
                openUrl("https://www.brand.example/diagnosetool/");
                break;

            case R.id.main_menu_about:
                fragment = new AboutFragment();
                showFragment(fragment);
                break;

            default:
                return;
        }

        // Every recognized entry closes the drawer after acting; unknown ids return early and
        // leave it open.
        closeDrawerIfOpen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);
        drawerLayout = findViewById(R.id.drawer_layout);
        ScrollView menuScroll = findViewById(R.id.main_menu);
        // Every child of the menu's inner layout gets this activity as its click listener, so a
        // new menu row only needs its id handled in onClick.
        LinearLayout content = (LinearLayout)menuScroll.getChildAt(0);
        connectedButton = content.findViewById(R.id.main_menu_connected_device);
        remoteButton = content.findViewById(R.id.main_menu_remote_control);
        statusButton = content.findViewById(R.id.main_menu_status);
        setupButton = content.findViewById(R.id.main_menu_setup);
        overlayContainer = findViewById(R.id.overlay_container);
        overlayBackground = findViewById(R.id.overlay_container_bg);
        overlayBackground.setVisibility(View.INVISIBLE);
        int max = content.getChildCount();
        for (int i = 0; i < max; ++i) {
            content.getChildAt(i).setOnClickListener(this);
        }

        // Device entries start disabled until a screen enables the device menu.
        setDeviceMenuEnabled(false);
        // The global layout listener recomputes the overlay margins whenever the layout changes,
        // since the logo's position is known only after layout.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The listener is registered on the application context and stays active until onDestroy,
        // not just while the activity is resumed.
        UpdateEventReceiver.register(getApplicationContext(), listener);
        fragmentManager = getSupportFragmentManager();

        Fragment f;
        String mac = getTosstecApp().getSettingsStore().getMacAddress();
        // With no stored MAC the no-device screen opens; otherwise the connecting screen opens for
        // the stored device.
        if (TextUtils.isEmpty(mac)) {
            f = new NoDeviceFragment();
        } else {
            f = new ConnectingFragment();
        }

        showFragment(f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs as the activity is torn down, before the listener is removed and the tone
        // stopped.
        disconnectDevice();
        UpdateEventReceiver.unregister(getApplicationContext(), listener);
        if (alarmTone != null) {
            alarmTone.cancel();
        }
    }

    @Override
    public void onGlobalLayout() {
        updateOverlayMargins();
    }

    @Override
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    @Override
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void setDrawerLocked(boolean locked) {
        // Locked means held closed, so the user cannot open the drawer by button or gesture.
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public Bundle getPendingArgs() {
        return pendingArgs;
    }

    @Override
    public void showOverlay(Fragment f) {
        // A null fragment is a request to dismiss the current overlay.
        if (f == null) {
            hideOverlay();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setFillAfter(true);
        overlayBackground.startAnimation(animation);

        // State loss is allowed so that an overlay triggered by a device message after the
        // activity has saved its state does not throw.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_right_out)
                .replace(R.id.overlay_container, f)
                .commitAllowingStateLoss();
    }

    /**
     * Both pending values are null until a screen calls setPendingScreen, and again after
     * startAddNewDevice.
     */
    @Override
    public String getPendingFragmentName() {
        return pendingFragmentName;
    }

    @Override
    public void openStorePage() {
        // Opens this app's store listing by package name and finishes the activity.
        openUrl("http://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
        finish();
    }

    @Override
    public void openErrorFaq(int errorCode) {
        // The FAQ URL uses the device language when it is one of six supported codes and English
        // otherwise; for example, French gives fr and Japanese falls back to en.
        String language = Locale.getDefault().getLanguage();
        List<String> langs = Arrays.asList("de", "en", "fr", "es", "it", "nl");
        if (!langs.contains(language)) {
            language = "en";
        }

        String url = getString(R.string.faq_error_url, language, String.valueOf(errorCode));
        openUrl(url);
    }
}
