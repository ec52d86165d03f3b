package protocol;

/**
 * Message containing only one hex value parsed.
 */
public class AckMessage extends Message
{
    public final int value;

    private AckMessage(Integer address, int value)
    {
        // The value is reframed as upper-case hex, so parsing "0a" encodes back as "A".
        super(address, MessageType.ACK, Integer.toHexString(value).toUpperCase());
        this.value = value;
    }

    public static AckMessage parse(Integer address, String... fields)
    {
        // Only an addressed message with exactly one field is accepted; anything else yields null.
        if (address != null && fields.length == 1) {
            final int code;
            try {
                code = Integer.parseInt(fields[0], 16);
            } catch (NumberFormatException e) {
                return null;
            }

            return new AckMessage(address, code);
        }
        else {
            return null;
        }
    }

    /**
     * Compose a new message from parts.
     *
     * @param value HEX value, framed in message.
     */
    public static AckMessage of(final Integer address, int value)
    {
        return new AckMessage(address, value);
    }
}
