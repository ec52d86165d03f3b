/*
 * Keeps at most one delayed poll on the service handler: schedule replaces any pending poll with
 * one 30.5 s away, and cancel drops it. When the poll fires it sends a POLL value, and sendMessage
 * re-arms the timer once the protocol has started, so polls recur for as long as the connection
 * lasts.
 */
package com.brinevan.tosstecupdater.service;

import android.os.Handler;

import protocol.MessageType;
import protocol.ValueMessage;

/**
 * Poll scheduler
 */
class PollScheduler {

    private final TosstecService service;

    PollScheduler(TosstecService service) {
        this.service = service;
    }

    //////////////////////////// implementation

    private void sendPoll() {
        this.service.sendMessage(ValueMessage.create(MessageType.POLL));
    }

    //////////////////////////// public methods

    public void cancel() {
        TosstecService.serviceHandler.removeCallbacks(pollRunnable);
    }

    public void schedule() {
        final Handler handler = TosstecService.serviceHandler;
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 30500L);
    }

    ///////////// runnable: poll

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            sendPoll();
        }
    };
}
