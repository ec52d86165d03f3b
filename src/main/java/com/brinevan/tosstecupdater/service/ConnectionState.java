/*
 * Connection lifecycle states; isConnected accepts CONNECTED and CONNECTED_READY.
 */
package com.brinevan.tosstecupdater.service;

public enum ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    CONNECTED_READY,
    ;

    static boolean isConnected(ConnectionState state) {
        return (state == CONNECTED || state == CONNECTED_READY);
    }
}
