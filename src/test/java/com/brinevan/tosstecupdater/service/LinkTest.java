/*
 * Robolectric tests of the service's device link, driven through FirmwareVersionFormatter's static
 * calls and watched from both ends. On the app side, an UpdateEventReceiver registered before each
 * test turns each broadcast event into a string in events, and waitFor polls for those strings
 * while the host runs. On the device side, the MotorUnit's received list keeps each message the
 * app wrote, and updates, count and commands filter it. The POLL, value resend and update-start
 * resend timers are driven by host.advance, with each step of clock chosen to land just before or
 * just after a deadline.
 */
package com.brinevan.tosstecupdater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.TosstecApp;
import com.brinevan.tosstecupdater.app.AboutFragment;
import com.brinevan.tosstecupdater.app.DeviceHomeFragment;
import com.brinevan.tosstecupdater.app.FirmwareUpdateFragment;
import com.brinevan.tosstecupdater.app.UpdateFailedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bluetooth.DeviceInfo;
import app.bluetooth.DeviceInfo.ModelVariant;
import app.screens.UpdateRequiredFragment;
import app.update.FirmwareVersionFormatter;
import device.MotorUnit;
import host.AppHost;
import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;
import protocol.DeviceKind;
import protocol.Keyword;
import protocol.Message;
import protocol.MessageType;
import protocol.UpdateMessage;

