/*
 * Carries service events to the app's receivers in-process through LocalBroadcastManager. The
 * static broadcast methods pack each event into an Intent whose action names the event and whose
 * extras hold its data. register subscribes a receiver to all six actions, and the final onReceive
 * unpacks the extras by action and calls the matching abstract hook. Subclasses implement only the
 * hooks and pair register with unregister.
 */
package com.brinevan.tosstecupdater.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import protocol.CommandMessage;
import protocol.DeviceKind;

public abstract class UpdateEventReceiver extends BroadcastReceiver {

    /**
     * Both the senders and onReceive use these action names and extra keys; a key changed on one
     * side makes the other side read defaults or null.
     */
    private static final String EVENT_ON_ERROR = "on_error";
    private static final String EVENT_ON_CONNECTION_STATE_CHANGED = "on_connection_state_changed";
    private static final String EVENT_ON_UPDATE_PROGRESS = "on_update_progress";
    private static final String EVENT_ON_UPDATE_DONE = "on_update_done";
    private static final String EVENT_ON_COMM_PROTOCOL_STARTED = "on_comm_protocol_started";
    private static final String EVENT_ON_CMD_RECEIVED = "on_cmd_received";

    private static final String PARAM_CMD_TYPE = "cmd_type";
    private static final String PARAM_CMD_PARAM = "cmd_param";
    private static final String PARAM_CMD_VALUE = "cmd_value";
    private static final String PARAM_CONNECTION_STATE = "connection_state";
    private static final String PARAM_SUCCESS = "success";
    private static final String PARAM_UPDATE_MODULE = "update_module";
    private static final String PARAM_UPDATE_PROGRESS = "update_progress";

    /**
     * Type and code go in as Serializable extras, and onReceive reads them back by casting
     * getSerializableExtra.
     */
    static void broadcastCommand(Context context, CommandMessage.CommandType type, CommandMessage.CommandCode param, long value) {
        Intent intent = new Intent(EVENT_ON_CMD_RECEIVED);
        intent.putExtra(PARAM_CMD_TYPE, type);
        intent.putExtra(PARAM_CMD_PARAM, param);
        intent.putExtra(PARAM_CMD_VALUE, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries no extras; the action alone is the event.
     */
    static void broadcastProtocolStarted(Context context) {
        Intent intent = new Intent(EVENT_ON_COMM_PROTOCOL_STARTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * onReceive reads the state back with a cast from getSerializableExtra.
     */
    static void broadcastConnectionState(Context context, ConnectionState state) {
        Intent intent = new Intent(EVENT_ON_CONNECTION_STATE_CHANGED);
        intent.putExtra(PARAM_CONNECTION_STATE, state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastError(Context context) {
        Intent intent = new Intent(EVENT_ON_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A missing success extra reads back as false in onReceive.
     */
    static void broadcastUpdateDone(Context context, boolean success) {
        Intent intent = new Intent(EVENT_ON_UPDATE_DONE);
        intent.putExtra(PARAM_SUCCESS, success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * progress is a percentage; UpdateController sends 100 once a module is done.
     */
    static void broadcastUpdateProgress(Context context, DeviceKind type, int progress) {
        Intent intent = new Intent(EVENT_ON_UPDATE_PROGRESS);
        intent.putExtra(PARAM_UPDATE_MODULE, type);
        intent.putExtra(PARAM_UPDATE_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * One filter covers every action, so a registered receiver gets all six events.
     */
    public static void register(Context context, UpdateEventReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(EVENT_ON_ERROR);
        filter.addAction(EVENT_ON_CONNECTION_STATE_CHANGED);
        filter.addAction(EVENT_ON_UPDATE_PROGRESS);
        filter.addAction(EVENT_ON_UPDATE_DONE);
        filter.addAction(EVENT_ON_COMM_PROTOCOL_STARTED);
        filter.addAction(EVENT_ON_CMD_RECEIVED);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(receiver, filter);
    }

    /**
     * Pass the same receiver object that was given to register.
     */
    public static void unregister(Context context, UpdateEventReceiver receiver) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver(receiver);
    }

    /**
     * Declared final so subclasses see only the typed hooks. LocalBroadcastManager delivers
     * sendBroadcast intents on the main thread, so the hooks run there.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or an empty action is ignored, and any action not listed in the switch
        // goes unhandled.
        if(intent == null) return;
        String action = intent.getAction();
        if(TextUtils.isEmpty(action)) return;
        switch (action) {
            case EVENT_ON_UPDATE_DONE:
                boolean success = intent.getBooleanExtra(PARAM_SUCCESS, false);
                onUpdateDone(success);
                break;
            case EVENT_ON_COMM_PROTOCOL_STARTED:
                onProtocolStarted();
                break;
            case EVENT_ON_CONNECTION_STATE_CHANGED:
                // A serializable extra comes back null if it is missing, and the hook receives
                // that null.
                ConnectionState state = (ConnectionState) intent.getSerializableExtra(PARAM_CONNECTION_STATE);
                onConnectionStateChanged(state);
                break;
            case EVENT_ON_CMD_RECEIVED:
                CommandMessage.CommandType type = (CommandMessage.CommandType) intent.getSerializableExtra(PARAM_CMD_TYPE);
                CommandMessage.CommandCode param = (CommandMessage.CommandCode) intent.getSerializableExtra(PARAM_CMD_PARAM);
                // A missing numeric extra reads as 0.
                long value = intent.getLongExtra(PARAM_CMD_VALUE, 0);
                onCommandReceived(type, param, value);
                break;
            case EVENT_ON_UPDATE_PROGRESS:
                DeviceKind module = (DeviceKind) intent.getSerializableExtra(PARAM_UPDATE_MODULE);
                int progress = intent.getIntExtra(PARAM_UPDATE_PROGRESS, 0);
                onUpdateProgress(module, progress);
                break;
            case EVENT_ON_ERROR:
                onError();
                break;
        }
    }

    /**
     * Receives the command type, code and value sent by broadcastCommand.
     */
    protected abstract void onCommandReceived(CommandMessage.CommandType type, CommandMessage.CommandCode param, long value);

    protected abstract void onUpdateDone(boolean success);

    protected abstract void onProtocolStarted();

    protected abstract void onError();

    /**
     * state may be null if the extra was absent.
     */
    protected abstract void onConnectionStateChanged(ConnectionState state);

    /**
     * module may be null if absent, and progress defaults to 0.
     */
    protected abstract void onUpdateProgress(DeviceKind module, int progress);
}
