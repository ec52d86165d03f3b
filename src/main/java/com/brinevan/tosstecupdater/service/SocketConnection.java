/*
 * Connects to a classic Bluetooth device over an RFCOMM socket using the serial port service UUID.
 * connect creates the socket and posts the blocking connect to the tosstec handler, which passes
 * the result to completeConnect. The receiver thread's attach runs readLoop, which feeds raw bytes
 * to the parser until the stream ends or fails, then posts abort to the service handler. write
 * encodes a message and writes its bytes to an output stream fetched on first use; close releases
 * the socket and the stream.
 */
package com.brinevan.tosstecupdater.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import protocol.Message;
import protocol.MessageParser;

class SocketConnection extends DeviceConnection {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private BluetoothSocket socket;
    private OutputStream outputStream;

    SocketConnection(TosstecService service, BluetoothDevice device) {
        super(service, device);
    }

    private void connectSocket() {
        boolean connected = false;

        // The socket is null here only if close ran between connect and this post; the attempt is
        // reported as failed.
        if (this.socket == null) {
            completeConnect(false);
            return;
        }

        try {
            // Blocks the tosstec thread until the socket connects or fails; any exception counts
            // as failure.
            this.socket.connect();
            connected = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        completeConnect(connected);
    }

    /**
     * Blocks until end of stream or error; reader.markAttached() is called only once the input
     * stream exists.
     */
    private void readLoop(MessageReceiver reader) throws IOException {
        final InputStream inputStream = this.socket.getInputStream();
        if (inputStream == null) {
            return;
        }

        // let the connecting thread continue
        reader.markAttached();

        final MessageParser parser = reader.getParser();
        final byte[] buf = new byte[1024];

        int cnt;
        // Blocks in read; -1 ends the loop, and exceptions propagate to attach.
        while (-1 != (cnt = inputStream.read(buf))) {
            parser.feedBytes(buf, cnt);
        }
    }

    //////////////////////////// connection iface methods

    @Override
    public boolean connect() {
        this.socket = null;

        try {
            this.socket = getDevice().createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Returning false makes the service go IDLE at once.
        if (this.socket == null) {
            return false;
        }

        TosstecService.tosstecHandler.post(new Runnable() {
            @Override
            public void run() {
                connectSocket();
            }
        });

        return true;
    }

    @Override
    public void close() {
        super.close();

        // The fields are nulled before anything is closed, so a concurrent write sees null and
        // returns false.
        final BluetoothSocket socket = this.socket;
        final OutputStream outputStream = this.outputStream;

        this.socket = null;
        this.outputStream = null;

        if (socket != null) {
            try {
                // Closing the socket ends a blocked read in readLoop with an exception, which
                // leads to abort; abort does nothing once this is no longer the active connection.
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void attach(MessageReceiver reader) {
        try {
            readLoop(reader);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // got end of stream (or a read error)
        TosstecService.serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                abort();
            }
        });
    }

    @Override
    public boolean write(Message msg) throws IOException {
        final TosstecService service = getService();

        if (!service.isActiveConnection(this)) {
            return false;
        }

        final BluetoothSocket socket = this.socket;
        if (socket == null) {
            return false;
        }

        // Fetched on the first write and cached until close.
        if (outputStream == null) {
            outputStream = socket.getOutputStream();
            if (outputStream == null) {
                return false;
            }
        }

        final String str = msg.encode();
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        // Encoded with Message.charset and flushed after every message.
        outputStream.write(str.getBytes(Message.charset));
        outputStream.flush();

        return true;
    }
}
