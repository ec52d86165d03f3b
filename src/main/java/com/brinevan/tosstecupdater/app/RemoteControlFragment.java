/*
 * Drives a remote-control screen: button clicks and touch callbacks become EXE commands, and LED
 * status replies are shown on six indicators. bindViews builds the LEDs and wires buttons only
 * when a device is connected. It shows the mode buttons, mode LEDs and left/right controls only
 * for the TT_RB model variant. onResume restarts the LEDs from the device's cached LED status and
 * asks for a fresh RP_LED_STATUS. RemoteControlListener feeds that reply into updateLeds and turns
 * the error LED on for RP_ERROR, while each sent command plays a click tone and clears the error
 * LED.
 */
package com.brinevan.tosstecupdater.app;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;

import app.bluetooth.DeviceInfo;
import bluetooth.TonePlayer;
import app.bluetooth.RepeatTouchHandler;
import app.bluetooth.TouchListeners;
import app.led.LedIndicator;
import app.led.LedIndicator.LedColor;
import app.led.LedIndicator.LedState;
import app.update.FirmwareVersionFormatter;
import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;

/**
 * Serves as the click listener for every wired button and as the callback for the
 * RepeatTouchHandler on the left and right controls.
 */
public class RemoteControlFragment extends ConnectionGuardFragment
                                   implements View.OnClickListener,
                                              RepeatTouchHandler.RepeatCallback {

    /**
     * The four mode LEDs are green, the error LED red and the bluetooth LED blue; all six stay
     * null when bindViews found no connected device.
     */
    private LedIndicator autoLed;

    private LedIndicator wallLed;

    private LedIndicator fastLed;

    private LedIndicator superLed;

    private LedIndicator errorLed;

    private LedIndicator bluetoothLed;

    private TonePlayer clickTone;

    /**
     * Registered with the base class in onCreate so that replies reach updateLeds and
     * turnErrorLedOn.
     */
    private final UpdateEventReceiver serviceListener = new RemoteControlListener(this);

    /**
     * Stops every LED and gives volume keys back to the default stream. The LEDs are created in
     * bindViews only when a device was connected; without them onResume started nothing to undo.
     */
    @Override
    public void onPause() {
        super.onPause();
        // autoLed alone stands for all six LEDs, since bindViews assigns them together or not at
        // all.
        if (null == autoLed) {
            return;
        }

        // Stop LEDs
        autoLed.stopBlink();
        wallLed.stopBlink();
        fastLed.stopBlink();
        superLed.stopBlink();
        errorLed.stopBlink();
        bluetoothLed.stopBlink();

        // Undoes the STREAM_MUSIC binding set in onResume.
        requireActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Refreshes all six LEDs, shows the LED status cached on the device, then requests
     * RP_LED_STATUS, whose reply replaces that state through the listener and updateLeds. Without
     * a connected device it does nothing beyond the superclass call, and the volume stream is left
     * alone.
     */
    @Override
    public void onResume() {
        super.onResume();

        final DeviceInfo deviceInfo = getConnectedDevice();
        if (null == deviceInfo){
            return;
        }

        // Start LEDs
        autoLed.refresh();
        wallLed.refresh();
        fastLed.refresh();
        superLed.refresh();
        errorLed.refresh();
        bluetoothLed.refresh();

        // Update modes
        updateLeds(deviceInfo.getLedStatus());

        // Update bluetooth
        bluetoothLed.setState(getConnectedDevice() != null ? LedState.BLINK_SLOW : LedState.OFF);

        // Request LED status
        sendGetRequest(CommandCode.RP_LED_STATUS);

        requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to a new DeviceHomeFragment and reports the event as handled.
        navigateTo(new DeviceHomeFragment());
        return true;
    }

    /**
     * Called by the RepeatTouchHandler on the left and right controls. Release sends the RISE code
     * and press (below) the FALL code, while any other view sends nothing.
     */
    @Override
    public void onControlRelease(View view) {
        final CommandCode commandCode;
        switch (view.getId()) {
            case R.id.control_left:
                commandCode = CommandCode.RX_LEFT_RISE;
                break;

            case R.id.control_right:
                commandCode = CommandCode.RX_RIGHT_RISE;
                break;

            default:
                return;
        }

        sendCommand(commandCode);
    }

    @Override
    public void onControlPress(View view) {
        final CommandCode commandCode;
        switch (view.getId()) {
            case R.id.control_left:
                commandCode = CommandCode.RX_LEFT_FALL;
                break;

            case R.id.control_right:
                commandCode = CommandCode.RX_RIGHT_FALL;
                break;

            default:
                return;
        }

        sendCommand(commandCode);
    }

    @Override
    public void onClick(View v) {
        final CommandCode command;
        // Maps each wired button id to one command. Mode, wall-mount and limit buttons reach here
        // only on TT_RB, where bindViews wires them, and unknown ids send nothing.
        switch (v.getId()){
            case R.id.start_stop:
                command = CommandCode.RX_START;
                break;

            case R.id.control_up:
                command = CommandCode.RX_PLUS;
                break;

            case R.id.control_down:
                command = CommandCode.RX_MINUS;
                break;

            case R.id.mode_auto:
                command = CommandCode.RX_AUTO;
                break;

            case R.id.mode_wall:
                command = CommandCode.RX_WALL_CLEAN;
                break;

            case R.id.mode_fast:
                command = CommandCode.RX_FAST_CLEAN;
                break;

            case R.id.mode_super:
                command = CommandCode.RX_SUPER_CLEAN;
                break;

            case R.id.wall_mount:
                command = CommandCode.RX_WALL_MOUNT;
                break;

            case R.id.limit:
                command = CommandCode.RX_LIMIT;
                break;

            default:
                return;
        }

        sendCommand(command);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is set before any view exists, so it is in place when onResume sends its
        // first request.
        setReceiver(serviceListener);
        // The click tone is built here and freed in onDestroy. Every sendCommand plays it.
        clickTone = new TonePlayer(4000.0, 50);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.main_menu_remote_control);
        setShowBack(true);

        final View mainView = inflater.inflate(R.layout.fragment_remote_control, container, false);
        bindViews(mainView);
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clickTone.cancel();
    }

    /**
     * With no connected device it returns before the LED fields are assigned; onResume then
     * returns early and onPause skips the LEDs.
     */
    private void bindViews(View mainView) {
        final DeviceInfo deviceInfo = getConnectedDevice();
        if (null == deviceInfo){
            return;
        }

        autoLed = new LedIndicator(mainView.findViewById(R.id.mode_auto_led), LedColor.GREEN);
        wallLed = new LedIndicator(mainView.findViewById(R.id.mode_wall_led), LedColor.GREEN);
        fastLed = new LedIndicator(mainView.findViewById(R.id.mode_fast_led), LedColor.GREEN);
        superLed = new LedIndicator(mainView.findViewById(R.id.mode_super_led), LedColor.GREEN);
        errorLed = new LedIndicator(mainView.findViewById(R.id.error_led), LedColor.RED);
        bluetoothLed = new LedIndicator(mainView.findViewById(R.id.bluetooth_led), LedColor.BLUE);

        final View autoModeButton = mainView.findViewById(R.id.mode_auto);
        final View wallModeButton = mainView.findViewById(R.id.mode_wall);
        final View fastModeButton = mainView.findViewById(R.id.mode_fast);
        final View superModeButton = mainView.findViewById(R.id.mode_super);
        final View startStopButton = mainView.findViewById(R.id.start_stop);
        final View controlUpButton = mainView.findViewById(R.id.control_up);
        final View controlRightButton = mainView.findViewById(R.id.control_right);
        final View controlDownButton = mainView.findViewById(R.id.control_down);
        final View controlLeftButton = mainView.findViewById(R.id.control_left);
        final View wallMountButton = mainView.findViewById(R.id.wall_mount);
        final View limitButton = mainView.findViewById(R.id.limit);

        // Only the TT_RB variant gets the mode buttons, mode LEDs, wall-mount, limit and
        // left/right controls. For other variants they are made invisible and get no listeners, so
        // their clicks never reach onClick.
        if(deviceInfo.getModelVariant() == DeviceInfo.ModelVariant.TT_RB) {
            autoModeButton.setOnTouchListener(TouchListeners.INSTANCE);
            wallModeButton.setOnTouchListener(TouchListeners.INSTANCE);
            fastModeButton.setOnTouchListener(TouchListeners.INSTANCE);
            superModeButton.setOnTouchListener(TouchListeners.INSTANCE);
            wallMountButton.setOnTouchListener(TouchListeners.INSTANCE);
            limitButton.setOnTouchListener(TouchListeners.INSTANCE);

            autoModeButton.setOnClickListener(this);
            wallModeButton.setOnClickListener(this);
            fastModeButton.setOnClickListener(this);
            superModeButton.setOnClickListener(this);
            wallMountButton.setOnClickListener(this);
            limitButton.setOnClickListener(this);

            // One handler is shared by both controls; the callbacks tell them apart by view id.
            final RepeatTouchHandler repeatTouchHandler = new RepeatTouchHandler(this);
            controlLeftButton.setOnTouchListener(repeatTouchHandler);
            controlRightButton.setOnTouchListener(repeatTouchHandler);
        } else {
            autoLed.getImageView().setVisibility(View.INVISIBLE);
            wallLed.getImageView().setVisibility(View.INVISIBLE);
            fastLed.getImageView().setVisibility(View.INVISIBLE);
            superLed.getImageView().setVisibility(View.INVISIBLE);
            autoModeButton.setVisibility(View.INVISIBLE);
            wallModeButton.setVisibility(View.INVISIBLE);
            fastModeButton.setVisibility(View.INVISIBLE);
            superModeButton.setVisibility(View.INVISIBLE);
            controlLeftButton.setVisibility(View.INVISIBLE);
            controlRightButton.setVisibility(View.INVISIBLE);
            wallMountButton.setVisibility(View.INVISIBLE);
            limitButton.setVisibility(View.INVISIBLE);
        }

        // Start/stop, up and down are wired for every variant.
        startStopButton.setOnTouchListener(TouchListeners.INSTANCE);
        controlUpButton.setOnTouchListener(TouchListeners.INSTANCE);
        controlDownButton.setOnTouchListener(TouchListeners.INSTANCE);

        startStopButton.setOnClickListener(this);
        controlUpButton.setOnClickListener(this);
        controlDownButton.setOnClickListener(this);
    }

    /**
     * Splits one status word into four two-bit codes, from auto in the lowest bits up to super.
     * Example: 0x93 is binary 10 01 00 11, giving auto 3, wall 0, fast 1 and super 2. Bits above
     * the lowest eight are ignored, and the error and bluetooth LEDs are not touched.
     */
    final void updateLeds(long modeBits) {
        autoLed.setStateCode(extractModeBits(modeBits, 0));
        wallLed.setStateCode(extractModeBits(modeBits, 1));
        fastLed.setStateCode(extractModeBits(modeBits, 2));
        superLed.setStateCode(extractModeBits(modeBits, 3));
    }

    // Each mode LED takes two bits
    private static int extractModeBits(long modeBits, int idx) {
        return (int) ((modeBits >> (idx * 2)) & 0x3);
    }

    /**
     * Plays the click, clears the error LED, then sends the code as an EXE command with data 0. A
     * later RP_ERROR reply turns the error LED back on through the listener.
     */
    private void sendCommand(CommandCode commandCode) {
        clickTone.start();
        turnErrorLedOff();
        FirmwareVersionFormatter.sendCommand(requireContext(), CommandType.EXE, commandCode, 0L);
    }

    private void turnErrorLedOff() {
        errorLed.setState(LedState.OFF);
    }

    /**
     * Package-private so that RemoteControlListener can call it on an RP_ERROR reply.
     */
    final void turnErrorLedOn() {
        errorLed.setState(LedState.ON);
    }

}
