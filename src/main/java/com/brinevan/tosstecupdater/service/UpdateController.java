/*
 * Runs the firmware update and version queries over UPD messages. onMessage hands each
 * UpdateMessage to dispatchMessage, which first cancels retries waiting for that reply and then
 * acts by keyword: VERSION records module versions and decides whether to transfer, DR sends
 * firmware data, CR sends the expected version and polls for it, and FAILED ends the update. The
 * current UpdateStep lives in ServiceState, and a non-null step means an update is running.
 * Retries, the 30 s timeout and version polling all post to TosstecService.serviceHandler. A
 * robot, when present, is checked before the motor.
 */
package com.brinevan.tosstecupdater.service;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.TosstecApp;

import app.bluetooth.DeviceInfo;
import app.update.FirmwareVersionFormatter;
import app.update.UpdateStep;
import protocol.DataChunkMessage;
import protocol.DeviceKind;
import protocol.Keyword;
import protocol.Message;
import protocol.MessageType;
import protocol.UpdateMessage;
import protocol.ValueMessage;

import java.util.HashSet;
import java.util.Iterator;

public class UpdateController implements MessageListener {

    private final TosstecService service;
    private final FirmwareLoader firmwareLoader;
    /**
     * Set by a FAILED reply or by abort. finishUpdate reports success as its negation, and reset
     * or setStep(null) clears it.
     */
    private boolean failed;
    private final ThrottledProgressListener progressListener = new ThrottledProgressListener();
    /**
     * Holds at most one RetryCommand per device, keyword and hex value. A reply from the same
     * device with the command's expected keyword removes it.
     */
    private HashSet<RetryCommand> pendingRetries = new HashSet<>();
    /**
     * If no START or DS exchange finishes within 30 s, the update fails.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The timeout may fire after the update has already ended, in which case it does
            // nothing.
            if (!isUpdating()) return;
            service.failUpdate();
        }
    };

    UpdateController(TosstecService service) {
        this.service = service;
        firmwareLoader = new FirmwareLoader(service);
    }

    /**
     * Matches by device and expected reply; for example, a VERSION reply from ROB cancels a
     * pending retry of ROB GET_VERSION. The handler callback is removed too, so no resend follows.
     */
    private void cancelRetries(UpdateMessage message) {
        for (Iterator<RetryCommand> iterator = pendingRetries.iterator(); iterator.hasNext(); ) {
            RetryCommand command = iterator.next();
            if (command.message.device == message.device && command.expectedResponse == message.command) {
                iterator.remove();
                TosstecService.serviceHandler.removeCallbacks(command);
            }
        }
    }

    /**
     * Reuses an existing command for an identical message, so repeated sends keep one entry and
     * its retry count. Keywords without an expected reply are not retried at all.
     */
    private void scheduleRetry(UpdateMessage message) {
        RetryCommand command = null;
        for (RetryCommand cmd : pendingRetries) {
            if (cmd.message.device == message.device && cmd.message.command == message.command && TextUtils.equals(cmd.message.hexValue, message.hexValue)) {
                command = cmd;
                break;
            }
        }
        if (command == null) {
            Keyword expectedResponse = expectedResponse(message.command);
            if (expectedResponse == null) return;
            command = new RetryCommand(message, expectedResponse);
            pendingRetries.add(command);
        }
        Handler handler = TosstecService.serviceHandler;
        // Removing first leaves only one pending post per command, so each send pushes the next
        // resend to 2 s after the latest send.
        handler.removeCallbacks(command);
        handler.postDelayed(command, 2000L);
    }

    private void cancelTimeout() {
        TosstecService.serviceHandler.removeCallbacks(timeoutTask);
    }

    /**
     * Only GET_VERSION (answered by VERSION) and START (answered by DR) get retries.
     */
    private static Keyword expectedResponse(Keyword cmd) {
        switch (cmd) {
            case GET_VERSION:
                return Keyword.VERSION;
            case START:
                return Keyword.DR;
            default:
                return null;
        }
    }

    private void reportProgress(DeviceKind module, int progress) {
        UpdateEventReceiver.broadcastUpdateProgress(service, module, progress);
    }

    private void finishUpdate() {
        // This guard stops a second done broadcast, because reset clears the step and makes
        // isUpdating false.
        if (!isUpdating()) return;
        UpdateEventReceiver.broadcastUpdateDone(service, !failed);
        reset();
    }

