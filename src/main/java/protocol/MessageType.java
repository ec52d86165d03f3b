package protocol;

/**
 * Message types definitions, written by {@link #name()}
 * in Bluetooth protocol.
 * <p/>
 * All messages begin with exclamation sign and end with a checksum field.
 */
public enum MessageType
{
    /**
     * Firmware update message, see {@link UpdateMessage}.
     */
    UPD,

    /**
     * Message with a HEX value, see {@link ValueMessage}.
     */
    CON,

    /**
     * Acknowledgement with a HEX value, see {@link AckMessage}.
     */
    ACK,

    /**
     * Message with a HEX value, see {@link ValueMessage}.
     */
    POLL,

    /**
     * Command message, see {@link CommandMessage}.
     */
    CMD,
    ;

    /**
     * @return Whether this message type carries a device address
     * before the type name.
     */
    public boolean hasAddress()
    {
        // Only UPD carries no address; every other type expects one hex address char before its
        // name.
        return (this != UPD);
    }
}
