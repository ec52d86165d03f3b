package com.brinevan.tosstecupdater.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinevan.tosstecupdater.R;
import bluetooth.BluetoothActivity;
import app.bluetooth.BluetoothHelper;
import app.bluetooth.DeviceInfo;
import app.bluetooth.SettingsStore;
import app.screens.ConnectionBrokenFragment;
import app.screens.ConnectionFailedFragment;
import app.screens.HardwareMismatchFragment;
import app.screens.NoDeviceFragment;
import app.screens.UpdateRequiredFragment;
import app.update.FirmwareVersionFormatter;
import app.update.UpdateListenerBase;
import com.brinevan.tosstecupdater.service.ConnectionState;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;

/**
 * Finds the coupled device (scanning for one when none is stored), connects to it, checks its
 * versions and then shows the home page or the screen that was open before the link dropped.
 */
public class ConnectingFragment extends ToolbarFragment {

    private TextView statusView;
    private boolean newDeviceMode;
    /**
     * Set once this screen has started a scan, so a scan that ended with nothing stored is told
     * apart from one not yet started.
     */
    private boolean scanStarted;
    /**
     * The last state seen, taken from the service on resume, so IDLE can tell a failed connect
     * from a broken link.
     */
    private ConnectionState lastState;

    private final UpdateEventReceiver serviceListener = new UpdateListenerBase() {

        @Override
        protected void onProtocolStarted() {
            showConnectedScreen();
        }

        @Override
        protected void onError() {
        }

        @Override
        protected void onConnectionStateChanged(ConnectionState state) {
            ConnectionState previous = lastState;
            lastState = state;
            switch (state) {
                case CONNECTED_READY:
                    checkDevice();
                    break;

                // IDLE after any other state, such as the one read on resume, changes no screen.
                case IDLE:
                    if (previous == ConnectionState.CONNECTING) {
                        navigateTo(new ConnectionFailedFragment());
                    } else if (previous == ConnectionState.CONNECTED || previous == ConnectionState.CONNECTED_READY) {
                        navigateTo(new ConnectionBrokenFragment());
                    }
                    break;
            }
        }
    };

    /**
     * Hardware first, then a firmware too new for this app (the store page), then an outdated one;
     * only a device that passes all three starts the protocol.
     */
    private void checkDevice() {
        DeviceInfo device = getConnectedDevice();
        // The broadcast arrives later than the state change, so the link may be gone already.
        if (device == null) {
            return;
        }

        statusView.setText(R.string.connecting_checking);
        Context context = requireContext();
        long motorVersion = device.getMotorVersion();
        long robotVersion = device.getRobotVersion();
        if (!FirmwareVersionFormatter.isHardwareCompatible(context, motorVersion, robotVersion)) {
            navigateTo(new HardwareMismatchFragment());
        } else if (FirmwareVersionFormatter.isFirmwareTooNew(context, motorVersion, robotVersion)) {
            // A firmware that is too new opens the store page and does not move this screen
            // elsewhere.
            getNavigator().openStorePage();
        } else if (FirmwareVersionFormatter.isFirmwareOutdated(context, motorVersion, robotVersion)) {
            navigateTo(new UpdateRequiredFragment());
        } else {
            // The protocol start is answered by onProtocolStarted, which shows the next screen.
            FirmwareVersionFormatter.startCommProtocol(context);
        }
    }

    /**
     * Shows the screen stored by setPendingScreen, with its arguments, and clears it; without one
     * the device home page.
     */
    private void showConnectedScreen() {
        enableDeviceMenu();

        MainNavigator host = getNavigator();
        String pendingName = host.getPendingFragmentName();
        Fragment f;
        if (!TextUtils.isEmpty(pendingName)) {
            // The pending screen is built from its class name by the fragment factory, so it needs
            // a public no-argument constructor.
            f = getParentFragmentManager().getFragmentFactory()
                    .instantiate(requireContext().getClassLoader(), pendingName);
            f.setArguments(host.getPendingArgs());
            // Cleared so a later reconnect goes to the home page unless a new screen is set.
            host.setPendingScreen(null, null);
        } else {
            f = new DeviceHomeFragment();
        }
        navigateTo(f);
    }

    /**
     * Waits while Bluetooth is missing, off or scanning. Without a coupled device it scans once,
     * and when that scan has ended with none stored it goes back to the no-device screen.
     */
    private void connect() {
        if (!isBluetoothReady()) {
            return;
        }

        SettingsStore settings = getTosstecApp().getSettingsStore();
        String mac = settings.getMacAddress();
        if (TextUtils.isEmpty(mac)) {
            // scanStarted is never reset. So each screen instance scans only once, and a refresh
            // after that scan with no address stored goes to the no-device screen.
            if (scanStarted) {
                Bundle args = new Bundle();
                // The mode this screen was opened with is handed on unchanged.
                args.putBoolean("new_device_mode", newDeviceMode);
                Fragment fragment = new NoDeviceFragment();
                fragment.setArguments(args);
                navigateTo(fragment);
            } else {
                scanStarted = true;
                statusView.setText(R.string.connecting_searching);
                ((BluetoothActivity)requireActivity()).startScan();
            }
            return;
        }

        statusView.setText(R.string.connecting_connecting);
        // The service connects, or re-announces its state when already linked to this device.
        FirmwareVersionFormatter.startConnect(requireContext(), mac, settings.isBleDevice());
    }

    @Override
    public void onRefresh() {
        // While paused nothing is done: onResume runs the same step again.
        if (isResumed()) {
            connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read from the service on every resume, so the first IDLE is compared with the real
        // current state.
        lastState = getTosstecApp().getServiceState().getState();
        connect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setReceiver(serviceListener);
        Bundle args = getArguments();
        // False when there are no arguments.
        newDeviceMode = args != null && args.getBoolean("new_device_mode", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.connecting_title);
        View v = inflater.inflate(R.layout.fragment_connecting, container, false);
        statusView = v.findViewById(R.id.connection_status);
        BluetoothHelper.spinView(v.findViewById(R.id.logo));
        return v;
    }
}