    private void dispatchMessage(UpdateMessage message) {
        // Retries are cancelled before handling, so a matching reply stops resends even when the
        // handler then fails the update.
        cancelRetries(message);
        // Keywords not listed here only cancel retries.
        switch (message.command) {
            case VERSION:
                handleVersionResponse(message);
                break;
            case DR:
                startDataTransfer(message);
                break;
            case CR:
                startVersionCheck(message);
                break;
            case FAILED:
                if (isUpdating()) {
                    failed = true;
                    finishUpdate();
                }
                break;
        }
    }

    /**
     * A DR reply outside SEND_DATA means the device and controller disagree, so the update
     * fails instead of sending data.
     */
    private void startDataTransfer(UpdateMessage message) {
        if (!isUpdating()) return;
        // The DR reply ends the 30 s wait that was armed when START was sent.
        cancelTimeout();
        UpdateStep step = service.getAppState().getStep();
        if (step != UpdateStep.SEND_DATA) {
            service.failUpdate();
            return;
        }
        // The DR reply's hex value and the firmware loader go to DataChunkMessage, and progress is
        // reported through the throttled listener.
        DataChunkMessage data = new DataChunkMessage(message.device, message.hexValue, firmwareLoader);
        data.setProgressListener(progressListener);
        sendMessage(data);
    }

    private void startVersionCheck(UpdateMessage message) {
        if (!isUpdating()) return;
        cancelTimeout();
        UpdateStep step = service.getAppState().getStep();
        if (step != UpdateStep.SEND_DATA) {
            service.failUpdate();
            return;
        }
        // A null expected version for this module fails the update instead of sending CS.
        String expected = firmwareLoader.getVersion(message.device);
        if (expected == null) {
            service.failUpdate();
            return;
        }
        sendMessage(new UpdateMessage(message.device, Keyword.CS, expected));
        // The step must be CHECK_VERSION before the poller's first run, because the poller returns
        // at once for any other step.
        setStep(UpdateStep.CHECK_VERSION);
        // The first poll runs straight away; the poller posts the later polls itself.
        new VersionPoller(message.device).run();
    }

    private void handleVersionResponse(UpdateMessage message) {
        Long version = message.hexValue();
        // A null value calls failUpdate, whatever the current step.
        if (version == null) {
            service.failUpdate();
            return;
        }
        // The low byte of the version carries flags. Bit 0 says a robot is attached, and
        // ModelVariant.fromBits reads the variant from the same byte.
        int flags = FirmwareVersionFormatter.lowByte(version);
        boolean updating = isUpdating();
        boolean hasRobot = (flags & (1 << 0)) != 0;
        ServiceState state = TosstecApp.getInstance().getServiceState();
        DeviceInfo versionInfo = state.getVersionInfo();
        switch (message.device) {
            case MOT:
                DeviceInfo.ModelVariant modelVariant = DeviceInfo.ModelVariant.fromBits(flags);
                if (modelVariant != null) versionInfo.setModelVariant(modelVariant);
                versionInfo.setMotorVersion(version);
                versionInfo.setHasRobot(hasRobot);
                // While the connection is still CONNECTED, this reply decides readiness. Without a
                // robot, the robot version is set to 0 and the state becomes CONNECTED_READY; with
                // a robot, ROB is queried and its VERSION reply sets CONNECTED_READY.
                if (state.getState() == ConnectionState.CONNECTED) {
                    if (!versionInfo.hasRobot()) {
                        versionInfo.setRobotVersion(0);
                        service.setState(ConnectionState.CONNECTED_READY);
                    } else {
                        sendMessage(new UpdateMessage(DeviceKind.ROB, Keyword.GET_VERSION));
                    }
                }
                break;
            case ROB:
                versionInfo.setRobotVersion(version);
                if (state.getState() == ConnectionState.CONNECTED) {
                    service.setState(ConnectionState.CONNECTED_READY);
                }
                break;
        }
        // updating was read before anything in this method changed state, and checkUpdateNeeded
        // checks isUpdating again.
        if (updating) checkUpdateNeeded(version, message.device);
    }

