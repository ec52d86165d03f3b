/*
 * Reacts on the service thread to protocol traffic dispatched by the service. A CON status reaches
 * onStatus only after its ACK is matched in the retry queue; it marks the protocol started, arms
 * polling, broadcasts the start and requests the motor config. Incoming CMD messages are
 * broadcast, and INF replies update the device info with the model variant, LED status or brush
 * status. startProtocol begins the handshake by sending CON, but only while the state is
 * CONNECTED_READY.
 */
package com.brinevan.tosstecupdater.service;

import app.bluetooth.DeviceInfo;

import com.brinevan.tosstecupdater.TosstecApp;

import protocol.CommandMessage;
import protocol.Message;
import protocol.MessageType;
import protocol.ValueMessage;

/**
 *
 * Runs on service thread
 *
 */
class CommandListener implements MessageListener {

    private final TosstecService service;

    CommandListener(TosstecService service) {
        this.service = service;
    }

    @Override
    public void onStatus(ValueMessage sts) {
        // CON status acknowledged: marks the protocol started, starts polling, then requests the
        // motor config.
        switch (sts.type) {
            case CON:
                service.getAppState().setProtocolStarted(true);
                service.getPollScheduler().schedule();
                UpdateEventReceiver.broadcastProtocolStarted(this.service);
                // request the motor config
                this.service.sendMessage(CommandMessage.create(CommandMessage.CommandType.GET, CommandMessage.CommandCode.RP_CONF_MOTOR, 0));
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Only CMD messages that are CommandMessage instances are handled; other types are
        // ignored.
        switch (msg.type) {
            case CMD:
                if (msg instanceof CommandMessage) {
                    handleCommand((CommandMessage) msg);
                }
                break;
        }
    }

    private void handleCommand(CommandMessage msg) {
        final CommandMessage.CommandType type = msg.getType();
        final CommandMessage.CommandCode code = msg.getCode();
        final long value = msg.getValue();

        // Commands of every type are broadcast, but only INF replies go on to change state.
        UpdateEventReceiver.broadcastCommand(this.service, type, code, value);

        switch (type) {
            case INF:
                handleInfo(code, value);
                break;
        }
    }

    private void handleInfo(CommandMessage.CommandCode code, long value) {
        switch (code) {
            // Reply to the RP_CONF_MOTOR GET sent after CON is acknowledged.
            case RP_CONF_MOTOR:
                applyMotorConfig(value);
                break;

            case RP_LED_STATUS:
                service.getAppState().getVersionInfo().setLedStatus(value);
                break;

            case RP_BRUSH_STATUS:
                applyBrushStatus(value);
                break;
        }
    }

    private void applyBrushStatus(long value) {
        final ServiceState state = TosstecApp.getInstance().getServiceState();
        final DeviceInfo info = state.getVersionInfo();
        info.setBrushStatus(value);
    }

    private void applyMotorConfig(long value) {
        final ServiceState state = TosstecApp.getInstance().getServiceState();
        final DeviceInfo info = state.getVersionInfo();

        // An unrecognised variant bit pattern triggers failUpdate instead of setting a variant.
        final DeviceInfo.ModelVariant variant = DeviceInfo.ModelVariant.fromBits(value);
        if (variant != null) {
            info.setModelVariant(variant);
        } else {
            service.failUpdate();
        }
    }

    /**
     * Once the protocol has started it is reported as started again; otherwise the CON handshake
     * is sent.
     */
    void startProtocol() {
        final ServiceState state = TosstecApp.getInstance().getServiceState();
        // Any other state, including plain CONNECTED, ignores the request without a broadcast.
        if (state.getState() != ConnectionState.CONNECTED_READY) {
            return;
        }

        if (state.isProtocolStarted()) {
            UpdateEventReceiver.broadcastProtocolStarted(this.service);
        } else {
            // CON is a ValueMessage, so sendMessage puts it in the retry queue; it is resent until
            // its ACK arrives, and that ACK is what calls onStatus.
            this.service.sendMessage(ValueMessage.create(MessageType.CON));
        }
    }
}
