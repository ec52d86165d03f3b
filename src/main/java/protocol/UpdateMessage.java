package protocol;

/**
 * Update message, used to update micro-controllers firmware.
 */
public class UpdateMessage extends Message
{
    public final DeviceKind device;
    public final Keyword command;
    public final String hexValue;

    /**
     * Create an update message without value.
     * See {@link UpdateMessage} for more details.
     */
    public UpdateMessage(final DeviceKind device, final Keyword command)
    {
        this(device, command, null);
    }

    /**
     * Create an update message.
     * See {@link UpdateMessage} for more details.
     *
     * @param hexValue Optional HEX value.
     */
    public UpdateMessage(final DeviceKind device,
                         final Keyword command,
                         final String hexValue)
    {
        // UPD has no address; a null command or value is dropped from the fields.
        super(null, MessageType.UPD, device, command, hexValue);
        this.device = device;
        this.command = command;
        this.hexValue = hexValue;
    }

    /**
     * Compose a new update message from parts.
     */
    public static UpdateMessage parse(String... fields)
    {
        final int length = fields.length;

        // A single field gives a message with a device and a null command.
        if (length == 0) {
            return null;
        }
        DeviceKind device;
        Keyword command = null;
        String hexValue = null;
        try {
            // valueOf needs exact upper-case names; any unknown name returns null for the whole
            // message.
            device = DeviceKind.valueOf(fields[0]);
            if (length >= 2) {
                command = Keyword.valueOf(fields[1]);
                if (length >= 3) {
                    hexValue = fields[2];
                }
            }
        } catch (IllegalArgumentException e) {
            // invalid string
            return null;
        }
        return new UpdateMessage(device, command, hexValue);
    }

    /**
     * Optional HEX value, as {@link Long}.
     */
    public Long hexValue()
    {
        try {
            // A null or non-hex value returns null instead of throwing.
            return Long.parseLong(hexValue, 16);
        } catch (Exception ignored) {
            return null;
        }
    }
}