    /**
     * A wrong hardware revision always fails the update. In CHECK_VERSION the firmware must equal
     * the expected value; in GET_VERSION only older firmware starts a transfer, and equal or newer
     * counts as done.
     */
    private void checkUpdateNeeded(long version, DeviceKind device) {
        if (device == null || !isUpdating()) return;
        int expectedHardware, expectedFirmware;
        // The hardware revision comes from the high word and the firmware from the middle word of
        // the same value.
        int hardware = FirmwareVersionFormatter.highWord(version);
        int firmware = FirmwareVersionFormatter.middleWord(version);
        Resources resources = service.getResources();
        switch (device) {
            case MOT:
                // Only the motor's hardware value is clamped before the comparison.
                hardware = FirmwareVersionFormatter.clampToMinimum(hardware);
                expectedHardware = resources.getInteger(R.integer.update_version_hardware_motor);
                expectedFirmware = resources.getInteger(R.integer.update_version_firmware_motor);
                break;
            case ROB:
                expectedHardware = resources.getInteger(R.integer.update_version_hardware_robot);
                expectedFirmware = resources.getInteger(R.integer.update_version_firmware_robot);
                break;
            default:
                return;
        }
        if (hardware != expectedHardware) {
            service.failUpdate();
            return;
        }
        UpdateStep step = service.getAppState().getStep();
        if (step == null) return;
        switch (step) {
            case CHECK_VERSION:
                // after a transfer the module must report exactly the expected firmware
                if (expectedFirmware == firmware) break;
                service.failUpdate();
                return;
            case GET_VERSION:
                // For example, with expected firmware 5, a reported 4 starts a transfer, while 5
                // or 6 falls through to completeModule.
                if (expectedFirmware > firmware) {
                    startModuleTransfer(device);
                    return;
                }
                break;
            default:
                return;
        }
        completeModule(device);
    }

    private void completeModule(DeviceKind module) {
        if (!isUpdating()) return;
        // The 100 % is broadcast directly here rather than through the throttled listener, so it
        // cannot be dropped.
        UpdateEventReceiver.broadcastUpdateProgress(service, module, 100);
        switch (module) {
            case ROB:
                // After the robot is done, the motor is queried next; after the motor the update
                // finishes, so with a robot both modules are checked in that order.
                setStep(UpdateStep.GET_VERSION);
                sendMessage(new UpdateMessage(DeviceKind.MOT, Keyword.GET_VERSION));
                break;
            case MOT:
                finishUpdate();
                break;
        }
    }

    private void startTimeout() {
        Handler handler = TosstecService.serviceHandler;
        handler.removeCallbacks(timeoutTask);
        // Each START or DS send restarts the 30 s window.
        handler.postDelayed(timeoutTask, 30_000L);
    }

    private void sendMessage(UpdateMessage message) {
        // If the service does not send the message, neither the timeout nor a retry is scheduled,
        // and a RetryCommand resend that fails this way is not reposted.
        if (!service.sendMessage(message)) return;
        if (isUpdating()) {
            Keyword cmd = message.command;
            // Only START and DS arm the timeout, and only during an update.
            if (cmd == Keyword.START || cmd == Keyword.DS) {
                startTimeout();
            }
        }
        scheduleRetry(message);
    }

    private void setStep(UpdateStep step) {
        ServiceState state = service.getAppState();
        if (step == state.getStep()) return;
        state.setStep(step);
        // Leaving the update clears failed, so the next update does not inherit it.
        if (step == null) failed = false;
    }

    private void startModuleTransfer(DeviceKind module) {
        if (module == null) return;
        // The step is set to SEND_DATA before START goes out, because the DR and CR handlers fail
        // the update in any other step.
        setStep(UpdateStep.SEND_DATA);
        sendMessage(new UpdateMessage(module, Keyword.START));
    }

    void startVersionQuery() {
        ServiceState state = TosstecApp.getInstance().getServiceState();
        DeviceInfo versionInfo;
        // Queries only when the connection is CONNECTED_READY and no update is running. Setting
        // the GET_VERSION step is what marks the update as running.
        if (state.getState() != ConnectionState.CONNECTED_READY || isUpdating()) return;
        versionInfo = state.getVersionInfo();
        if (versionInfo.hasRobot()) {
            setStep(UpdateStep.GET_VERSION);
            sendMessage(new UpdateMessage(DeviceKind.ROB, Keyword.GET_VERSION));
            return;
        }
        setStep(UpdateStep.GET_VERSION);
        sendMessage(new UpdateMessage(DeviceKind.MOT, Keyword.GET_VERSION));
    }

