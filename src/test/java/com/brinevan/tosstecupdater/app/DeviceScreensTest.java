/*
 * Exercises the home, remote control, status, setup and wall details screens by clicking and
 * touching their views after connecting to a MotorUnit over BLE. connect() builds a fresh AppHost
 * for a flags value, which picks the device variant, and waits for the home page. The host and
 * unit fields are shared by the helpers and closed after each test. Replies are set up with the
 * unit's hold() and sent unasked with push(). values() and commands() read back what the app sent,
 * so tests check both the shown text and the exact commands in order.
 */
package com.brinevan.tosstecupdater.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static protocol.CommandMessage.CommandCode.*;
import static protocol.CommandMessage.CommandType.*;

import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import bluetooth.TonePlayer;
import device.MotorUnit;
import host.AppHost;
import protocol.CommandMessage;
import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;

/** Jobs 8 to 12: the device screens, opened as a user would, linked to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    private AppHost host;
    private MotorUnit unit;

    /** Launches up to the home page of a stand-in of that variant. */
    private void connect(int flags) {
        // Closing the previous host lets one test switch variants, as several here do.
        if (host != null) {
            host.close();
        }
        host = new AppHost();
        // Only the flags vary. The robot word is always hardware 2, firmware 1.05, whether or not
        // the variant shows a robot.
        unit = new MotorUnit(MotorUnit.version(50, 0x0203, flags), MotorUnit.version(2, 0x0105, 0)).ble();
        host.couple(MotorUnit.ADDRESS, true);
        host.launch();
        waitFor(() -> host.screen() instanceof DeviceHomeFragment);
    }

    @After
    public void close() {
        host.close();
    }

    private View view(int id) {
        return host.screen().getView().findViewById(id);
    }

    /** A TextView's text or a ParamValueView's value. */
    private String text(int id) {
        View v = view(id);
        // A ParamValueView is not itself a TextView; its value is the child with id value.
        return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.value))).getText().toString();
    }

    private int shown(int id) {
        return view(id).getVisibility();
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    private void touch(int id, int action) {
        // The event has zero times and position, so only the action reaches the view's touch
        // handling.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private int alpha(int id) {
        // The LED images show state by alpha; in these tests 255 is lit and 48 is dark.
        return ((ImageView) view(id)).getImageAlpha();
    }

    private List<Integer> modeLeds() {
        // Same order as the LED fields in the status push: auto, wall, fast, super.
        return Arrays.asList(alpha(R.id.mode_auto_led), alpha(R.id.mode_wall_led), alpha(R.id.mode_fast_led),
                alpha(R.id.mode_super_led));
    }

    private void waitFor(BooleanSupplier condition) {
        assertTrue(host.runUntil(condition));
    }

    private void waitText(int id, String text) {
        waitFor(() -> text(id).equals(text));
    }

    /** Lets the exchange go on, to check nothing more is sent. */
    private void settle() {
        // Twenty rounds of run and a 10 ms sleep, about 200 ms of real time, give a held button's
        // repeat the chance to send more.
        for (int i = 0; i < 20; i++) {
            host.run();
            AppHost.sleep(10);
        }
    }

    private List<Long> values(CommandType type, CommandCode code) {
        // The values of the matching commands, in the order the unit received them.
        return unit.received.stream().filter(m -> m instanceof CommandMessage).map(m -> (CommandMessage) m)
                .filter(c -> c.getType() == type && c.getCode() == code).map(CommandMessage::getValue)
                .collect(Collectors.toList());
    }

    /** Whether the remote control's click tone plays; stops it. */
    private boolean tonePlayed() throws Exception {
        // Reads RemoteControlFragment's private clickTone and that TonePlayer's private track by
        // reflection, so renaming either field breaks this helper.
        Field tone = RemoteControlFragment.class.getDeclaredField("clickTone");
        Field track = TonePlayer.class.getDeclaredField("track");
        tone.setAccessible(true);
        track.setAccessible(true);
        AudioTrack audio = (AudioTrack) track.get(tone.get(host.screen()));
        boolean playing = audio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        // Stopping the track makes the next call report only a new play.
        audio.stop();
        return playing;
    }

    private void openSetup() {
        click(R.id.home_robot);
        // The setup click runs only the main looper, so the screen is checked before any reply
        // enables its controls.
        view(R.id.home_setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homePageShowsVariantVersionAndRobotPanel() {
        // Flags 3 give the variant with a robot, its own picture and a two-part version.
        connect(3);
        assertEquals(host.app.getString(R.string.model_variant_tt_rb), text(R.id.model_variant));
        assertEquals(R.drawable.picture_machine_tt_rb,
                shadowOf(((ImageView) view(R.id.machine)).getDrawable()).getCreatedFromResId());
        assertEquals("V2.03/1.05", text(R.id.current_version));
        assertEquals(View.GONE, shown(R.id.home_robot_panel));
        click(R.id.home_robot);
        assertEquals(View.VISIBLE, shown(R.id.home_robot_panel));

        // back from status and setup opened on the panel shows it open
        for (int entry : new int[] {R.id.home_status, R.id.home_setup}) {
            // Each round starts on home with the panel open, because back returns with it still
            // open.
            click(entry);
            assertFalse(host.screen() instanceof DeviceHomeFragment);
            click(R.id.back);
            assertEquals(View.VISIBLE, shown(R.id.home_robot_panel));
        }

        // Flags 4 give the other variant: no robot entry and only the motor version, although the
        // unit still reports a robot word.
        connect(4);
        assertEquals(host.app.getString(R.string.model_variant_tt_sr), text(R.id.model_variant));
        assertEquals("V2.03", text(R.id.current_version));
        assertEquals(View.GONE, shown(R.id.home_robot));
    }

    @Test
    public void remoteControlSendsCommandsAndShowsLeds() throws Exception {
        connect(3);
        click(R.id.home_remote_control);
        // Opening remote control asks for the LED states exactly once.
        waitFor(() -> values(GET, RP_LED_STATUS).size() == 1);
        // auto 3 (fast blink), wall 0 (off), fast 1 (on), super 2 (slow blink)
        unit.push(RP_LED_STATUS, 0b10_01_00_11);
        // Right after the push, fast-blinking auto and slow-blinking super are both lit. 200 ms
        // later auto has gone dark while super has not yet changed.
        waitFor(() -> alpha(R.id.mode_fast_led) == 255);
        assertEquals(Arrays.asList(255, 48, 255, 255), modeLeds());
        host.advance(Duration.ofMillis(200));
        assertEquals(Arrays.asList(48, 48, 255, 255), modeLeds());

        click(R.id.mode_wall);
        assertTrue(tonePlayed());
        // A press sends that side's fall command and plays the tone; the release sends the
        // matching rise.
        for (int side : new int[] {R.id.control_left, R.id.control_right}) {
            touch(side, MotionEvent.ACTION_DOWN);
            assertTrue(tonePlayed());
            touch(side, MotionEvent.ACTION_UP);
        }
        // Five EXE commands: wall mode plus one fall and one rise per side, in the order done.
        waitFor(() -> unit.commands(EXE).size() == 5);
        assertEquals(Arrays.asList(RX_WALL_CLEAN, RX_LEFT_FALL, RX_LEFT_RISE, RX_RIGHT_FALL, RX_RIGHT_RISE),
                unit.commands(EXE));

        // an error lights the error LED; the next command clears it
        unit.push(RP_ERROR, 3);
        waitFor(() -> alpha(R.id.error_led) == 255);
        // The error LED goes dark at the click itself, without host.run, and the tone plays.
        view(R.id.start_stop).performClick();
        assertEquals(48, alpha(R.id.error_led));
        assertTrue(tonePlayed());

        // TT_BS_PLUS: robot panel, none of these controls
        connect(1);
        // Flags 1 keep the robot entry but hide the mode, side, wall-mount and limit controls in
        // remote control.
        assertEquals(View.VISIBLE, shown(R.id.home_robot));
        click(R.id.home_remote_control);
        for (int id : new int[] {R.id.mode_auto, R.id.mode_wall, R.id.mode_fast, R.id.mode_super, R.id.mode_fast_led,
                R.id.control_left, R.id.control_right, R.id.wall_mount, R.id.limit}) {
            assertEquals(View.INVISIBLE, shown(id));
        }

        // opened with no device, as after a restart, it hands over to the connecting screen
        host.close();
        host = new AppHost();
        host.couple("", false);
        // The remote-control fragment is shown directly, with no connection, and must hand over to
        // the connecting screen.
        host.launch().showFragment(new RemoteControlFragment());
        waitFor(() -> host.screen() instanceof ConnectingFragment);
    }

    @Test
    public void statusShowsWordsTimesRefreshAndErrorHistory() {
        connect(3);
        // Session 3725 s is 1 h 2 min 5 s and brush 90000 s is 25 h, shown without wrapping at 24
        // h. Each history entry carries its index in the top byte and its code, 7 or 12, in the
        // low bits.
        unit.hold(RP_STATUS_ROBOT, 0x02030405L).hold(RP_TIME_SESSION, 3725).hold(RP_TIME_BRUSH, 90000)
                .hold(RP_ERROR_HIST, 1L << 24 | 7).hold(RP_ERROR_HIST, 2L << 24 | 12);
        click(R.id.home_robot);
        click(R.id.home_status);
        // History is read by index: GETs for 1, 2 and 3, each with the index in the top byte.
        waitFor(() -> values(GET, RP_ERROR_HIST).size() == 3);
        // shows once the last history reply is handled
        unit.push(RP_TIME_RECENT, 59);
        waitText(R.id.status_last_running_time, "00:00:59");
        // The held status word gives wall step 4 as running and floor step 5 as next.
        assertEquals(host.app.getString(R.string.status_cleaning_wall, 4), text(R.id.status_running));
        assertEquals(host.app.getString(R.string.status_cleaning_floor, 5), text(R.id.status_next_step));
        assertEquals("01:02:05", text(R.id.status_actual_running_time));
        assertEquals("25:00:00", text(R.id.status_total_running_time));
        // entries 1 and 2; the zero id of entry 3 ends it
        assertEquals(Arrays.asList(1L << 24, 2L << 24, 3L << 24), values(GET, RP_ERROR_HIST));
        ViewGroup items = (ViewGroup) view(R.id.items_parent);
        // Children 1 and 2 hold the two entries, with code 7 padded to 07.
        assertEquals(3, items.getChildCount());
        assertEquals("07", ((TextView) items.getChildAt(1).findViewById(R.id.error_code)).getText().toString());
        assertEquals(View.GONE, shown(R.id.no_errors));

        // the times are asked again every 10 s
        unit.hold(RP_TIME_SESSION, 3726).hold(RP_TIME_BRUSH, 90001);
        // Ten seconds of clock time trigger the next time requests, which the newly held values
        // answer.
        host.advance(Duration.ofSeconds(10));
        waitText(R.id.status_actual_running_time, "01:02:06");
        waitText(R.id.status_total_running_time, "25:00:01");

        // The info button of the entry with code 12 opens an overlay with that code's text.
        items.getChildAt(2).findViewById(R.id.error_info).performClick();
        host.run();
        assertEquals(host.app.getString(R.string.error_code_text, 12),
                ((TextView) host.overlay().getView().findViewById(R.id.error_text)).getText().toString());

        // an error reloads the screen, now with no history
        unit.hold(RP_ERROR_HIST, 1L << 24);
        // The pushed error reloads the screen. History now ends after one more GET, so only child
        // 0 stays and the no-errors text shows.
        unit.push(RP_ERROR, 5);
        waitFor(() -> values(GET, RP_ERROR_HIST).size() == 4);
        // The reload again waits for the recent-time push before showing, as on first opening.
        unit.push(RP_TIME_RECENT, 60);
        waitText(R.id.status_last_running_time, "00:01:00");
        assertEquals(1, items.getChildCount());
        assertEquals(View.VISIBLE, shown(R.id.no_errors));
    }

    @Test
    public void setupSetsValuesWithinRangeAndOpensInfoAndWallDetails() {
        connect(3);
        // A held wall count of 16 is the upper bound, and rectangular 1 checks its switch.
        unit.hold(RP_WALL_COUNT, 16).hold(RP_RECTANGULAR, 1);
        openSetup();
        // These controls stay disabled until their values arrive.
        assertFalse(view(R.id.wall_count_inc).isEnabled());
        assertFalse(view(R.id.plateau_switch).isEnabled());
        waitFor(() -> view(R.id.plateau_switch).isEnabled() && view(R.id.rectangle_pool_switch).isEnabled()
                && view(R.id.wall_count_inc).isEnabled());
        assertEquals("16", text(R.id.wall_count));
        assertTrue(((CompoundButton) view(R.id.rectangle_pool_switch)).isChecked());
        assertFalse(((CompoundButton) view(R.id.plateau_switch)).isChecked());

        // no SET above 16 or below 1
        click(R.id.wall_count_inc);
        // At 16 the plus click sends nothing and minus sends 15. At 1 minus sends nothing and plus
        // sends 2, so exactly 15 and 2 are sent.
        click(R.id.wall_count_dec);
        waitText(R.id.wall_count, "15");
        unit.push(RP_WALL_COUNT, 1);
        waitText(R.id.wall_count, "1");
        click(R.id.wall_count_dec);
        click(R.id.wall_count_inc);
        waitText(R.id.wall_count, "2");
        assertEquals(Arrays.asList(15L, 2L), values(SET, RP_WALL_COUNT));

        // a switch sends SET once and waits for the reply
        view(R.id.plateau_switch).performClick();
        // The switch is disabled at once after the click and stays so until the reply arrives.
        assertFalse(view(R.id.plateau_switch).isEnabled());
        waitFor(() -> view(R.id.plateau_switch).isEnabled());
        assertTrue(((CompoundButton) view(R.id.plateau_switch)).isChecked());
        assertEquals(Arrays.asList(1L), values(SET, RP_PLATEAU));

        // Each info button shows its text in an overlay, which is hidden again before the next
        // one.
        int[][] infos = {{R.id.rectangle_pool_info, R.string.info_rectangle_pool}, {R.id.plateau_info, R.string.info_plateau}};
        for (int[] info : infos) {
            click(info[0]);
            ViewGroup overlay = (ViewGroup) host.overlay().getView();
            assertEquals(host.app.getString(info[1]), ((TextView) overlay.getChildAt(0)).getText().toString());
            overlay.findViewById(R.id.hide).performClick();
            host.run();
        }

        // wall details gets the count, bounding the wall
        click(R.id.wall_details);
        // With 2 walls, the wall number stops at 2 despite two increments.
        click(R.id.wall_number_inc);
        click(R.id.wall_number_inc);
        assertEquals("2", text(R.id.wall_number));
    }

    @Test
    public void wallDetailsShowsChosenWallAndStepsWhileHeld() {
        connect(3);
        // Heights step by 0.02, so wall 1's value 2 shows 0.04. Back ride steps by 0.05, so 252
        // shows 12.60. The held length reply puts wall 1's length limit on Auto.
        unit.hold(RP_WALL_COUNT, 2).hold(RP_WALL_HEIGHT, 1L << 24 | 2).hold(RP_WALL_LENGTH, 1L << 24 | 1 << 8 | 7)
                .hold(RP_WALL_HEIGHT, 2L << 24 | 30).hold(RP_BACK_RIDE, 252);
        openSetup();
        waitText(R.id.wall_count, "2");
        click(R.id.wall_details);
        waitText(R.id.wall_back_ride, "12.60");
        assertEquals("0.04", text(R.id.wall_height_limit));
        assertEquals(View.VISIBLE, shown(R.id.wall_length_limit_auto_on));
        assertEquals(View.INVISIBLE, shown(R.id.wall_length_limit));

        // a reply for wall 2 is ignored on wall 1
        unit.push(RP_WALL_HEIGHT, 2L << 24 | 30);
        // The wall 2 height push leaves wall 1 at 0.04, while the back ride push, which has no
        // wall field, updates the display to 12.65.
        unit.push(RP_BACK_RIDE, 253);
        waitText(R.id.wall_back_ride, "12.65");
        assertEquals("0.04", text(R.id.wall_height_limit));

        // held minus steps again on each reply, not below 0 (0xFF would be Auto)
        touch(R.id.wall_height_limit_dec, MotionEvent.ACTION_DOWN);
        // Held down from 2, it sends 1 and then 0, each with wall 1 in the top byte.
        waitText(R.id.wall_height_limit, "0.00");
        settle();
        touch(R.id.wall_height_limit_dec, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList(1L << 24 | 1, 1L << 24), values(SET, RP_WALL_HEIGHT));
        // a release stops the repeat
        touch(R.id.wall_height_limit_inc, MotionEvent.ACTION_DOWN);
        // Released at once, it steps only once to 1 (0.02), so three height SETs in all.
        touch(R.id.wall_height_limit_inc, MotionEvent.ACTION_UP);
        waitText(R.id.wall_height_limit, "0.02");
        settle();
        assertEquals(3, values(SET, RP_WALL_HEIGHT).size());

        // back ride likewise, not past 255
        touch(R.id.wall_back_ride_inc, MotionEvent.ACTION_DOWN);
        // Held from 253, it sends 254 and 255, shown as 12.75, and then no more.
        waitText(R.id.wall_back_ride, "12.75");
        settle();
        touch(R.id.wall_back_ride_inc, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList(254L, 255L), values(SET, RP_BACK_RIDE));

        // wall 2 shows its own limits; Auto switches auto on, and again sets the last limit minus one
        click(R.id.wall_number_inc);
        // Wall 2's held height of 30 shows as 0.60, with its length Auto off.
        waitText(R.id.wall_height_limit, "0.60");
        assertEquals(View.INVISIBLE, shown(R.id.wall_length_limit_auto_on));
        click(R.id.wall_height_limit_auto);
        waitFor(() -> shown(R.id.wall_height_limit_auto_on) == View.VISIBLE);
        assertEquals(View.INVISIBLE, shown(R.id.wall_height_limit));
        click(R.id.wall_height_limit_auto);
        // Turning Auto off sets 29, one below the last limit of 30, which shows as 0.58.
        waitText(R.id.wall_height_limit, "0.58");
        assertEquals(View.INVISIBLE, shown(R.id.wall_height_limit_auto_on));
    }
}
