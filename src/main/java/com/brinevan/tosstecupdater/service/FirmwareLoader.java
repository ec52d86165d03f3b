/*
 * Loads the bundled motor and robot firmware images and their version strings once, off the
 * service thread. load sets loading and posts the read to the tosstec handler. loadFirmware reads
 * both raw resources and a version from each. Whatever the outcome, it then posts onFirmwareReady
 * to the service handler, which clears loading and notifies the service. isReady requires that
 * loading has finished and both images are present, so a failed read leaves it false and a later
 * load call retries.
 */
package com.brinevan.tosstecupdater.service;

import bluetooth.FirmwareVersion;

import com.brinevan.tosstecupdater.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import protocol.DeviceKind;

/**
 * Firmware update image loader
 */
public class FirmwareLoader  {

    private final TosstecService service;

    /**
     * Set by load and cleared only by onFirmwareReady, so load cannot post a second read while one
     * is pending.
     */
    private boolean loading;
    private byte[] motorFirmware;
    private byte[] robotFirmware;
    private String motorVersion;
    private String robotVersion;

    FirmwareLoader(TosstecService service) {
        this.service = service;
    }

    private final Runnable loadedRunnable = new Runnable() {
        @Override
        public void run() {
            onFirmwareReady();
        }
    };

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadFirmware();
        }
    };

    private void loadFirmware() {
        try {
            motorFirmware = readRaw(R.raw.firmware_update_motor);
            robotFirmware = readRaw(R.raw.firmware_update_robot);

            motorVersion = FirmwareVersion.read(motorFirmware, 65536, 255);
            robotVersion = FirmwareVersion.read(robotFirmware, 131072, 255);
        } catch (IOException ex) {
            ex.printStackTrace();
            // An IOException nulls both images, even one already read, so isReady stays false; the
            // version strings keep their earlier values.
            motorFirmware = null;
            robotFirmware = null;
        } finally {
            // Posted from finally so that a failed read still ends loading and notifies the
            // service.
            TosstecService.serviceHandler.post(loadedRunnable);
        }
    }

    private byte[] readRaw(int rawId) throws IOException {
        final ByteArrayOutputStream stream;
        final InputStream inputStream = service.getResources().openRawResource(rawId);

        if (inputStream == null) {
            return null;
        }

        // Starts with a 64 KiB buffer that grows as needed, copying 8 KiB chunks until read
        // returns -1.
        stream = new ByteArrayOutputStream(64 * 1024);

        try {
            byte[] data = new byte[8192];
            int count;

            while (-1 != (count = inputStream.read(data))) {
                stream.write(data, 0, count);
            }

            // The array is built before finally closes both streams; close failures are only
            // printed.
            return stream.toByteArray();

        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on serviceHandler; completion of loading, successful or not, calls onFirmwareLoaded.
     */
    private void onFirmwareReady() {
        loading = false;
        service.onFirmwareLoaded();
    }

    public boolean isReady() {
        return !loading && motorFirmware != null && robotFirmware != null;
    }

    public byte[] getFirmware(DeviceKind deviceKind) {
        // Null for any other kind, and for an image that is not loaded.
        switch (deviceKind) {
            case MOT:
                return motorFirmware;

            case ROB:
                return robotFirmware;

            default:
                return null;
        }
    }

    // version string read from the bundled firmware image
    public String getVersion(DeviceKind deviceKind) {
        switch (deviceKind) {
            case MOT:
                return motorVersion;

            case ROB:
                return robotVersion;

            default:
                return null;
        }
    }

    public synchronized void load() {
        // synchronized so that two callers cannot both post a read; a pending or completed load
        // returns at once.
        if (loading || isReady()) {
            return;
        }

        loading = true;
        TosstecService.tosstecHandler.post(loadRunnable);
    }
}
