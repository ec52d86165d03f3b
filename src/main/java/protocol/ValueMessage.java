package protocol;

import com.brinevan.tosstecupdater.TosstecApp;

/**
 * Message with one integer value, often HEX, framed in message.
 */
public class ValueMessage extends Message
{
    public final int value;

    /**
     * Compose a new message from parts.
     *
     * @param fields HEX fields, framed in message.
     */
    ValueMessage(Integer address,
                 MessageType type,
                 boolean isToSend,
                 Object... fields)
    {
        super(address, type, fields);

        int value;
        if (isToSend) {
            // Own id, appended as HEX field.
            value = TosstecApp.getInstance().getServiceState().nextSequence();
            final String hex = Integer.toHexString(value).toUpperCase();
            this.fields.add(hex);
        }
        else if (fields.length != 0) {
            // Last single value.
            final Object raw = fields[fields.length - 1];
            final String string = String.valueOf(raw);
            try {
                value = Integer.parseInt(string, 16);
            } catch (NumberFormatException e) {
                // A non-hex last field gives -1 rather than failing, as does an empty field list.
                value = -1;
            }
        }
        else {
            value = -1;
        }

        this.value = value;
    }

    /**
     * Compose a new message from parts.
     *
     * @param fields HEX fields, framed in message.
     */
    ValueMessage(MessageType type, Object... fields)
    {
        // Outgoing messages use the fixed address 1.
        this(1, type, true, fields);
    }

    /**
     * Compose a new message from parts.
     */
    public static ValueMessage parse(Integer address, MessageType type, String... fields)
    {
        // Copied into an Object array so the varargs constructor gets the fields spread, not one
        // String array.
        final Object[] fieldWrappers = new Object[fields.length];
        System.arraycopy(fields, 0, fieldWrappers, 0, fields.length);
        return new ValueMessage(address, type, false, fieldWrappers);
    }

    /**
     * Compose a new message to send.
     */
    public static ValueMessage create(final MessageType type, final Object... fields)
    {
        return new ValueMessage(type, fields);
    }
}
