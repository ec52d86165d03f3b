/*
 * Wraps a BLE client as a device connection, with the client's events sent to a BleEventForwarder
 * that holds this connection. connect only enqueues a client connect request built with
 * useAutoConnect(false) and retry(3, 100). Received text is posted to the tosstec handler and fed
 * one character at a time into the parser of the attached receiver. Outgoing messages are encoded
 * and handed to the client. The parser exists only between attach and close, and text is dropped
 * while it is absent or while this is not the service's active connection.
 */
package com.brinevan.tosstecupdater.service;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import ble.BleClient;
import protocol.Message;
import protocol.MessageParser;

/**
 *
 * BLE connection wrapper for service
 * forwards BLE events to Tosstec service queue
 *
 */
class BleConnection extends DeviceConnection {

    private final BleClient client;
    private MessageParser parser;

    BleConnection(TosstecService service, BluetoothDevice device) {
        super(service, device);

        this.client = new BleClient(service, false);
        this.client.setEventListener(new BleEventForwarder(this));
    }

    private void deliverText(final String text) {
        feedText(text);
    }

    /**
     * Runs on the tosstec thread, after close or a switch to a new connection may already have
     * happened, so both checks are repeated here. The parser is read once into a local so that a
     * concurrent close clearing the field cannot null it partway through the loop.
     */
    private void feedText(final String text) {
        final MessageParser parser = this.parser;
        if (parser == null) {
            return;
        }

        final TosstecService service = getService();
        if (!service.isActiveConnection(this)) {
            return;
        }

        for (int i = 0, len = text.length(); i < len; i++) {
            parser.feedChar(text.charAt(i));
        }
    }

    //////////////////////////// public methods

    void receiveText(final String text) {
        // Checking before the post avoids queuing work for a stale connection; feedText checks
        // again when the post runs.
        final MessageParser parser = this.parser;
        if (parser != null) {
            final TosstecService service = this.getService();
            if (service.isActiveConnection(this)) {
                TosstecService.tosstecHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverText(text);
                    }
                });
            }
        }
    }

    //////////////////////////// connection iface methods

    @Override
    public boolean connect() {
        // Returns true without waiting, because the request is only enqueued on the client.
        this.client.connect(getDevice())
                .useAutoConnect(false)
                .retry(3, 100)
                .enqueue();
        return true;
    }

    @Override
    public void close() {
        // super.close clears the writer, and the null parser makes later feedText calls return.
        // Disconnect is enqueued before the client is closed.
        super.close();
        this.parser = null;
        this.client.disconnect().enqueue();
        this.client.close();
    }

    @Override
    public void attach(MessageReceiver reader) {
        // Unlike the socket connection, attach returns at once rather than running a read loop;
        // data reaches the parser through receiveText.
        reader.markAttached();
        this.parser = reader.getParser();
    }

    @Override
    public boolean write(Message msg) {
        final TosstecService service = getService();
        if (!service.isActiveConnection(this)) {
            return false;
        }

        // The result of send is not checked, so true only means the text was handed to the client.
        final String str = msg.encode();
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        this.client.send(str);
        return true;
    }
}
