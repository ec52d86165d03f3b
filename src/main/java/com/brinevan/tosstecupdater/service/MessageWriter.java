/*
 * Serialises outgoing messages onto the tosstec handler thread. enqueue adds a message to a
 * concurrent queue and posts this runnable, and each run drains the queue through the connection's
 * write. The first exception sets failed, after which every run returns at once and queued
 * messages are never written.
 */
package com.brinevan.tosstecupdater.service;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import protocol.Message;

/**
 * Message writer
 */
public class MessageWriter implements Runnable {

    private final ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<>();

    private Connection connection;

    private boolean failed;

    private MessageWriter(Connection connection) {
        this.connection = connection;
    }

    private void writeMessage(Message msg) throws IOException {
        // The boolean result of write is dropped, so a refused message is lost here; value
        // messages are resent by the retry queue.
        this.connection.write(msg);
    }

    //////////////////////////// public methods

    public static MessageWriter start(final Connection connection) {
        final MessageWriter result = new MessageWriter(connection);

        TosstecService.tosstecHandler.post(result);

        return result;
    }

    public void enqueue(Message msg) {
        queue.offer(msg);
        TosstecService.tosstecHandler.post(this);
    }

    ///////////// runnable: write loop

    @Override
    public void run() {
        if (failed) {
            return;
        }

        try {
            // Several posts may be pending at once; a later run finds the queue empty and does
            // nothing.
            while (!queue.isEmpty()) {
                final Message msg = queue.poll();
                writeMessage(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.failed = true;
        }
    }
}
