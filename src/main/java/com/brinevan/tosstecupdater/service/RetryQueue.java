/*
 * Tracks sent value messages until their ACK arrives, keyed by message value in a SparseArray
 * guarded by its own lock. enqueue adds or refreshes an entry with a deadline 200 to 349 ms ahead
 * and posts a check just after it. retryPending resends each overdue entry; the resend goes back
 * through sendMessage into enqueue and gets a new deadline. An entry still overdue after 7 resends
 * disconnects the service, and removePending drops an entry once its ACK is matched.
 */
package com.brinevan.tosstecupdater.service;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Random;

import protocol.ValueMessage;

/**
 * Retry non-received messages
 */
class RetryQueue {

    private final TosstecService service;
    private final SparseArray<Entry> pending = new SparseArray<>(16);
    private final Random random = new Random(System.currentTimeMillis());

    private static class Entry {
        private final ValueMessage message;
        private int retries;
        private long deadline;

        private Entry(ValueMessage message) {
            this.message = message;
        }
    }

    RetryQueue(TosstecService service) {
        this.service = service;
    }


    ///////////////////////////// implementation

    private long nextDelay() {
        // nextInt(150) yields 0..149, so the delay is 200..349 ms.
        return 200 + random.nextInt(150);
    }

    private void retryPending() {
        final ArrayList<Entry> entries = new ArrayList<>();

        synchronized (pending) {
            // Snapshots the entries under the lock, because sendMessage re-enters enqueue and
            // could change the array during the loop.
            for (int i = 0, size = pending.size(); i < size; i++) {
                final Entry entry = pending.valueAt(i);
                entries.add(entry);
            }
        }

        final long now = SystemClock.elapsedRealtime();

        for (Entry entry : entries) {
            if (now >= entry.deadline) {
                // retries counts resends. Trace: an entry at 0 is resent and goes to 1; after it
                // reaches 7, the next overdue check disconnects, giving 8 sends in all.
                if (entry.retries < 7) {
                    entry.retries++;
                    this.service.sendMessage(entry.message);
                } else {
                    // too many retries
                    service.disconnect();
                    // Disconnecting moves to IDLE, whose release clears this queue, so the
                    // remaining entries are not visited.
                    break;
                }
            }
        }
    }

    ///////////////////////////// public methods

    public void clear() {
        synchronized (pending) {
            pending.clear();
        }

        TosstecService.serviceHandler.removeCallbacks(retryRunnable);
    }

    ValueMessage removePending(int value) {
        Entry entry;

        synchronized (pending) {
            // A second removal of the same value finds nothing and returns null.
            entry = pending.get(value);
            pending.remove(value);
        }

        return (entry != null) ? entry.message : null;
    }

    public void enqueue(ValueMessage msg) {
        final long delay = nextDelay();
        long deadline = SystemClock.elapsedRealtime();

        synchronized (this.pending) {
            // An existing entry for the same value is reused: its stored message and retry count
            // stay as they were, and only its deadline moves.
            Entry entry = this.pending.get(msg.value);

            if (entry == null) {
                entry = new Entry(msg);
                this.pending.put(msg.value, entry);
            }

            // Deadline is now + 200..349 ms; the check runs 1 ms after it, e.g. delay 250 gives a
            // 251 ms post.
            deadline  += delay;
            entry.deadline = deadline;
        }

        // Each enqueue posts its own check; several may be pending, and clear removes them all.
        TosstecService.serviceHandler.postDelayed(retryRunnable, (delay + 1));
    }

    ///////////////////////////// retry runnable

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retryPending();
        }
    };
}
