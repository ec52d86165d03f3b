/*
 * Base for screens that need a live device. It sends the user to the connecting screen when no
 * device info is present, when the protocol has not started, or when the connection drops to idle.
 * Subclasses send GET and SET commands through its helpers, each of which is skipped while the
 * fragment is detached, and react to INF replies by overriding onResponse in a ConnectionListener.
 */
package com.brinevan.tosstecupdater.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;

import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;
import com.brinevan.tosstecupdater.service.ConnectionState;
import app.update.FirmwareVersionFormatter;
import app.update.UpdateListenerBase;

public class ConnectionGuardFragment extends ToolbarFragment {

    /**
     * When true, onResume also requires the protocol to have started, not just device info to be
     * present; subclasses can turn this off.
     */
    private boolean requireProtocolStarted = true;
    protected class ConnectionListener extends UpdateListenerBase {

        @Override
        protected final void onCommandReceived(CommandType type, CommandCode code, long data) {
            // Only INF messages reach onResponse; every other command type is ignored.
            if (type == CommandType.INF) {
                onResponse(code, data);
            }
        }

        protected void onResponse(CommandCode code, long data) {}

        @Override
        protected final void onError() {
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (!adapter.isEnabled()) {
                // bluetooth is turned off, so show
                // default view
                showConnectingFragment();
            }
        }

        @Override
        protected final void onConnectionStateChanged(ConnectionState state) {
            switch (state) {
                case IDLE:
                    // disconnected
                    showConnectingFragment();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getConnectedDevice() == null
                || (requireProtocolStarted && !getTosstecApp().getServiceState().isProtocolStarted())) {
            // The redirect is posted to the main-thread handler, so it runs after onResume has
            // returned.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showConnectingFragment();
                }
            });
        }
    }

    protected final void showConnectingFragment() {
        if (!isAdded()) {
            return;
        }

        // The current screen's class name and arguments are saved on the navigator as the pending
        // screen before it is replaced.
        getNavigator().setPendingScreen(getClass().getName(), getArguments());
        ConnectingFragment f = new ConnectingFragment();
        navigateTo(f);
    }

    protected final void sendGetRequest(CommandCode code) {
        sendGetRequestWithValue(code, 0L);
    }

    protected final void sendGetRequestWithValue(CommandCode code, long value) {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();
        FirmwareVersionFormatter.sendCommand(context, CommandType.GET, code, value);
    }

    protected final void sendSetRequest(CommandCode code, long value) {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();
        FirmwareVersionFormatter.sendCommand(context, CommandType.SET, code, value);
    }

    protected void setRequireProtocolStarted(boolean value) {
        requireProtocolStarted = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In onCreate only the device info is checked; the protocol check waits for onResume.
        if (getConnectedDevice() == null) {
            // no connected device
            showConnectingFragment();
        }
    }
}
