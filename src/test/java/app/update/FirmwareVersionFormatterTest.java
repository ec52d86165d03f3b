/*
 * Checks FirmwareVersionFormatter's version texts and its outdated, too-new and hardware checks
 * against the app's resources. The checks use version words that version() builds from hardware,
 * firmware and flag fields. Formatting takes either raw firmware numbers or a DeviceInfo holding a
 * motor word and a robot word. Each check compares one motor word with one robot word, where 0
 * means there is no robot.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.DeviceInfo;

/**
 * The firmware version rules against the app's resources: firmware motor 0x0203, robot 0x0105,
 * hardware motor 50, robot 2.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionFormatterTest {

    /**
     * The real application context, so the checks read the app's own version and hardware
     * resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A reported version word: hardware from bit 24, firmware in bits 8-23, flags in bits 0-7. */
    private static long version(long hardware, int firmware, int flags) {
        // Example: version(50, 0x0203, 3) is 0x32000000 | 0x020300 | 0x03, which is 0x32020303.
        return (hardware << 24) | (firmware << 8) | flags;
    }

    @Test
    public void versionTexts() {
        // The high byte of the firmware is the major number and the low byte prints as two decimal
        // digits, so 0x0203 gives V2.03 and 0x010A gives 1.10, since 0x0A is 10. A second argument
        // of 0 leaves off the robot part.
        assertEquals("V2.03", FirmwareVersionFormatter.formatVersion(0x0203, 0));
        assertEquals("V2.03/1.10", FirmwareVersionFormatter.formatVersion(0x0203, 0x010A));

        // Only the two version words set below feed formatVersionInfo, and it prints neither their
        // hardware nor their flag fields.
        DeviceInfo info = new DeviceInfo(null, false);
        info.setMotorVersion(version(50, 0x0203, 3));
        info.setRobotVersion(version(2, 0x0105, 0));
        assertEquals("V2.03/1.05", FirmwareVersionFormatter.formatVersionInfo(info));
        // A robot word of 0 means no robot, so only the motor part is printed.
        info.setRobotVersion(0);
        assertEquals("V2.03", FirmwareVersionFormatter.formatVersionInfo(info));
    }

    @Test
    public void firmwareOutdatedAndTooNew() {
        long motor = version(50, 0x0203, 3);
        long robot = version(2, 0x0105, 0);
        // The exact target versions are neither outdated nor too new. Each case below moves one
        // firmware by one step: 0x0202 or 0x0104 is one below, 0x0204 or 0x0106 one above.
        assertFalse(FirmwareVersionFormatter.isFirmwareOutdated(context, motor, robot));
        assertFalse(FirmwareVersionFormatter.isFirmwareTooNew(context, motor, robot));

        assertTrue(FirmwareVersionFormatter.isFirmwareOutdated(context, version(50, 0x0202, 3), robot));
        assertTrue(FirmwareVersionFormatter.isFirmwareOutdated(context, motor, version(2, 0x0104, 0)));
        assertTrue(FirmwareVersionFormatter.isFirmwareTooNew(context, version(50, 0x0204, 3), robot));
        assertTrue(FirmwareVersionFormatter.isFirmwareTooNew(context, motor, version(2, 0x0106, 0)));

        // No robot (0): only the motor counts.
        assertFalse(FirmwareVersionFormatter.isFirmwareOutdated(context, motor, 0));
        assertFalse(FirmwareVersionFormatter.isFirmwareTooNew(context, motor, 0));
    }

    @Test
    public void hardwareCompatible() {
        long robot = version(2, 0x0105, 0);
        // Motor hardware 50 and robot hardware 2 are the expected values.
        assertTrue(FirmwareVersionFormatter.isHardwareCompatible(context, version(50, 0x0203, 3), robot));
        // Motor hardware below 50 counts as 50; above it does not match.
        assertTrue(FirmwareVersionFormatter.isHardwareCompatible(context, version(12, 0x0203, 3), robot));
        assertFalse(FirmwareVersionFormatter.isHardwareCompatible(context, version(51, 0x0203, 3), robot));
        // Robot 0 is no robot part; a robot of another hardware does not match.
        assertTrue(FirmwareVersionFormatter.isHardwareCompatible(context, version(50, 0x0203, 0), 0));
        // Robot hardware 3 differs from the expected 2, so the pair is rejected.
        assertFalse(FirmwareVersionFormatter.isHardwareCompatible(context, version(50, 0x0203, 3),
                version(3, 0x0105, 0)));
    }
}
