/*
 * Shared base for connections: it holds the owning service, the platform device and the writer,
 * and turns a finished connect attempt into a state change. completeConnect runs on the connecting
 * thread. It starts a receiver, blocks until the subclass's attach marks the receiver attached,
 * starts a writer and links it to the receiver, then posts the result to the service handler.
 * There, onConnectResult applies the result only if this is still the active connection and the
 * state is CONNECTING. abort fails the update and drops an active connection to IDLE.
 */
package com.brinevan.tosstecupdater.service;

import android.bluetooth.BluetoothDevice;

/**
 *
 * Connection base class
 *
 */
abstract class DeviceConnection implements Connection {

    // service parent (this is part of service)
    private final TosstecService service;

    // platform device
    private final BluetoothDevice device;

    // message writer
    private MessageWriter writer;

    /**
     * Carries the connect result from the connecting thread to the service handler.
     */
    private class ConnectResultRunnable implements Runnable {
        private final boolean success;
        private final MessageWriter writer;

        private ConnectResultRunnable(boolean success, MessageWriter writer) {
            this.success = success;
            this.writer = writer;
        }

        @Override
        public void run() {
            DeviceConnection.this.onConnectResult(success, writer);
        }
    }

    private void onConnectResult(final boolean connected, MessageWriter writer) {
        if (!service.isActiveConnection(this)) {
            return;
        }

        // A result that arrives after a disconnect or another state change is ignored, so it
        // cannot move an IDLE service back to CONNECTED.
        if (ConnectionState.CONNECTING != service.getAppState().getState()) {
            return;
        }

        if (connected) {
            // The writer is stored only on success; sendMessage returns false while it is null.
            this.writer = writer;
            service.setState(ConnectionState.CONNECTED);
        } else {
            service.setState(ConnectionState.IDLE);
        }
    }

    DeviceConnection(TosstecService service, BluetoothDevice device) {
        this.service = service;
        this.device = device;
    }

    //////////////////////////// Connection iface methods

    @Override
    public final MessageWriter getWriter() {
        return writer;
    }

    @Override
    public void close() {
        // Only clears the writer; subclasses call this first and then release their own transport.
        this.writer = null;
    }

    @Override
    public final TosstecService getService() {
        return service;
    }

    //////////////////////////// implementation methods

    protected final BluetoothDevice getDevice() {
        return device;
    }

    final void completeConnect(final boolean connected) {
        MessageWriter writer = null;
        if (connected) {
            // wait until the receiver is attached to the connection
            final MessageReceiver receiver = MessageReceiver.start(this);
            // Blocks the calling thread; for sockets this is the tosstec handler thread, which
            // handles nothing else until the wait ends.
            receiver.waitUntilAttached();
            writer = MessageWriter.start(this);
            // assign the writer to allow acknowledge
            receiver.setWriter(writer);
        }

        TosstecService.serviceHandler.post(new ConnectResultRunnable(connected, writer));
    }

    final void abort() {
        final TosstecService service = getService();
        if (!service.isActiveConnection(this)) {
            return;
        }
        // failUpdate runs while the update controller is still intact; setState(IDLE) then resets
        // it through releaseConnection.
        service.failUpdate();
        service.setState(ConnectionState.IDLE);
    }
}
