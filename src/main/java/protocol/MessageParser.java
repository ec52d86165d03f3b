package protocol;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import app.bluetooth.Checksum;

public class MessageParser
{
    private final MessageListener listener;

    private final ArrayList<String> fields = new ArrayList<>(5);
    private StringBuilder frame;
    private StringBuilder body;
    private Integer address;
    private MessageType type;

    /**
     * Whether message has been started.
     */
    private boolean frameStarted;

    public MessageParser(final MessageListener listener)
    {
        this.listener = listener;
        reset();
    }

    /**
     * Check whether this message is valid. Should have checksum in {@link #body}
     * and non-empty {@link #type}.
     */
    private boolean isValid()
    {
        // The body here holds the last four characters read, which must be the checksum.
        if (type == null || body == null || body.length() != 4) {
            return false;
        }

        // Minimum needed number of fields.
        final int minLength;
        final int length = fields.size();
        String lastField = length > 0 ? fields.get(length - 1) : null;
        switch (type) {
            case CMD:
                minLength = 2;
                break;

            case UPD:
                // An UPD reply of "VERSION" or "DR" needs a third field, so its value is not
                // mistaken for the checksum.
                minLength = ((length == 2) &&
                    Arrays.asList(Keyword.VERSION.name(), Keyword.DR.name()).contains(lastField))
                            ? 3 : 2;
                break;

            case CON:
            case ACK:
            case POLL:
            default:
                minLength = 1;
                break;

        }
        if (length < minLength) {
            return false;
        }

        // frame without the trailing delimiter and checksum
        final String checkedText = frame.substring(0, frame.length() - 5);
        return TextUtils.equals(Checksum.checksum(checkedText), body);
    }

    private String[] toArgs()
    {
        final String fields[] = new String[this.fields.size()];
        return this.fields.toArray(fields);
    }

    /**
     * Process message part. Start with {@link #type} and {@link #address}.
     */
    private void endField()
    {
        // An empty field, as in "__", discards the whole message.
        if ((body == null) || (body.length() == 0)) {
            reset();
            return;
        }

        if (type == null) {
            // message type should follow address.
            if (!parseType()) {
                reset();
                return;
            }
        }
        else {
            fields.add(body.toString());
        }

        body = new StringBuilder();
    }

    /**
     * Discard the current message: clears {@link #address}, {@link #type},
     * {@link #fields} and the buffered frame and body.
     */
    private void reset()
    {
        frameStarted = false;
        address = null;
        type = null;
        fields.clear();

        // Fresh builders are made only when something was buffered, so a repeated reset does not
        // allocate.
        if ((frame == null) || (frame.length() != 0)) {
            frame = new StringBuilder();
        }
        if ((body == null) || (body.length() != 0)) {
            body = new StringBuilder();
        }
    }

    private boolean parseAddress(String hex) {
        try {
            address = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private boolean parseType() {
        type = null;
        if (body == null) {
            return false;
        }

        final String field = body.toString();
        for (MessageType type : MessageType.values()) {
            String name = type.name();
            String address = field;
            if (type.hasAddress()) {
                // one HEX address char should precede the type name
                if (!(address.length() == name.length() + 1 && address.endsWith(name))) {
                    continue;
                }
                address = field.substring(0, 1);
                if (!parseAddress(address)) {
                    continue;
                }
            }
            else {
                if (!TextUtils.equals(field, name)) {
                    continue;
                }
            }
            // the only place to set message type for valid message header.
            this.type = type;
            break;
        }
        return type != null;
    }

    public void feedBytes(byte[] bytes, int size) {
        // Bytes are read as ASCII; a byte above 0x7F becomes a char of 0xFF80 or above and never
        // matches a delimiter.
        for (int i = 0, length = Math.min(size, bytes.length); i < length; i++) {
            char c = (char) bytes[i];
            feedChar(c);
        }
    }

    public void feedChar(final char c) {
        boolean isFramed = ('!' == c);
        // '!' always starts a new frame, dropping any partial message.
        if (isFramed) {
            reset();
        }

        else if (!frameStarted) {
            // Characters before the first '!' are ignored.
            return;
        }

        frame.append(c);

        if (isFramed) {
            frameStarted = true;
            return;
        }

        if ('_' == c) {
            endField();
        } else {
            body.append(c);
            // Over-long fields abort the frame, so noise without a delimiter cannot grow the
            // buffer forever.
            if (body.length() > 64) {
                reset();
                return;
            }

            Message message = null;
            // Validity is checked after every char, so the message is emitted as soon as a
            // matching checksum is seen.
            if (isValid()) {
                final String[] args = this.toArgs();
                switch (type) {
                    case UPD:
                        message = UpdateMessage.parse(args);
                        break;
                    case CON:
                    case POLL:
                        message = ValueMessage.parse(address, type, args);
                        break;
                    case CMD:
                        message = CommandMessage.parse(address, args);
                        break;
                    case ACK:
                        message = AckMessage.parse(address, args);
                        break;
                    default:
                        // unknown message type
                        break;
                }

                if (message != null) {
                    // The received checksum is kept so encode reproduces the frame as it came in.
                    message.setChecksum(body.toString());
                }
                // Reset even when the parse fails, so a bad frame is never reported twice.
                reset();
            }

            if (message != null && listener != null) {
                listener.onMessage(message);
            }
        }
    }

    public interface MessageListener
    {
        /**
         * Notify about parsed message, received from protocol.
         *
         * @param message Message parsed.
         */
        void onMessage(Message message);
    }
}
