/*
 * Android service that owns one device connection at a time and drives it through ConnectionState.
 * Intents are handled on the service handler thread. A connect intent creates a BLE or socket
 * connection; disconnects and failures go to IDLE, which releases the connection, clears retries
 * and polling, resets the update controller and schedules a self-stop 2 s later. sendMessage sends
 * every outgoing message through the current connection's writer and registers value messages with
 * the retry queue. Incoming traffic comes back through dispatchStatus and dispatchMessage to the
 * update controller and then the command listener.
 */
package com.brinevan.tosstecupdater.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import app.bluetooth.BluetoothHelper;
import app.bluetooth.DeviceInfo;

import com.brinevan.tosstecupdater.TosstecApp;

import java.util.LinkedList;

import protocol.CommandMessage;
import protocol.Message;
import protocol.ValueMessage;

public class TosstecService extends Service {

    /**
     * Both handler threads are created once per process in the static initializer and are shared
     * by every service instance.
     */
    public static final Handler serviceHandler;
    /**
     * Runs firmware reads, writer drains, BLE text delivery and socket connects.
     */
    public static final Handler tosstecHandler;

    private ServiceState appState;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothDevice device;
    private boolean bleMode;

    /**
     * Compared by identity in isActiveConnection, so callbacks from a replaced connection are
     * dropped.
     */
    private Connection connection;
    private RetryQueue retryQueue;
    private PollScheduler pollScheduler;

    private final UpdateController updateController = new UpdateController(this);
    private final CommandListener commandListener = new CommandListener(this);
    private final LinkedList<MessageListener> listeners = new LinkedList<>();

    static {
        HandlerThread serviceThread = new HandlerThread("Service");
        serviceThread.start();
        serviceHandler = new Handler(serviceThread.getLooper());

        HandlerThread tosstecThread = new HandlerThread("Tosstec");
        tosstecThread.start();
        tosstecHandler = new Handler(tosstecThread.getLooper());
    }

    public TosstecService() {
    }

    private void connectDevice() {
        if (device == null) {
            setState(ConnectionState.IDLE);
        } else {
            // A fresh DeviceInfo for every attempt; releaseConnection clears it.
            appState.setVersionInfo(new DeviceInfo(device, bleMode));
            connection = bleMode ? new BleConnection(this, device) : new SocketConnection(this, device);

            // True only means the attempt started; the outcome arrives later through
            // onConnectResult.
            if (!connection.connect()) {
                setState(ConnectionState.IDLE);
            }
        }
    }

    private boolean isBluetoothEnabled() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // While Bluetooth is off every action, including disconnect, is dropped.
        if (!isBluetoothEnabled()) {
            // bluetooth not enabled: ignore everything else
            return;
        }