    @Override
    public void onMessage(Message msg) {
        // Only UPD messages that are UpdateMessage instances are handled; onStatus ignores status
        // messages.
        if (msg.type == MessageType.UPD && msg instanceof UpdateMessage) {
            dispatchMessage((UpdateMessage) msg);
        }
    }

    @Override
    public void onStatus(ValueMessage status) {
    }

    boolean isUpdating() {
        return service.getAppState().getStep() != null;
    }

    void abort() {
        // abort does nothing when no update is running; otherwise the update ends with a failed
        // done broadcast.
        if (isUpdating()) {
            failed = true;
            finishUpdate();
        }
    }

    void onConnected() {
        // Firmware loading starts here if the loader is not ready, but the motor version query is
        // sent without waiting for it.
        if (!firmwareLoader.isReady()) {
            firmwareLoader.load();
        }
        sendMessage(new UpdateMessage(DeviceKind.MOT, Keyword.GET_VERSION));
    }

    void onFirmwareLoaded() {
    }

    void reset() {
        // The step is cleared on ServiceState directly, bypassing setStep, so failed is reset on
        // the next line instead.
        service.getAppState().setStep(null);
        failed = false;
        cancelTimeout();
        for (RetryCommand pendingRetry : pendingRetries) {
            TosstecService.serviceHandler.removeCallbacks(pendingRetry);
        }
        pendingRetries.clear();
    }

    /**
     * Resends its message every 2 s until the expected reply arrives. run reposts itself
     * indirectly, because sendMessage calls scheduleRetry, which finds this same command.
     */
    private class RetryCommand implements Runnable {
        private final UpdateMessage message;
        private int retries;
        private final Keyword expectedResponse;

        private RetryCommand(UpdateMessage message, Keyword expectedResponse) {
            this.message = message;
            this.expectedResponse = expectedResponse;
        }

        @Override
        public void run() {
            // give up once the message has been resent 7 times
            if (this.retries == 7) {
                // For example, a message sent at 0 s is resent at 2, 4, ... 14 s (7 resends), and
                // the run at 16 s fails the update if no reply came.
                service.failUpdate();
                return;
            }
            retries++;
            sendMessage(message);
        }
    }

    private class ThrottledProgressListener implements DataChunkMessage.ProgressListener {
        private long lastReportTime;

        @Override
        public void onProgress(DeviceKind module, int percent) {
            long now = SystemClock.elapsedRealtime();
            // Calls within 100 ms of the last reported one are dropped, which allows at most about
            // ten broadcasts a second.
            if (now - lastReportTime < 100L) return;
            lastReportTime = now;
            // Calls from another thread are posted to serviceHandler; on the main thread, progress
            // is broadcast at once.
            if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                TosstecService.serviceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportProgress(module, percent);
                    }
                });
            } else {
                reportProgress(module, percent);
            }
        }
    }

    /**
     * Sends GET_VERSION once a second, at most 30 times, while the step stays CHECK_VERSION; after
     * that it fails the update.
     */
    private class VersionPoller implements Runnable {
        /**
         * Counts down the remaining polls. The run after the 30th send fails the update, 30 s
         * after the first send.
         */
        private int remaining = 30;
        private final DeviceKind module;

        private VersionPoller(DeviceKind module) {
            this.module = module;
        }

        @Override
        public void run() {
            Handler handler = TosstecService.serviceHandler;
            // Removes any pending post of itself, so a direct call does not leave two polls
            // queued.
            handler.removeCallbacks(this);
            // Polling stops once the step leaves CHECK_VERSION, for example when the expected
            // version arrives and completeModule moves to GET_VERSION or finishUpdate clears the
            // step.
            if (service.getAppState().getStep() != UpdateStep.CHECK_VERSION) return;
            if (remaining-- > 0) {
                // Each poll also pushes the GET_VERSION retry 2 s out, so that retry does not fire
                // while polls keep arriving every second.
                sendMessage(new UpdateMessage(module, Keyword.GET_VERSION));
                handler.postDelayed(this, 1000L);
            } else if (isUpdating()) {
                service.failUpdate();
            }
        }
    }
}
