package protocol;

import app.bluetooth.BluetoothHelper;

/**
 * Bluetooth command message.
 * <p/>
 * Command field structure, 12 HEX characters:
 * <p/>
 * - 2 chars - command type, see {@link CommandType},
 * - 2 chars - command code, see {@link CommandCode},
 * - 8 chars - command value.
 */
public class CommandMessage extends ValueMessage
{
    private final String hexCode;
    private final CommandType type;
    private final CommandCode commandCode;
    private final long value;

    /**
     * Compose a new message parsed.
     *
     * @param hexCode Message fields parts.
     */
    private CommandMessage(Integer address, String hexCode, String errorField)
    {
        // Parsed commands are built with isToSend false, so the own id is never appended and the
        // value comes from the last field.
        super(address, MessageType.CMD, false, hexCode, errorField);
        this.hexCode = hexCode;
        this.type = findType(hexCode);
        this.commandCode = findCode(hexCode, type);
        this.value = parseValue(hexCode);
    }

    /**
     * Compose a new message to send.
     *
     * @param hexCode Message fields parts.
     */
    private CommandMessage(String hexCode)
    {
        super(MessageType.CMD, hexCode);
        this.hexCode = hexCode;
        this.type = findType(hexCode);
        this.commandCode = findCode(hexCode, type);
        this.value = parseValue(hexCode);
    }

    public static CommandMessage parse(Integer address, String... fields)
    {
        // Exactly two fields are expected: the 12-char command field and the trailing value field.
        if (address != null && fields.length == 2) {
            // command field, 12 HEX characters, and the last value field.
            final String hexCode = fields[0];
            // Checked here because findType, findCode and parseValue throw on a short or non-hex
            // field.
            if (hexCode.length() == 12 && BluetoothHelper.isHexString(hexCode)) {
                return new CommandMessage(address, hexCode, fields[1]);
            }
        }
        return null;
    }

    public static CommandMessage create(final CommandType type,
                                        final CommandCode code,
                                        final long value)
    {
        // Type ordinal and code each fill 2 hex chars and the value 8, e.g. SET, RP_ERROR, 5 gives
        // "0209" + "00000005". A value above 0xFFFFFFFF widens past 12 chars and would fail parse
        // on receipt.
        final String hexCode = String.format("%02X%02X%08X", type.ordinal(), code.code, value);
        return new CommandMessage(hexCode);
    }

    /**
     * Parse command code from hex message and search in existing commands,
     * matching the command type.
     *
     * @return Command code parsed, or null if none matches.
     * @throws NumberFormatException if message is not a HEX string.
     */
    private static CommandCode findCode(final String hexCode, final CommandType type)
    {
        // command code, next two HEX characters
        final int commandCode = Integer.parseInt(hexCode.substring(2, 4), 16);
        // RX_ and RP_ codes share numbers, so the type decides which set is searched.
        for (CommandCode code : CommandCode.values()) {
            if (code.code == commandCode) {
                // Command code found. Check the status, whether the same.
                final boolean isExe = (type == CommandType.EXE);
                // EXE maps only to RX_ codes; every other type, NONE included, maps only to RP_
                // codes.
                final boolean isExeCode = code.name().startsWith("RX_");
                if (isExe == isExeCode) {
                    return code;
                }
            }
        }
        return null;
    }

    /**
     * Parse command type from hex message.
     *
     * @return Command type parsed.
     * @throws NumberFormatException if message is not a HEX string.
     */
    private static CommandType findType(final String hexCode)
    {
        // first two HEX characters
        final int typeIndex = Integer.parseInt(hexCode.substring(0, 2), 16);
        final CommandType[] types = CommandType.values();
        // Out-of-range type bytes map to NONE instead of throwing; two hex chars are never
        // negative.
        return (typeIndex < 0) || (typeIndex >= types.length) ? CommandType.NONE
                                                              : types[typeIndex];
    }

    /**
     * @return Value, parsed as long from 8-chars HEX field.
     * @throws NumberFormatException if message is not a HEX string.
     */
    private static long parseValue(String hexCode)
    {
        // Eight hex chars can exceed int range, hence long.
        return Long.parseLong(hexCode.substring(4), 16);
    }

    public CommandCode getCode()
    {
        return commandCode;
    }

    public long getValue()
    {
        return value;
    }

    public CommandType getType()
    {
        return type;
    }

    public enum CommandType
    {
        NONE,

        /**
         * Command, execute action.
         */
        EXE,

        /**
         * Command, set attribute
         */
        SET,

        /**
         * Command, request value.
         */
        GET,

        /**
         * Command, inform about state.
         */
        INF,
    }

    public enum CommandCode
    {
        // <editor-fold desc="Commands.">
        RX_NONE(0),
        RX_START(1),
        RX_STOP(2),
        RX_MINUS(3),
        RX_PLUS(4),
        RX_LEFT_RISE(5),
        RX_LEFT_FALL(6),
        RX_RIGHT_RISE(7),
        RX_RIGHT_FALL(8),
        RX_AUTO(9),
        RX_WALL_CLEAN(10),
        RX_FAST_CLEAN(11),
        RX_SUPER_CLEAN(12),
        RX_WALL_MOUNT(13),
        RX_LIMIT(14),
        RX_RESET(15),
        RX_RESET_PARAMS(16),

        // </editor-fold>

        // <editor-fold desc="Properties.">

        RP_NONE(0),
        RP_LED_STATUS(1),
        RP_RECTANGULAR(2),
        RP_CONF_MOTOR(3),
        RP_CONF_ROBOT(4),
        RP_STATUS_ROBOT(5),
        RP_TIME_SESSION(6),
        RP_TIME_RECENT(7),
        RP_TIME_BRUSH(8),
        RP_ERROR(9),
        RP_ERROR_HIST(10),
        RP_WALL_COUNT(11),
        RP_PLATEAU(12),
        RP_WALL_HEIGHT(13),
        RP_WALL_LENGTH(14),
        RP_BACK_RIDE(15),
        RP_BRUSH_STATUS(16),
        RP_RESET_PARAMS(17);

        // </editor-fold>

        public final int code;

        CommandCode(final int code)
        {
            this.code = code;
        }
    }
}
