package protocol;

/**
 * Device addressed by update messages.
 */
public enum DeviceKind
{
    /**
     * Motor device.
     */
    MOT,

    /**
     * Central device (robot)
     */
    ROB,
}
