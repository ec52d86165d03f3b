/*
 * Forwards BLE client library callbacks to a BleConnection. A disconnect aborts the connection,
 * and the ready, not-supported and bonding-failed callbacks finish its pending connect with true
 * or false. Received text goes to receiveText. The other callbacks do nothing or fall back to the
 * interface defaults, so only these five events reach the connection.
 */
package com.brinevan.tosstecupdater.service;

import android.bluetooth.BluetoothDevice;

import ble.BleClientCallbacks;

class BleEventForwarder implements BleClientCallbacks {
    /**
     * Every forwarded event goes to this one connection, and the forwarder keeps no state of its
     * own.
     */
    private final BleConnection connection;

    BleEventForwarder(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // A disconnect is reported through abort, not through completeConnect, whatever stage the
        // link had reached.
        connection.abort();
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        // library default behaviour
        return BleClientCallbacks.super.shouldEnableBatteryLevelNotifications(device);
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // Reports a successful connect; onDeviceNotSupported and onBondingFailed report failure
        // through the same method, so either may complete the wait.
        connection.completeConnect(true);
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        // An unsupported device ends the connect wait with a failure result.
        connection.completeConnect(false);
    }

    @Override
    public void onError(BluetoothDevice device, String errorMessage, int errorCode) {
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        // library default behaviour
        BleClientCallbacks.super.onBatteryValueReceived(device, value);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
        // A bonding failure ends the connect wait the same way as an unsupported device.
        connection.completeConnect(false);
    }

    @Override
    public void onTextReceived(BluetoothDevice device, String text) {
        // The text is passed on as-is to the connection, which parses it on its handler.
        connection.receiveText(text);
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }
}