/**
 * The device link with the stand-in: connecting over RFCOMM and
 * BLE, the firmware update through its screens, and the link's upkeep.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private AppHost host;
    private MotorUnit unit;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final UpdateEventReceiver recorder = new UpdateEventReceiver() {
        // Each command becomes "TYPE CODE value", for example "INF RP_WALL_COUNT 5", which are the
        // strings the tests wait for. Progress is not recorded.
        @Override protected void onCommandReceived(CommandType type, CommandCode code, long value) {
            events.add(type + " " + code + " " + value);
        }
        @Override protected void onUpdateDone(boolean success) { events.add("done " + success); }
        @Override protected void onProtocolStarted() { events.add("protocol"); }
        @Override protected void onError() { events.add("error"); }
        @Override protected void onConnectionStateChanged(ConnectionState state) { events.add("state " + state); }
        @Override protected void onUpdateProgress(DeviceKind module, int progress) { }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        // Registered before anything connects, so the first state change is recorded too, as the
        // exact event list of the RFCOMM test needs.
        UpdateEventReceiver.register(host.app, recorder);
    }

    @After
    public void tearDown() {
        host.close();
        UpdateEventReceiver.unregister(host.app, recorder);
    }

    private DeviceInfo connect(boolean ble) {
        FirmwareVersionFormatter.startConnect(host.app, MotorUnit.ADDRESS, ble);
        // On failure, the message lists every event seen, showing how far the link got.
        assertTrue(events.toString(), waitFor("state CONNECTED_READY"));
        return state().getVersionInfo();
    }

    private boolean waitFor(String event) {
        return host.runUntil(() -> events.contains(event));
    }

    private static ServiceState state() {
        return TosstecApp.getInstance().getServiceState();
    }

    /** The modules of the update messages with that keyword the stand-in received, in order. */
    private List<DeviceKind> updates(Keyword command) {
        // MotorUnit records UPD frames itself as it reads them rather than through MessageParser,
        // so each frame appears once here with its module and keyword.
        List<DeviceKind> modules = new ArrayList<>();
        for (Message msg : unit.received) {
            if (msg instanceof UpdateMessage && ((UpdateMessage) msg).command == command) {
                modules.add(((UpdateMessage) msg).device);
            }
        }
        return modules;
    }

    private long count(MessageType type) {
        return unit.received.stream().filter(msg -> msg.type == type).count();
    }

    private View view(int id) {
        return host.screen().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** An outdated TT_RB coupled over RFCOMM, launched up to its update-required screen. */
    private void launchOutdated(boolean failing) throws IOException {
        // Motor firmware 0x0200 and robot firmware 0x0100 are older than the images' 0203 and
        // 0105, so the app offers the update. Flags 3 keep the robot in it.
        unit = new MotorUnit(MotorUnit.version(50, 0x0200, 3), MotorUnit.version(2, 0x0100, 0));
        if (failing) {
            // The unit then answers every CS with FAILED, whatever image it got.
            unit.failUpdate();
        }
        unit.rfcomm();
        host.couple(MotorUnit.ADDRESS, false);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen() instanceof UpdateRequiredFragment));
    }

    @Test
    public void connectsOverRfcommAskingTheRobotAfterTheMotor() throws IOException {
        // In flags 3, bit 0 marks the robot and the low bits pick TT_RB.
        unit = new MotorUnit(MotorUnit.version(50, 0x0203, 3), MotorUnit.version(2, 0x0105, 0)).rfcomm();
        DeviceInfo info = connect(false);

        assertEquals(ModelVariant.TT_RB, info.getModelVariant());
        assertTrue(info.hasRobot());
        assertEquals(MotorUnit.version(50, 0x0203, 3), info.getMotorVersion());
        assertEquals(MotorUnit.version(2, 0x0105, 0), info.getRobotVersion());
        // The robot's version is asked for only after the motor's word showed the robot bit.
        assertEquals(List.of(DeviceKind.MOT, DeviceKind.ROB), updates(Keyword.GET_VERSION));
        // ready only once the robot has answered too
        assertEquals(List.of("state CONNECTING", "state CONNECTED", "state CONNECTED_READY"), events);
    }

    @Test
    public void connectsOverBleWithoutRobotAndAnswersACommand() {
        // Flags 4 leave bit 0 clear, so there is no robot and the robot word 0 is never asked for.
        // The held 5 answers the GET below.
        unit = new MotorUnit(MotorUnit.version(50, 0x0203, 4), 0).hold(CommandCode.RP_WALL_COUNT, 5).ble();
        DeviceInfo info = connect(true);

        assertTrue(info.isBle());
        assertEquals(ModelVariant.TT_SR, info.getModelVariant());
        assertFalse(info.hasRobot());
        assertEquals(MotorUnit.version(50, 0x0203, 4), info.getMotorVersion());
        assertEquals(0, info.getRobotVersion());
        // no robot bit, so the robot is not asked
        assertEquals(List.of(DeviceKind.MOT), updates(Keyword.GET_VERSION));

        // The unit answers a GET with INF and the value it holds for that code, here 5.
        FirmwareVersionFormatter.sendCommand(host.app, CommandType.GET, CommandCode.RP_WALL_COUNT, 0);
        assertTrue(events.toString(), waitFor("INF RP_WALL_COUNT 5"));
    }

    @Test
    public void updateRunsRobotThenMotorToFinishedAndHome() throws IOException {
        launchOutdated(false);
        // Motor 0x0200 shows as 2.00 and robot 0x0100 as 1.00, joined as V2.00/1.00. The target
        // version comes from the images.
        assertEquals("V2.00/1.00", text(R.id.current_version));
        assertEquals("Update to firmware V2.03/1.05", text(R.id.text1));

        view(R.id.button_update).performClick();
        assertTrue(host.runUntil(() -> host.screen() instanceof FirmwareUpdateFragment
                && view(R.id.button_finished).getVisibility() == View.VISIBLE));
        assertEquals("100 %", text(R.id.robot_progress));
        assertEquals("100 %", text(R.id.motor_progress));
        // START and CS both go to the robot first and then to the motor.
        assertEquals(List.of(DeviceKind.ROB, DeviceKind.MOT), updates(Keyword.START));
        assertEquals(List.of(DeviceKind.ROB, DeviceKind.MOT), updates(Keyword.CS));
        // success started the communication protocol
        assertEquals(1, count(MessageType.CON));

        view(R.id.button_finished).performClick();
        assertTrue(host.runUntil(() -> host.screen() instanceof DeviceHomeFragment));
        // The unit's CS wrote the new firmware into its version word, turning 0x32020003 into
        // 0x32020303, so home shows V2.03/1.05.
        assertEquals("V2.03/1.05", text(R.id.current_version));
    }

    @Test
    public void failedUpdateRetriesAndLeavingMidUpdateDisconnects() throws IOException {
        launchOutdated(true);
        view(R.id.button_update).performClick();
        assertTrue(host.runUntil(() -> host.screen() instanceof UpdateFailedFragment));
        assertTrue(events.contains("done false"));

        view(R.id.retry).performClick();
        // A second START shows that the retry ran a whole attempt, which fails again while the
        // link stays ready.
        assertTrue(host.runUntil(() -> updates(Keyword.START).size() == 2
                && host.screen() instanceof UpdateFailedFragment));
        assertEquals(ConnectionState.CONNECTED_READY, state().getState());

        view(R.id.retry).performClick();
        host.run();
        assertTrue(host.screen() instanceof FirmwareUpdateFragment);
        // A third attempt is left running, and replacing its screen with About mid-update must
        // drop the link to IDLE.
        host.activity().showFragment(new AboutFragment());
        assertTrue(host.runUntil(() -> state().getState() == ConnectionState.IDLE));
    }

    @Test
    public void valuesAreAcknowledgedPolledResentThenDropped() throws IOException {
        // With flags 0 there is no robot, and the unit's configuration word is 0.
        unit = new MotorUnit(MotorUnit.version(50, 0x0203, 0), 0).hold(CommandCode.RP_WALL_COUNT, 5).rfcomm();
        connect(false);
        FirmwareVersionFormatter.sendCommand(host.app, CommandType.GET, CommandCode.RP_WALL_COUNT, 0);
        assertTrue(waitFor("INF RP_WALL_COUNT 5"));
        // the app acknowledges the device's INF
        assertTrue(host.runUntil(() -> count(MessageType.ACK) == 1));
        // no POLL before the protocol runs; the device's ACK cleared the GET, so it is not resent
        host.advance(Duration.ofSeconds(31));
        // No POLL goes out in 31 s while the protocol is not running.
        assertEquals(0, count(MessageType.POLL));
        // The GET went out once, because the unit's ACK cleared it before any resend.
        assertEquals(List.of(CommandCode.RP_WALL_COUNT), unit.commands(CommandType.GET));

        // CON's ACK starts the protocol; from then on each value send re-arms the 30.5 s POLL
        FirmwareVersionFormatter.startCommProtocol(host.app);
        assertTrue(waitFor("protocol"));
        // RP_CONF_MOTOR holds the motor word's low byte, which is 0 here.
        assertTrue(waitFor("INF RP_CONF_MOTOR 0"));
        host.advance(Duration.ofSeconds(20));
        FirmwareVersionFormatter.sendCommand(host.app, CommandType.GET, CommandCode.RP_WALL_COUNT, 0);
        // its reply comes after the device's ACK, so nothing is left to resend when the clock moves
        assertTrue(host.runUntil(() -> events.stream().filter("INF RP_WALL_COUNT 5"::equals).count() == 2));
        // That makes three GETs by now, two of them for RP_WALL_COUNT.
        assertEquals(3, unit.commands(CommandType.GET).size());
        // 20 s after that GET, the 30.5 s POLL timer has not run out.
        host.advance(Duration.ofSeconds(20));
        assertEquals(0, count(MessageType.POLL));
        // 11 s more puts the clock 31 s past that GET, beyond 30.5 s, so one POLL is sent.
        host.advance(Duration.ofSeconds(11));
        assertTrue(host.runUntil(() -> count(MessageType.POLL) == 1));

        // a value never acknowledged is resent seven times, then the link is dropped
        unit.setAcknowledging(false);
        FirmwareVersionFormatter.sendCommand(host.app, CommandType.EXE, CommandCode.RX_STOP, 0);
        assertTrue(host.runUntil(() -> unit.commands(CommandType.EXE).size() == 1));
        // This runs at most 15 steps of 400 ms, 6 s of clock, and stops as soon as the link is
        // IDLE.
        for (int i = 0; i < 15 && state().getState() != ConnectionState.IDLE; i++) {
            host.advance(Duration.ofMillis(400));
        }
        assertEquals(ConnectionState.IDLE, state().getState());
        // Eight EXE frames arrived: the first send and its seven resends.
        assertEquals(8, unit.commands(CommandType.EXE).size());
    }

    @Test
    public void unansweredUpdateStartIsResentEveryTwoSecondsThenTheUpdateFails() throws IOException {
        unit = new MotorUnit(MotorUnit.version(50, 0x0200, 0), 0).rfcomm();
        // the link loses every START on its way to the device; the rest passes
        BluetoothSocket socket = unit.device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        OutputStream toUnit = socket.getOutputStream();
        List<String> lost = new CopyOnWriteArrayList<>();
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override public void write(byte[] b, int off, int len) throws IOException {
                String frame = new String(b, off, len, Message.charset);
                // A frame containing _START_ is kept in lost instead of being written, and any
                // other write is forwarded unchanged.
                if (frame.contains("_START_")) lost.add(frame); else toUnit.write(b, off, len);
            }
            @Override public void flush() throws IOException { toUnit.flush(); }
            @Override public void close() throws IOException { toUnit.close(); }
        });
        // The wrapper is installed before connecting, so it sees every frame the link writes.
        connect(false);

        FirmwareVersionFormatter.startUpdate(host.app);
        assertTrue(host.runUntil(() -> lost.size() == 1));
        for (int resends = 1; resends <= 7; resends++) {
            // 2.1 s is just past the 2 s resend interval, so each step must add exactly one lost
            // START.
            host.advance(Duration.ofMillis(2100));
            int sent = resends + 1;
            assertTrue("resend " + resends, host.runUntil(() -> lost.size() == sent));
        }
        assertFalse(events.contains("done false"));
        // One more 2.1 s without an answer ends the update with done false instead of a further
        // resend, so there are eight STARTs in all.
        host.advance(Duration.ofMillis(2100));
        assertTrue(waitFor("done false"));
        assertEquals(8, lost.size());
        // The failed start leaves the link itself ready.
        assertEquals(ConnectionState.CONNECTED_READY, state().getState());
    }
}
