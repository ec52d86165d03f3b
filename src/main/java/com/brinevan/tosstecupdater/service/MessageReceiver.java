/*
 * Turns parsed incoming messages into work for the service. start runs the connection's attach on
 * a new thread, where the connection feeds bytes or text into this receiver's parser. Each parsed
 * value message is acknowledged through the writer. An ACK is matched against the retry queue, and
 * the matched original status is posted for dispatch; every other message is posted as a message.
 * Both dispatch runnables check on the service thread that the connection is still active.
 * markAttached and waitUntilAttached hold the connecting thread until attach has run.
 */
package com.brinevan.tosstecupdater.service;

import protocol.AckMessage;
import protocol.Message;
import protocol.MessageParser;
import protocol.MessageType;
import protocol.ValueMessage;

/**
 * Message receiver
 */
public class MessageReceiver implements Runnable, MessageParser.MessageListener {

    private final Connection connection;
    /**
     * The parser calls onMessage on whatever thread feeds it: the read-loop thread for sockets,
     * the tosstec thread for BLE.
     */
    private final MessageParser parser = new MessageParser(this);

    /**
     * Set only after waitUntilAttached returns, so messages parsed before then are not
     * acknowledged.
     */
    private MessageWriter writer;
    private boolean attached;

    private MessageReceiver(Connection connection) {
        this.connection = connection;
    }

    private class StatusDispatcher implements Runnable {

        private final ValueMessage status;

        private StatusDispatcher(ValueMessage status) {
            this.status = status;
        }

        @Override
        public void run() {
            final TosstecService service = connection.getService();
            if (service.isActiveConnection(connection)) {
                service.dispatchStatus(status);
            }
        }
    }

    private class MessageDispatcher implements Runnable {

        private final Message message;

        private MessageDispatcher(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            final TosstecService service = connection.getService();
            if (service.isActiveConnection(connection) && message != null) {
                service.dispatchMessage(message);
            }
        }
    }

    //////////////////////////// implementation

    private boolean handleAck(final Message msg) {
        // Counts as an ACK only when both the type is ACK and the object is an AckMessage;
        // anything else is dispatched.
        if (msg.type != MessageType.ACK || !(msg instanceof AckMessage)) {
            return false;
        }

        final AckMessage ack = (AckMessage) msg;
        final RetryQueue retryQueue = connection.getService().getRetryQueue();

        if (retryQueue == null) {
            // With no retry queue the ACK is still consumed, not dispatched.
            return true;
        }

        // ack.value is the key RetryQueue.enqueue used (the sent message's value). An unmatched or
        // repeated ACK returns null, so each status is dispatched at most once.
        final ValueMessage sts = retryQueue.removePending(ack.value);
        if (sts != null) {
            TosstecService.serviceHandler.post(new StatusDispatcher(sts));
        }

        // acknowledgements are never dispatched as messages
        return true;
    }

    private void acknowledge(final Message msg) {
        final MessageWriter writer = this.writer;
        if (writer != null && (msg instanceof ValueMessage)) {
            final ValueMessage val = (ValueMessage) msg;
            // acknowledge the received value
            writer.enqueue(AckMessage.of(val.address, val.value));
        }
    }

    /////////// listener implementation

    @Override
    public void onMessage(Message msg) {
        // The acknowledgement is queued before the message is classified, so it is sent even for
        // messages dispatched later.
        acknowledge(msg);

        if (!handleAck(msg)) {
            TosstecService.serviceHandler.post(new MessageDispatcher(msg));
        }
    }

    //////////////////////////// public methods

    public static MessageReceiver start(Connection connection) {
        final MessageReceiver result = new MessageReceiver(connection);
        // One thread per receiver. For sockets it stays in the read loop until the stream ends;
        // for BLE attach returns and the thread ends.
        Thread thread = new Thread(result, "MsgReceiver");
        thread.start();
        return result;
    }

    MessageParser getParser() {
        return this.parser;
    }

    void markAttached() {
        synchronized (this) {
            // notifyAll runs under the same lock as the check in waitUntilAttached.
            attached = true;
            this.notifyAll();
        }
    }

    void setWriter(MessageWriter writer) {
        this.writer = writer;
    }

    /**
     * Waits until the connection has attached this receiver (markAttached).
     */
    void waitUntilAttached() {
        // Checking attached under the lock avoids missing a notifyAll sent before the wait; the
        // extra 500 ms gives initial status time to arrive.
        synchronized (this) {
            if (!attached) {
                try {
                    this.wait();
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    ///////////// runnable: read loop

    @Override
    public void run() {
        // The connection decides what attaching means: a blocking read loop or just storing the
        // parser.
        this.connection.attach(this);
    }
}
