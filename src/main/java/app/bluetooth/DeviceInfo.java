/*
 * Holds what the app knows about one connected device. The Bluetooth device and the BLE flag are
 * fixed at construction; the motor and robot firmware versions, brush and LED status, robot
 * presence and model variant are filled in later through setters. Until they are set, the numbers
 * read 0, hasRobot is false and the variant is null. The nested enum maps capability bits to a
 * model variant that carries its name string and picture.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.brinevan.tosstecupdater.R;

public class DeviceInfo {

    public enum ModelVariant {
        TT_BS(R.string.model_variant_tt_bs, R.drawable.picture_machine_tt_bs),
        TT_BS_PLUS(R.string.model_variant_tt_bs_plus, R.drawable.picture_machine_tt_bs_plus),
        TT_RB(R.string.model_variant_tt_rb, R.drawable.picture_machine_tt_rb),
        TT_SR(R.string.model_variant_tt_sr, R.drawable.picture_machine_tt_sr);

        public final int nameRes;
        public final int imageRes;

        ModelVariant(int nameRes, int imageRes) {
            this.nameRes = nameRes;
            this.imageRes = imageRes;
        }

        /**
         * Checks run in order on the low three bits. If bits 0 and 2 are both clear, the result is
         * TT_BS whatever bit 1 is (2 → TT_BS). Exactly 1 gives TT_BS_PLUS and exactly 3 gives
         * TT_RB. Otherwise bit 2 set gives TT_SR (5 or 6 → TT_SR). Higher bits are ignored, so 9
         * behaves like 1.
         */
        public static ModelVariant fromBits(long bits) {
            if ((bits & 5) == 0) {
                return TT_BS;
            } else if ((bits & 7) == 1) {
                return TT_BS_PLUS;
            } else if ((bits & 7) == 3) {
                return TT_RB;
            } else if ((bits & 4) != 0) {
                return TT_SR;
            }
            return null;
        }

        /**
         * Only TT_RB and TT_BS_PLUS offer the robot's status and setup screens.
         */
        public boolean hasRobotScreens() {
            return this == TT_RB || this == TT_BS_PLUS;
        }
    }

    private final BluetoothDevice device;
    private final boolean ble;
    private long motorVersion;
    private boolean hasRobot;
    private long robotVersion;
    private long brushStatus;
    private long ledStatus;
    /**
     * Stays null until setModelVariant is called, so readers of getModelVariant must handle a
     * missing variant.
     */
    private ModelVariant modelVariant;

    public DeviceInfo(BluetoothDevice device, boolean ble) {
        this.device = device;
        this.ble = ble;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public long getBrushStatus() {
        return brushStatus;
    }

    public long getLedStatus() {
        return ledStatus;
    }

    public ModelVariant getModelVariant() {
        return modelVariant;
    }

    public long getMotorVersion() {
        return motorVersion;
    }

    public long getRobotVersion() {
        return robotVersion;
    }

    public boolean isBle() {
        return ble;
    }

    public boolean hasRobot() {
        return hasRobot;
    }

    public void setBrushStatus(long brushStatus) {
        this.brushStatus = brushStatus;
    }

    public void setLedStatus(long ledStatus) {
        this.ledStatus = ledStatus;
    }

    public void setModelVariant(ModelVariant modelVariant) {
        this.modelVariant = modelVariant;
    }

    public void setMotorVersion(long motorVersion) {
        this.motorVersion = motorVersion;
    }

    public void setHasRobot(boolean hasRobot) {
        this.hasRobot = hasRobot;
    }

    public void setRobotVersion(long robotVersion) {
        this.robotVersion = robotVersion;
    }
}
