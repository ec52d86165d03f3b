/*
 * Drives TopActivity through an AppHost linked to a MotorUnit, from launch through coupling,
 * discovery, the CON handshake and the version and hardware checks, to the screen each outcome
 * leads to. Each test builds a fresh AppHost, couples an address as classic or BLE and launches.
 * It then waits with runUntil, or advances the clock, until the expected fragment is current, and
 * closes the host. MotorUnit records every message it receives, so tests can check what the app
 * sent. Turning its acknowledging off makes the link drop.
 */
package com.brinevan.tosstecupdater.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.TosstecApp;
import com.brinevan.tosstecupdater.service.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.bluetooth.SettingsStore;
import app.screens.ConnectionBrokenFragment;
import app.screens.ConnectionFailedFragment;
import app.screens.HardwareMismatchFragment;
import app.screens.NoDeviceFragment;
import app.screens.UpdateRequiredFragment;
import device.MotorUnit;
import host.AppHost;
import protocol.MessageType;

/**
 * Launch, coupling, the readiness checks and the failed and broken connection screens, through
 * TopActivity with the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {

    /**
     * Motor and robot words that pass every check: motor hardware 50, firmware 2.03, flags 3, and
     * robot hardware 2, firmware 1.05. With these the status and setup entries appear.
     */
    private static final long RB_MOTOR = MotorUnit.version(50, 0x0203, 3);
    private static final long RB_ROBOT = MotorUnit.version(2, 0x0105, 0);

    private static String text(AppHost host, int id) {
        // Reads from the current screen's view, so it only works once the expected fragment is
        // shown.
        return ((TextView) host.screen().getView().findViewById(id)).getText().toString();
    }

    private static void click(AppHost host, int id) {
        host.screen().getView().findViewById(id).performClick();
        // host.run() lets the click's effects, including the service's replies, be handled before
        // the test goes on.
        host.run();
    }

    /** Clicks without letting the service answer: only the main looper runs. */
    private static void clickOnly(AppHost host, int id) {
        host.screen().getView().findViewById(id).performClick();
        // Idling only the main looper shows the screen the click switches to before the connection
        // can move it on, which the ConnectingFragment checks need.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock in steps (the app's resends fire) until the condition holds. */
    private static boolean advanceUntil(AppHost host, BooleanSupplier condition) {
        // At most 80 steps of 250 ms, so up to 20 s of clock time. The condition is checked before
        // each step, so no time passes if it already holds.
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            host.advance(Duration.ofMillis(250));
        }
        // Checked once more so the result also covers the state after the last step.
        return condition.getAsBoolean();
    }

    /** Launches with the stand-in coupled over BLE, which takes a new link for each launch. */
    private static AppHost launchBle(MotorUnit unit) {
        AppHost host = new AppHost();
        unit.ble();
        // Coupling with true stores the address as a BLE device, matching the unit's ble() mode
        // set just before.
        host.couple(MotorUnit.ADDRESS, true);
        host.launch();
        return host;
    }

    private static AppHost launchBleUntil(MotorUnit unit, Class<? extends Fragment> screen) {
        AppHost host = launchBle(unit);
        // Fails the test if the given screen never becomes current.
        assertTrue(host.runUntil(() -> screen.isInstance(host.screen())));
        return host;
    }

    @Test
    public void launchShowsNoDeviceScreenOrConnectingScreen() {
        // With no coupled address, the no-device screen shows at once with the plain header.
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.screen() instanceof NoDeviceFragment);
        assertEquals(host.app.getString(R.string.no_device_coupled), text(host, R.id.header));
        host.close();

        // A coupled classic address (false) goes straight to the connecting screen before any link
        // exists.
        host = new AppHost();
        host.couple(MotorUnit.ADDRESS, false);
        host.launch();
        assertTrue(host.screen() instanceof ConnectingFragment);
        assertEquals(host.app.getString(R.string.connecting_connecting), text(host, R.id.connection_status));
        host.close();
    }

    @Test
    public void connectButtonScansStoresFirstTosstecDeviceAndConnects() {
        AppHost host = new AppHost();
        MotorUnit unit = new MotorUnit(RB_MOTOR, RB_ROBOT).ble();
        TopActivity activity = host.launch();
        String newDeviceHeader = host.app.getString(R.string.no_device_coupled_new_device);

        // new-device mode from the drawer; a scan that finds nothing comes back to it
        activity.findViewById(R.id.main_menu_add_new_device).performClick();
        host.run();
        // The drawer item switches the header to the new-device text, and the empty scan below
        // keeps it.
        assertEquals(newDeviceHeader, text(host, R.id.header));
        click(host, R.id.button_connect);
        assertTrue(host.screen() instanceof ConnectingFragment);
        assertTrue(host.adapter.isDiscovering());
        // Finishing discovery without a found device leads back to the no-device screen.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        host.run();
        assertTrue(host.screen() instanceof NoDeviceFragment);
        assertEquals(newDeviceHeader, text(host, R.id.header));

        // a device of another name is passed over, the stand-in stored and connected
        click(host, R.id.button_connect);
        // The device named Headset is not taken. The unit's discover() that follows is taken, and
        // its address and BLE flag end up in SettingsStore.
        BluetoothDevice other = host.adapter.getRemoteDevice("02:00:00:00:00:02");
        shadowOf(other).setName("Headset");
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        unit.discover();
        host.run();
        SettingsStore settings = new SettingsStore(host.app);
        assertEquals(MotorUnit.ADDRESS, settings.getMacAddress());
        assertTrue(settings.isBleDevice());
        // Discovery is stopped once a device is chosen.
        assertFalse(host.adapter.isDiscovering());
        assertTrue(host.runUntil(() -> host.screen() instanceof DeviceHomeFragment));
        host.close();
    }

    @Test
    public void readyDeviceGetsConMenuAndHomeAndReconnectRestoresPendingScreen() {
        MotorUnit unit = new MotorUnit(RB_MOTOR, RB_ROBOT);
        AppHost host = launchBle(unit);
        TopActivity activity = host.activity();
        // The connected-device menu entry stays disabled until the device is ready.
        View connected = activity.findViewById(R.id.main_menu_connected_device);
        assertFalse(connected.isEnabled());
        assertTrue(host.runUntil(() -> host.screen() instanceof DeviceHomeFragment));
        // Reaching home means the CON handshake was sent to the unit.
        assertTrue(unit.received.stream().anyMatch(m -> m.type == MessageType.CON));
        assertTrue(connected.isEnabled());
        assertTrue(activity.findViewById(R.id.main_menu_remote_control).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_status).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_setup).getVisibility());

        // the status screen loses the link (its values go unacknowledged) and comes back after
        // the reconnect, with its arguments
        activity.findViewById(R.id.main_menu_status).performClick();
        assertTrue(host.runUntil(() -> host.screen() instanceof StatusFragment));
        Bundle statusArgs = host.screen().getArguments();
        // With acknowledging off, the status screen's requests go unanswered until the link drops.
        // The activity then keeps the status fragment's class name as pending.
        unit.setAcknowledging(false);
        assertTrue(advanceUntil(host, () -> host.screen() instanceof ConnectingFragment));
        assertEquals(StatusFragment.class.getName(), activity.getPendingFragmentName());
        unit.setAcknowledging(true);
        assertTrue(host.runUntil(() -> host.screen() instanceof StatusFragment));
        // assertSame shows that the restored fragment got the very same Bundle object. The pending
        // name is cleared once that screen is back.
        assertSame(statusArgs, host.screen().getArguments());
        assertNull(activity.getPendingFragmentName());
        assertTrue(connected.isEnabled());
        host.close();
    }

    @Test
    public void deviceChecksLeadToMismatchUpdateRequiredStorePageOrHome() {
        // motor hardware 51: the mismatch screen, whose reconnect connects again
        AppHost host = launchBleUntil(new MotorUnit(MotorUnit.version(51, 0x0203, 0), 0),
                HardwareMismatchFragment.class);
        // clickOnly lets the connecting screen be seen before the same hardware-51 reply leads
        // back to the mismatch screen.
        clickOnly(host, R.id.reconnect);
        assertTrue(host.screen() instanceof ConnectingFragment);
        // An effectively final copy for the lambda, since host is reassigned below.
        AppHost mismatch = host;
        assertTrue(host.runUntil(() -> mismatch.screen() instanceof HardwareMismatchFragment));
        host.close();

        // motor firmware 2.02: the update-required screen with the current and target versions
        host = launchBleUntil(new MotorUnit(MotorUnit.version(50, 0x0202, 3), RB_ROBOT),
                UpdateRequiredFragment.class);
        // The current version comes from the device. The second line names the target version
        // built from the resources.
        assertEquals("V2.02/1.05", text(host, R.id.current_version));
        assertEquals(host.app.getString(R.string.update_required_line1, "V2.03/1.05"), text(host, R.id.text1));
        host.close();

        // motor firmware 2.04, newer than this app knows: its store page, and the activity ends
        host = launchBle(new MotorUnit(MotorUnit.version(50, 0x0204, 0), 0));
        TopActivity activity = host.activity();
        // Firmware newer than the app opens a view intent for this package's store page and
        // finishes the activity.
        assertTrue(host.runUntil(activity::isFinishing));
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + host.app.getPackageName()));
        host.close();

        // an up-to-date device without a robot: home, menu on without status and setup
        MotorUnit plain = new MotorUnit(MotorUnit.version(50, 0x0203, 0), 0);
        host = launchBleUntil(plain, DeviceHomeFragment.class);
        assertTrue(plain.received.stream().anyMatch(m -> m.type == MessageType.CON));
        activity = host.activity();
        assertTrue(activity.findViewById(R.id.main_menu_remote_control).isEnabled());
        // Without a robot (robot word 0, flags 0), status and setup are hidden while remote
        // control stays enabled.
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu_status).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu_setup).getVisibility());
        host.close();
    }

    @Test
    public void failedConnectAndBrokenLinkShowTheirScreensAndBackConnectsAgain() throws Exception {
        AppHost host = new AppHost();
        // no stand-in on the shared RFCOMM socket, closed: the connect fails
        host.adapter.getRemoteDevice(MotorUnit.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close();
        // Coupled as classic (false), so the launch connects through the socket closed above and
        // fails.
        host.couple(MotorUnit.ADDRESS, false);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen() instanceof ConnectionFailedFragment));

        // the stand-in now over BLE, never acknowledging: the CON handshake is resent, then dropped
        MotorUnit unit = new MotorUnit(RB_MOTOR, RB_ROBOT).ble();
        unit.setAcknowledging(false);
        // Coupled again as BLE before back, so the retry uses the BLE link.
        host.couple(MotorUnit.ADDRESS, true);
        clickOnly(host, R.id.back);
        assertTrue(host.screen() instanceof ConnectingFragment);
        TosstecApp app = (TosstecApp) host.app;
        // The service first reaches CONNECTED_READY. Only the unanswered CON resends then end in
        // the broken-link screen, and more than one CON received proves they were resent.
        assertTrue(host.runUntil(() -> app.getServiceState().getState() == ConnectionState.CONNECTED_READY));
        assertTrue(advanceUntil(host, () -> host.screen() instanceof ConnectionBrokenFragment));
        assertTrue(unit.received.stream().filter(m -> m.type == MessageType.CON).count() > 1);
        // Back from the broken screen starts a new connect, visible before the service runs.
        clickOnly(host, R.id.back);
        assertTrue(host.screen() instanceof ConnectingFragment);
        host.close();
    }
}
