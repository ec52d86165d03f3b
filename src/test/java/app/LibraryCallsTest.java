/*
 * Robolectric tests that run the app's small helpers on the JVM with Android classes. They cover
 * colour conversion and blending, interpolation, a property that fades a group's children, chunk
 * slicing and packet building, and the LED indicator's states and blink timing. The LED test
 * drives time through idle, which moves the main looper's clock forward so that delayed blink
 * toggles run.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brinevan.tosstecupdater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.anim.AnimUtils;
import app.anim.ChildrenAlphaProperty;
import app.led.LedIndicator;
import app.led.LedIndicator.LedState;
import app.protocol.DefaultChunkExtractor;
import app.protocol.Packet;
import app.protocol.PacketBuilder;
import color.ColorMath;

/**
 * The library calls that no screen uses.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Test
    public void colorMath() {
        double[] xyz = new double[3];
        // Each colour must survive a round trip through XYZ and back unchanged, including both
        // extremes and two mixed colours.
        for (int color : new int[] {Color.WHITE, Color.BLACK, 0xFF336699, 0xFFFF8000}) {
            ColorMath.colorToXyz(color, xyz);
            assertEquals(Integer.toHexString(color), color, ColorMath.xyzToRgb(xyz[0], xyz[1], xyz[2]));
        }
        assertEquals(1.0, ColorMath.luminance(Color.WHITE), 1e-6);
        assertEquals(0.0, ColorMath.luminance(Color.BLACK), 1e-6);

        // An opaque first colour hides the second; half-transparent red over opaque blue gives an
        // even mix, 0x80 red and 0x7F blue, fully opaque.
        assertEquals(0xFF336699, ColorMath.blendColors(0xFF336699, Color.RED));
        assertEquals(0xFF80007F, ColorMath.blendColors(0x80FF0000, 0xFF0000FF));
        // Two half-transparent layers combine to about 128 + 128 × 127/255 ≈ 192 alpha.
        assertEquals(192, Color.alpha(ColorMath.blendColors(0x80FFFFFF, 0x80000000)));
        assertEquals(0, ColorMath.blendColors(0x00FFFFFF, 0x00FFFFFF));

        assertEquals(0x80336699, ColorMath.withAlpha(0xFF336699, 0x80));
        // Alpha values just outside 0 to 255 must throw.
        for (int alpha : new int[] {-1, 256}) {
            try {
                ColorMath.withAlpha(Color.RED, alpha);
                fail("alpha " + alpha + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void animUtils() {
        assertEquals(2.5f, AnimUtils.lerp(0, 10, 0.25f), 1e-6f);
        // Below the 0.2 to 0.6 window the result stays at the start value and above it at the end
        // value; 0.4, the middle of the window, gives 5.
        assertEquals(0f, AnimUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.1f), 0f);
        assertEquals(10f, AnimUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.7f), 0f);
        assertEquals(5f, AnimUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.4f), 1e-5f);
        // 0.25 of 10 is 2.5, which comes out as 3.
        assertEquals(3, AnimUtils.lerpInt(0, 10, 0.25f));
    }

    @Test
    public void childrenAlphaProperty() {
        FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication());
        group.addView(new View(group.getContext()));
        group.addView(new View(group.getContext()));
        assertEquals(1f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);

        // Setting the value spreads it to each child, while the group's own alpha stays 1.
        ChildrenAlphaProperty.CHILDREN_ALPHA.set(group, 0.25f);
        assertEquals(0.25f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);
        assertEquals(0.25f, group.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.25f, group.getChildAt(1).getAlpha(), 0f);
        assertEquals(1f, group.getAlpha(), 0f);
    }

    @Test
    public void chunksAndPackets() {
        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        DefaultChunkExtractor extractor = new DefaultChunkExtractor();
        // Chunk 1 of size 4 starts at byte 4, and chunk 2 is the two-byte tail; chunk 3 would
        // start at 12, past the end, so it is null.
        assertArrayEquals(new byte[] {4, 5, 6, 7}, extractor.extractChunk(data, 1, 4));
        assertArrayEquals(new byte[] {8, 9}, extractor.extractChunk(data, 2, 4));
        assertNull(extractor.extractChunk(data, 3, 4));

        // The builder's buffer has no writer, so each build is an empty packet of its own array.
        PacketBuilder builder = new PacketBuilder();
        Packet first = builder.build();
        Packet second = builder.build();
        assertEquals(0, first.getData().length);
        assertNotSame(first.getData(), second.getData());
    }

    @Test
    public void ledIndicator() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        LedIndicator led = new LedIndicator(view, LedIndicator.LedColor.GREEN);

        // Code 4 and a negative code both map to OFF.
        assertEquals(LedState.OFF, LedState.fromCode(4));
        assertEquals(LedState.OFF, LedState.fromCode(-1));
        led.refresh();
        // OFF dims the image to alpha 48, while a lit LED is fully opaque at 255.
        assertEquals(48, view.getImageAlpha());
        assertEquals(R.drawable.led_green, shadowOf(view.getDrawable()).getCreatedFromResId());
        led.setStateCode(1);
        assertEquals(255, view.getImageAlpha());
        // Code 7 also turns the LED off.
        led.setStateCode(7);
        assertEquals(48, view.getImageAlpha());

        // Slow blink: lit for 1 s, then dark for 1 s.
        led.setStateCode(2);
        assertEquals(255, view.getImageAlpha());
        idle(999);
        assertEquals(255, view.getImageAlpha());
        idle(1);
        assertEquals(48, view.getImageAlpha());
        // The same state again keeps the phase and the timer.
        idle(500);
        led.setState(LedState.BLINK_SLOW);
        assertEquals(48, view.getImageAlpha());
        idle(500);
        assertEquals(255, view.getImageAlpha());

        // Fast blink starts lit and toggles every 200 ms.
        led.setStateCode(3);
        idle(200);
        assertEquals(48, view.getImageAlpha());
        idle(200);
        assertEquals(255, view.getImageAlpha());

        // After stopBlink the LED stays at its last alpha, here lit, for a full second.
        led.stopBlink();
        idle(1000);
        assertEquals(255, view.getImageAlpha());

        // A view not yet in a window has no handler: the blink waits and starts once it is shown.
        ImageView detached = new ImageView(activity);
        LedIndicator early = new LedIndicator(detached, LedIndicator.LedColor.RED);
        early.setStateCode(3);
        early.stopBlink();
        early.refresh();
        activity.setContentView(detached);
        idle(200);
        // 200 ms after the view is shown, the first fast-blink toggle has darkened it.
        assertEquals(48, detached.getImageAlpha());
    }

    /**
     * Advances Robolectric's paused main looper by the given time, running every task that falls
     * due within it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