        switch (action) {
            case "connect":
                handleConnect(intent);
                break;

            case "disconnect":
                setState(ConnectionState.IDLE);
                break;

            case "start_comm_protocol":
                commandListener.startProtocol();
                break;

            case "start_update":
                updateController.startVersionQuery();
                break;

            case "send_command":
                // The extras are passed to CommandMessage.create as read; a missing cmd_value
                // becomes 0.
                final CommandMessage.CommandType type = (CommandMessage.CommandType) intent.getSerializableExtra("cmd_type");
                final CommandMessage.CommandCode code = (CommandMessage.CommandCode) intent.getSerializableExtra("cmd_param");
                final long value = intent.getLongExtra("cmd_value", 0);
                sendMessage(CommandMessage.create(type, code, value));
                break;
        }
    }

    private void releaseConnection() {
        final Connection conn = connection;

        // Device info, pending retries, the poll timer and update progress are all cleared before
        // the connection is dropped.
        appState.setVersionInfo(null);
        retryQueue.clear();
        pollScheduler.cancel();
        updateController.reset();

        this.device = null;
        // The field is nulled before close, so callbacks from the closing connection already fail
        // isActiveConnection.
        this.connection = null;

        if (conn != null) {
            conn.close();
        }

        // A move to CONNECTING within the 2 s removes this stop.
        serviceHandler.postDelayed(stopRunnable, 2000L);
    }

    private final Runnable stopRunnable = TosstecService.this::stopSelfService;

    //////////////////////////// public methods

    synchronized void setState(final ConnectionState newState) {
        final ServiceState state = this.appState;

        // Repeating the current state does nothing, so a second disconnect does not release twice.
        if (state.getState() == newState) {
            return;
        }

        switch (newState) {
            case IDLE:
                // IDLE is recorded before release, so a pending onConnectResult finds the state is
                // no longer CONNECTING.
                state.setState(newState);
                releaseConnection();
                break;

            case CONNECTING:
                serviceHandler.removeCallbacks(stopRunnable);
                // From CONNECTED or CONNECTED_READY the request only cancels the pending stop.
                if (!ConnectionState.isConnected(state.getState())) {
                    state.setState(newState);
                    connectDevice();
                }
                break;

            case CONNECTED:
                state.setState(newState);
                // Each successful connect loads the firmware if needed and asks the motor its
                // version.
                updateController.onConnected();
                break;

            case CONNECTED_READY:
                state.setState(newState);
                break;
        }
    }

    RetryQueue getRetryQueue() {
        return retryQueue;
    }

    PollScheduler getPollScheduler() {
        return pollScheduler;
    }

    ServiceState getAppState() {
        return appState;
    }

    // checks if connection is really the active connection
    boolean isActiveConnection(final Connection connection) {
        // Null is never active, and neither is anything while no connection exists.
        return (connection != null && this.connection != null && connection == this.connection);
    }

    void failUpdate() {
        // During an update, the controller's abort handles the failure; otherwise only an error is
        // broadcast.
        if (updateController.isUpdating()) {
            updateController.abort();
        } else {
            UpdateEventReceiver.broadcastError(this);
        }
    }

    void onFirmwareLoaded() {
        updateController.onFirmwareLoaded();
    }

    //////////////////////////// overrides

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = BluetoothHelper.getBluetoothAdapter(this);
        // The state object is held by the application, not this service instance.
        appState = ((TosstecApp)getApplication()).getServiceState();
        retryQueue = new RetryQueue(this);
        pollScheduler = new PollScheduler(this);

        // The order of this list is the order listeners see each status and message.
        listeners.add(updateController);
        listeners.add(commandListener);

        // Releases and schedules the 2 s stop only if the stored state was not already IDLE.
        setState(ConnectionState.IDLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Goes through IDLE so the connection is closed and queues cleared on destroy; the self-stop
        // that IDLE schedules is dropped, as it would stop the next instance.
        setState(ConnectionState.IDLE);
        serviceHandler.removeCallbacks(stopRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Posting moves every intent-driven transition onto the service thread, and
            // onStartCommand returns at once.
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleIntent(intent);
                }
            });
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //////////////////////////// message listeners

    void dispatchStatus(ValueMessage sVal) {
        // Called from runnables on the service handler, the same thread that handles intents.
        for (MessageListener listener : listeners) {
            listener.onStatus(sVal);
        }
    }

    void dispatchMessage(Message msg) {
        for (MessageListener listener : listeners) {
            listener.onMessage(msg);
        }
    }

    //////////////////////////// messages

    boolean sendMessage(final Message msg) {
        // Outside CONNECTED and CONNECTED_READY the message is neither written nor queued for
        // retry.
        if (!ConnectionState.isConnected(appState.getState())) {
            return false;
        }

        MessageWriter writer = null;
        {
            final Connection conn = connection;
            if (conn != null) {
                writer = conn.getWriter();
            }
        }

        if (writer == null) {
            return false;
        }

        // A value is queued for its acknowledgement before it is written, so a quick ACK finds it.
        if (msg instanceof ValueMessage) {
            retryQueue.enqueue((ValueMessage) msg);

            // Once the protocol has started, each value send re-arms the 30.5 s poll timer.
            if (appState.isProtocolStarted()) {
                pollScheduler.schedule();
            }
        }

        // The write itself happens on the tosstec thread, so true means only that the message was
        // queued.
        writer.enqueue(msg);

        return true;
    }

    //////////////////////////// connection management

    private void stopSelfService() {
        stopService(new Intent(getApplicationContext(), TosstecService.class));
    }

    void disconnect() {
        setState(ConnectionState.IDLE);
    }

    private void handleConnect(Intent intent) {
        if (!isBluetoothEnabled()) {
            return;
        }

        final String address = intent.getStringExtra("device_address");

        if (TextUtils.isEmpty(address)) {
            return;
        }

        // If the same address is already connecting or connected, the current state is broadcast
        // again and nothing else happens.
        if (this.device != null && TextUtils.equals(address, this.device.getAddress()) && ConnectionState.IDLE != appState.getState()) {
            // the same as device known
            UpdateEventReceiver.broadcastConnectionState(TosstecApp.getInstance(), appState.getState());
            return;
        }

        this.device = bluetoothAdapter.getRemoteDevice(address);
        // The device_type_ble extra picks a BLE connection; without it a socket connection is
        // used.
        this.bleMode = intent.getBooleanExtra("device_type_ble", false);
        setState(this.device != null ? ConnectionState.CONNECTING : ConnectionState.IDLE);
    }
}
