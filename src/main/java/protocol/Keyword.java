package protocol;

/**
 * Keywords used in update messages.
 */
public enum Keyword
{
    @Deprecated
    GET_CONFIG,

    @Deprecated
    CONFIG,

    /**
     * Version request.
     */
    GET_VERSION,

    /**
     * Version, followed by a HEX value.
     */
    VERSION,

    /**
     * Start updating.
     */
    START,

    /**
     * Data request.
     */
    DR,

    /**
     * Data send, see {@link DataChunkMessage}.
     */
    DS,

    /**
     * Follows VERSION's lookup by name, so renaming any constant changes the protocol words.
     */
    CR,

    CS,

    /**
     * Failure message.
     */
    FAILED,
}
