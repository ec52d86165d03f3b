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
    public void a(BluetoothDevice device) {
        // This callback aborts the connection attempt in progress.
        controller.abort();
    }

    @Override
    public void b(BluetoothDevice device, boolean flag) {
    }

    @Override
    public boolean n(BluetoothDevice device) {
        // library default behaviour
        return no.nordicsemi.android.ble.l_2.b(this, device);
    }

    @Override
    public void o(BluetoothDevice device) {
    }

    @Override
    public void c(BluetoothDevice device) {
        // Reports a successful connect; d and j report failure through the same method, so either
        // may complete the wait.
        controller.completeConnect(true);
    }

    @Override
    public void d(BluetoothDevice device) {
        controller.completeConnect(false);
    }

    @Override
    public void e(BluetoothDevice device, String errorMessage, int errorCode) {
    }

    @Override
    public void f(BluetoothDevice device) {
    }

    @Override
    public void g(BluetoothDevice device, int value) {
        // library default behaviour
        no.nordicsemi.android.ble.l_2.a(this, device, value);
    }

    @Override
    public void h(BluetoothDevice device) {
    }

    @Override
    public void i(BluetoothDevice device) {
    }

    @Override
    public void j(BluetoothDevice device) {
        controller.completeConnect(false);
    }

    @Override
    public void k(BluetoothDevice device, String event) {
        // The text is passed on as-is to the connection's asynchronous send.
        controller.sendTextAsync(event);
    }

    @Override
    public void l(BluetoothDevice device) {
    }

    @Override
    public void m(BluetoothDevice device) {
    }
}
