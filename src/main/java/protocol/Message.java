package protocol;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.bluetooth.Checksum;

/**
 * Protocol message, sent to device or parsed from received bytes.
 * <p/>
 */
public class Message
{
    public static final Charset charset = StandardCharsets.US_ASCII;

    public final Integer address;
    public final MessageType type;

    protected final ArrayList<String> fields = new ArrayList<>(5);
    protected String checksum;

    /**
     * Compose a new message from parts.
     */
    Message(Integer address, final MessageType type, Object... fields)
    {
        this.address = address;
        this.type = type;

        // Strings, representing fields.
        for (final Object field : fields) {
            // Null and empty fields are dropped, so a message never carries an empty field between
            // two delimiters.
            final String value = (field == null) ? null : field.toString();
            if (!TextUtils.isEmpty(value)) {
                this.fields.add(value);
            }
        }
    }

    /**
     * Compose message to send. Calculates checksum.
     */
    public String encode()
    {
        return toString();
    }

    void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append('!');

        // add HEX address
        if (address != null) {
            sb.append(Integer.toHexString(address).toUpperCase());
        }

        // Type name follows the hex address directly, e.g. address 10 and CMD give "!ACMD".
        sb.append(type);
        for (final String field : fields) {
            sb
                .append('_')
                .append(field);
        }
        // checksum is calculated once and kept
        if (TextUtils.isEmpty(this.checksum)) {
            this.checksum = Checksum.checksum(sb.toString());
        }
        sb
            .append('_')
            .append(this.checksum);

        return sb.toString();
    }
}
