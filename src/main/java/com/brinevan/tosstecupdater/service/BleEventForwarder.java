package com.brinevan.tosstecupdater.service;

import android.bluetooth.BluetoothDevice;

import d2.d_2;

/**
 * Turns connection-manager callbacks into calls on the BleConnection; callbacks with empty bodies
 * are ignored on purpose.
 */
class BleEventForwarder implements d_2 {
    private final BleConnection controller;

    BleEventForwarder(BleConnection controller) {
        this.controller = controller;
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // This callback aborts the connection attempt in progress.
        controller.abort();
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean flag) {
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        // library default behaviour
        return d_2.super.shouldEnableBatteryLevelNotifications(device);
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // Reports a successful connect; onDeviceNotSupported and onBondingFailed report failure
        // through the same method, so either may complete the wait.
        controller.completeConnect(true);
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        controller.completeConnect(false);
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
        d_2.super.onBatteryValueReceived(device, value);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
        controller.completeConnect(false);
    }

    @Override
    public void k(BluetoothDevice device, String event) {
        // The text is passed on as-is to the connection's asynchronous send.
        controller.sendTextAsync(event);
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }
}
