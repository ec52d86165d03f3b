/*
 * Robolectric tests that drive TopActivity end to end through an AppHost and a MotorUnit that
 * speaks the device protocol over Robolectric's Bluetooth. The couple and connect helpers put a
 * unit with current firmware behind the coupled address and launch the app up to
 * DeviceHomeFragment. Each test then pushes INF values from the unit or clicks views, and runs the
 * host until the expected screen or overlay shows. Started activities are taken from the
 * application's shadow oldest first, so each nextStarted or assertOpens call consumes one intent,
 * in the order the clicks started them.
 */
package com.brinevan.tosstecupdater.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.TosstecApp;
import com.brinevan.tosstecupdater.service.ConnectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.bluetooth.SettingsStore;
import app.screens.MessageFragment;
import app.screens.NoDeviceFragment;
import device.MotorUnit;
import host.AppHost;
import protocol.CommandMessage.CommandCode;

/** Jobs 13-16: device alerts, the drawer menu, About, permissions and Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    private AppHost host;
    private MotorUnit unit;

    @After
    public void close() {
        // host stays null when a test fails before any AppHost was created, so only a created host
        // is closed.
        if (host != null) {
            host.close();
        }
    }

    /** Couples an up-to-date TT_RB stand-in, reachable over RFCOMM or BLE. */
    private void couple(boolean ble) throws Exception {
        host = new AppHost();
        // Version words are hardware << 24 | firmware << 8 | flags, so version(50, 0x0203, 3) is
        // 0x32020303. Flag bit 0 marks a robot, so the robot's word 0x02010500 is asked for too.
        unit = new MotorUnit(MotorUnit.version(50, 0x0203, 3), MotorUnit.version(2, 0x0105, 0));
        // The flag picks the transport the unit serves, and the same flag goes to couple so the
        // app uses that transport.
        if (ble) {
            unit.ble();
        } else {
            unit.rfcomm();
        }
        host.couple(MotorUnit.ADDRESS, ble);
    }

    private void connect(boolean ble) throws Exception {
        couple(ble);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen() instanceof DeviceHomeFragment));
    }

    private void click(Fragment fragment, int id) {
        // host.run lets the work the click posted run before the caller asserts.
        fragment.requireView().findViewById(id).performClick();
        host.run();
    }

    /** Runs the drawer's slide: Robolectric draws no frames, so its scroll is computed here. */
    private void slide(DrawerLayout drawer) {
        // Ten steps of 100 ms move the clock one second, and computeScroll after each step lets
        // the drawer settle to its position for that time.
        for (int i = 0; i < 10; i++) {
            host.advance(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        host.run();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private Intent nextStarted(String action) {
        // getNextStartedActivity returns null when nothing was started, so a missing intent fails
        // here with a NullPointerException.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void assertOpens(String url) {
        // The mailto link is checked with this too, since it is also a VIEW intent.
        assertEquals(url, nextStarted(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void deviceAlertsOpenTheirOverlaysWithTheToneAndHelp() throws Exception {
        connect(false);
        List<AudioTrack> tones = new ArrayList<>();
        // Robolectric calls this for each write to an AudioTrack, so tones gets the track once per
        // write and its size counts writes.
        ShadowAudioTrack.OnAudioDataWrittenListener written = (track, data, format) -> tones.add(track);
        ShadowAudioTrack.addAudioDataListener(written);
        List<Fragment> overlays = new ArrayList<>();
        // Counts every OverlayFragment attached from here on, so the size check shows how many
        // overlays opened, not just which one is on top.
        host.activity().getSupportFragmentManager().addFragmentOnAttachListener((fm, f) -> {
            if (f instanceof OverlayFragment) {
                overlays.add(f);
            }
        });

        // a brush status of 0 shows nothing; 3 opens its overlay and sounds the tone
        unit.push(CommandCode.RP_BRUSH_STATUS, 0);
        // Both values are pushed before the host runs, and the later overlay count of 1 shows the
        // 0 opened nothing.
        unit.push(CommandCode.RP_BRUSH_STATUS, 3);
        assertTrue(host.runUntil(() -> host.overlay() instanceof BrushStatusFragment));
        assertEquals(1, overlays.size());
        assertEquals(host.app.getString(R.string.brush_status_text, 3), text(host.overlay(), R.id.brush_status_text));
        assertEquals(1, tones.size());
        // This track is checked again below, so the next error's tone is expected from this same
        // AudioTrack playing again.
        AudioTrack tone = tones.get(0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tone.getPlayState());
        click(host.overlay(), R.id.hide);
        assertNull(host.overlay());

        // an error shows its code (the low byte) and plays the tone again
        tone.stop();
        // 0x0107 & 0xFF is 7, so the overlay shows code 7 and its help link asks for page 7.
        unit.push(CommandCode.RP_ERROR, 0x0107);
        assertTrue(host.runUntil(() -> host.overlay() instanceof ErrorInfoFragment));
        Fragment error = host.overlay();
        assertEquals(host.app.getString(R.string.error_code_text, 7), text(error, R.id.error_text));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tone.getPlayState());

        // help asks for the FAQ page in the phone's language, English outside the six
        Locale locale = Locale.getDefault();
        // The default locale is process-wide, and restoring it in finally keeps German or
        // Portuguese from leaking into later tests even when an assert here fails.
        try {
            Locale.setDefault(Locale.GERMAN);
            click(error, R.id.help);
            assertOpens(host.app.getString(R.string.faq_error_url, "de", "7"));
            Locale.setDefault(Locale.forLanguageTag("pt"));
            click(error, R.id.help);
            // Portuguese is outside the supported languages, so the same click falls back to "en".
            assertOpens(host.app.getString(R.string.faq_error_url, "en", "7"));
        } finally {
            Locale.setDefault(locale);
        }

        // an error of 0 still opens its overlay, without the tone
        tone.stop();
        unit.push(CommandCode.RP_ERROR, 0);
        // The error-7 overlay was never hidden, so the wait also needs a different fragment
        // instance, or the old overlay would satisfy it at once.
        assertTrue(host.runUntil(() -> host.overlay() instanceof ErrorInfoFragment && host.overlay() != error));
        assertEquals(host.app.getString(R.string.error_code_text, 0), text(host.overlay(), R.id.error_text));
        // The tone was stopped just above and error 0 does not start it.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tone.getPlayState());
        click(host.overlay(), R.id.hide);
        assertNull(host.overlay());
        // The listener is registered on the shadow class rather than on this test, so it is
        // removed explicitly.
        ShadowAudioTrack.removeAudioDataListener(written);

        // an error that comes while the app is in the background still gets its overlay
        host.stop();
        unit.push(CommandCode.RP_ERROR, 2);
        assertTrue(host.runUntil(() -> host.overlay() instanceof ErrorInfoFragment));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackClosesDrawerThenOverlayThenScreen() throws Exception {
        connect(true);
        TopActivity activity = host.activity();
        // The drawer and its menu entries are in the activity's layout, so they are found through
        // the activity rather than a fragment.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // the toolbar's menu button opens the drawer, a choice closes it
        click(host.screen(), R.id.menu);
        slide(drawer);
        // The drawer opens from the end edge, and without slide it would still be mid-animation
        // here.
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        activity.findViewById(R.id.main_menu_manuals).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertTrue(host.screen() instanceof ManualsFragment);
        click(host.screen(), R.id.open_manual);
        // The manuals_url format is filled with the coupled device's address.
        assertOpens(host.app.getString(R.string.manuals_url, MotorUnit.ADDRESS));

        // entries and screens are parallel arrays. About comes last so it is the current screen
        // for the link and back steps below.
        int[] entries = {R.id.main_menu_connected_device, R.id.main_menu_remote_control,
                R.id.main_menu_status, R.id.main_menu_setup, R.id.main_menu_about};
        Class<?>[] screens = {DeviceHomeFragment.class, RemoteControlFragment.class,
                StatusFragment.class, SetupFragment.class, AboutFragment.class};
        for (int i = 0; i < entries.length; i++) {
            Class<?> screen = screens[i];
            activity.findViewById(entries[i]).performClick();
            // The class name is the failure message, so a failing entry names its screen.
            assertTrue(screen.getSimpleName(), host.runUntil(() -> screen.isInstance(host.screen())));
        }

        int[] links = {R.id.main_menu_spare_parts, R.id.main_menu_faq, R.id.main_menu_videos,
                R.id.main_menu_diagnostic_tool};
        String[] urls = {"https://www.brand.example/Produkt-Kategorie/ersatzteile/",
                "https://www.brand.example/faq/", "https://www.brand.example/videos/",
                "https://www.brand.example/diagnosetool/"};
        for (int i = 0; i < links.length; i++) {
            // These entries start a VIEW intent and leave the screen as it is, About.
            activity.findViewById(links[i]).performClick();
            assertOpens(urls[i]);
        }

        // back: the drawer, then the overlay, then the screen's own back (About to the home page)
        unit.push(CommandCode.RP_ERROR, 4);
        assertTrue(host.runUntil(() -> host.overlay() instanceof ErrorInfoFragment));
        // The drawer is opened over the error overlay, which sits over About.
        click(host.screen(), R.id.menu);
        slide(drawer);
        // The first back only closes the drawer, and the overlay must survive it.
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertTrue(host.overlay() instanceof ErrorInfoFragment);
        // The second back removes the overlay and leaves About in place.
        activity.onBackPressed();
        host.run();
        assertNull(host.overlay());
        assertTrue(host.screen() instanceof AboutFragment);
        // The third back is About's own back, which returns to the home screen.
        activity.onBackPressed();
        assertTrue(host.runUntil(() -> host.screen() instanceof DeviceHomeFragment));

        // add new device forgets the device, disconnects and asks for a new one
        activity.findViewById(R.id.main_menu_add_new_device).performClick();
        TosstecApp app = (TosstecApp) host.app;
        // Both must hold at once: the service back to IDLE and the no-device screen showing.
        assertTrue(host.runUntil(() -> app.getServiceState().getState() == ConnectionState.IDLE
                && host.screen() instanceof NoDeviceFragment));
        // A new SettingsStore over the app context shows the coupling cleared: an empty address
        // and the BLE flag off.
        SettingsStore settings = new SettingsStore(host.app);
        assertEquals("", settings.getMacAddress());
        assertFalse(settings.isBleDevice());
        assertEquals(host.app.getString(R.string.no_device_coupled_new_device), text(host.screen(), R.id.header));
        assertFalse(activity.findViewById(R.id.main_menu_connected_device).isEnabled());
    }

    @Test
    public void aboutShowsTheVersionAndItsFourActions() throws Exception {
        connect(false);
        host.activity().findViewById(R.id.main_menu_about).performClick();
        host.run();
        Fragment about = host.screen();
        assertEquals(host.app.getString(R.string.about_app_vesion, "1.0"), text(about, R.id.app_version));

        click(about, R.id.about_phone);
        // The phone entry uses ACTION_DIAL, so it is checked with nextStarted rather than
        // assertOpens.
        assertEquals("tel:+15555550100", nextStarted(Intent.ACTION_DIAL).getDataString());
        click(about, R.id.about_email);
        assertOpens("mailto:info@brand.example");
        click(about, R.id.about_data_protection);
        assertOpens("https://www.brand.example/privacy-policy/");
        click(about, R.id.about_impressum);
        assertOpens("https://www.brand.example/legal-notice/");

        click(about, R.id.back);
        assertTrue(host.runUntil(() -> host.screen() instanceof DeviceHomeFragment));
    }

    @Test
    public void deniedPermissionsShowTheMessageWhoseHideOpensTheAppSettings() {
        host = new AppHost(false);
        TopActivity activity = host.launch();
        // The shadow keeps the last requestPermissions call with its request code and permission
        // list.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)));

        // Every requested permission is denied, and the request's own code is passed back so the
        // activity matches the result to its request.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        host.run();
        Fragment message = host.overlay();
        assertTrue(message instanceof MessageFragment);
        assertEquals(host.app.getString(R.string.missing_permissions), text(message, R.id.message));

        click(message, R.id.hide);
        // Hiding the message opens the details page for the app's own package and finishes the
        // activity.
        Intent settings = nextStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndConnectsOnceOn() throws Exception {
        couple(false);
        // Bluetooth is off before launch, so the first start finds the adapter disabled.
        shadowOf(host.adapter).setEnabled(false);
        TopActivity activity = host.launch();
        // The activity asks to enable Bluetooth through startActivityForResult while the
        // connecting screen waits.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(host.screen() instanceof ConnectingFragment);

        // The adapter is on before RESULT_OK arrives, so the connection that follows finds it
        // enabled.
        shadowOf(host.adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> host.screen() instanceof DeviceHomeFragment));
    }
}
