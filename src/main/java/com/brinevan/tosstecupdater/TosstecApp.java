/*
 * Application object that publishes itself as a static singleton in onCreate and owns the settings
 * store and the shared service state; getInstance and getSettingsStore return null until onCreate
 * has run.
 */
package com.brinevan.tosstecupdater;

import android.app.Application;

import app.bluetooth.SettingsStore;
import com.brinevan.tosstecupdater.service.ServiceState;

public class TosstecApp extends Application {
    private static TosstecApp instance;

    private SettingsStore settingsStore;
    private final ServiceState serviceState = new ServiceState();

    public static TosstecApp getInstance() {
        return instance;
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settingsStore = new SettingsStore(this);
    }
}
