/*
 * Holds state shared by the update service: the connection state, the current update step, a 4-bit
 * message sequence counter, the protocol-started flag and the device version info. Only the
 * sequence counter is guarded by a lock; the other fields are read and written without
 * synchronization. setState is the only setter with a side effect: it broadcasts each real change
 * through UpdateEventReceiver.
 */
package com.brinevan.tosstecupdater.service;

import com.brinevan.tosstecupdater.TosstecApp;

import app.bluetooth.DeviceInfo;
import app.update.UpdateStep;

public class ServiceState {

    /**
     * A null step means no update is running, which is exactly what UpdateController.isUpdating
     * tests.
     */
    private UpdateStep step;
    private ConnectionState state = ConnectionState.IDLE;
    /**
     * Kept within 0..15 so it fits in 4 bits.
     */
    private int sequence = 0;
    private final Object lock = new Object();
    private boolean protocolStarted;
    private DeviceInfo versionInfo;

    /**
     * Called from nextSequence while lock is already held; Java monitors are reentrant, so the
     * nested synchronized block does not deadlock.
     */
    private void resetSequence() {
        synchronized (lock) {
            this.sequence = 0;
        }
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Returns the current value, then advances it. For example, at 15 it returns 15, the counter
     * reaches 16, exceeds 0xF and resets to 0, so the next call returns 0.
     */
    public int nextSequence() {
        synchronized (lock) {
            int s = sequence;
            if (++sequence > 0xF) {
                resetSequence();
            }
            return s;
        }
    }

    public DeviceInfo getVersionInfo() {
        return versionInfo;
    }

    public UpdateStep getStep() {
        return step;
    }

    public boolean isProtocolStarted() {
        return protocolStarted;
    }

    public void setProtocolStarted(boolean protocolStarted) {
        this.protocolStarted = protocolStarted;
    }

    /**
     * Setting the same state again is a no-op and sends no broadcast; entering IDLE clears the
     * protocol-started flag and restarts the sequence at 0.
     */
    public void setState(ConnectionState state) {
        if(this.state == state) return;
        if(state == ConnectionState.IDLE) {
            protocolStarted = false;
            resetSequence();
        }
        this.state = state;
        // The field is written before the broadcast, so a receiver that reads getState sees the
        // new value.
        UpdateEventReceiver.broadcastConnectionState(TosstecApp.getInstance(), this.state);
    }

    public void setVersionInfo(DeviceInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Package-private, so only this package changes the step; UpdateController does so through its
     * setStep and reset.
     */
    void setStep(UpdateStep step) {
        if(this.step == step) return;
        this.step = step;
    }
}
