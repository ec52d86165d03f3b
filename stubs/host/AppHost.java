package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brinevan.tosstecupdater.app.TopActivity;
import com.brinevan.tosstecupdater.service.TosstecService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.bluetooth.SettingsStore;

/**
 * Stand-in for the Android system around the app under Robolectric: it grants the permissions,
 * switches Bluetooth on, launches TopActivity, starts and stops the app's service for the intents
 * the app sends, and runs the main looper.
 */
public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private ActivityController<TopActivity> activity;
    private ServiceController<TosstecService> service;
    private int startId;

    public AppHost(boolean permissionsGranted) {
        // a run starts like a new process: nothing is left on the service's threads from an earlier one
        TosstecService.serviceHandler.removeCallbacksAndMessages(null);
        TosstecService.tosstecHandler.removeCallbacksAndMessages(null);
        // view animations follow the clock, instead of Robolectric playing each out at once and moving the clock on
        ShadowView.setUseRealViewAnimations(true);
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(adapter).setEnabled(true);
    }

    public AppHost() {
        this(true);
    }

    /** Stores a coupled device, as the app does after a scan. */
    public void couple(String address, boolean ble) {
        SettingsStore settings = new SettingsStore(app);
        settings.setMacAddress(address);
        settings.setBleDevice(ble);
    }

    public TopActivity launch() {
        activity = Robolectric.buildActivity(TopActivity.class).setup();
        run();
        return activity.get();
    }

    public TopActivity activity() {
        return activity.get();
    }

    /** Sends the activity to the background, as the home button does. */
    public void stop() {
        // Unlike Android, which also saves the instance state when the home button sends an
        // activity to the background, this only pauses and stops it.
        activity.pause().stop();
        run();
    }

    public Fragment screen() {
        return activity.get().getHostFragment();
    }

    public Fragment overlay() {
        return activity.get().getSupportFragmentManager()
                .findFragmentById(com.brinevan.tosstecupdater.R.id.overlay_container);
    }

    /** Runs the main looper and hands the started and stopped service intents to the service. */
    public void run() {
        // Android has no such cap: work still posting after 100 rounds waits for the next run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null && service != null) {
                service.destroy();
                service = null;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                if (stopped == null) {
                    return;
                }
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(TosstecService.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Runs until the condition holds, letting the service's threads work; false on time-out. */
    public boolean runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(5);
        }
        return false;
    }

    /** Moves the clock on, firing the app's timers, and runs. */
    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        sleep(50);
        run();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Destroys the activity and the service, so no receiver outlives the run. */
    public void close() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        run();
        sleep(50);
        // the idle service stops itself after 2 s, as on a phone, so no stop is left for a later one
        advance(Duration.ofSeconds(3));
        if (service != null) {
            service.destroy();
        }
        run();
        ShadowView.setUseRealViewAnimations(false);
    }
}
