package protocol;

import com.brinevan.tosstecupdater.service.FirmwareLoader;

/**
 * Update message, sending a chunk of the firmware.
 * {@code DS <ADDRESS:8 HEX><SIZE:4 HEX><DATA>}
 */
public class DataChunkMessage extends UpdateMessage
{
    private final String hexArg;
    private final FirmwareLoader firmwareSource;
    private ProgressListener progressListener;

    private int progress = -1;
    private boolean loaded;

    /**
     * Update message, sending chunk of firmware file.
     *
     * @param hexArg Address (8 HEX chars) and chunk size (4 HEX chars).
     */
    public DataChunkMessage(final DeviceKind kind,
        final String hexArg,
        final FirmwareLoader firmwareSource)
    {
        super(kind, Keyword.DS);
        this.hexArg = hexArg;
        this.firmwareSource = firmwareSource;
    }

    /**
     * Copy chunk data from the firmware into the message fields.
     */
    private void fillChunk()
    {
        // Requires 8 offset chars and 4 size chars; otherwise no chunk is filled and encode sends
        // no data field.
        if (device == null || hexArg == null || hexArg.length() != 12 || firmwareSource == null) {
            return;
        }

        long offset = -1;
        long size = -1;
        try {
            offset = Long.parseLong(hexArg.substring(0, 8), 16);
            size = Long.parseLong(hexArg.substring(8), 16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (offset < 0 || size < 0) {
            return;
        }

        byte[] firmware = firmwareSource.getFirmware(device);
        if (firmware == null) {
            // no firmware available
            return;
        }
        else if (offset >= firmware.length) {
            // offset past the end
            size = 0;
        }
        else if (offset + size > firmware.length) {
            // last chunk, truncated
            size = firmware.length - offset;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(hexArg.substring(0, 8)); // address
        // The size is re-encoded after clamping, so a shorter last chunk reports its real length.
        sb.append(String.format("%04X", size));

        final long limit = size + offset;
        for (int pos = (int) offset; pos < limit; pos++) {
            final byte value = firmware[pos];
            sb.append(String.format("%02X", value));
        }
        fields.add(sb.toString());

        // percent progress
        progress = (int) (offset * 100 / firmware.length);
        loaded = true;
    }

    @Override
    public String encode()
    {
        // The chunk is filled once; later encodes reuse the fields and the stored checksum.
        if (!loaded) {
            fillChunk();
        }
        final String string = super.encode();
        if (progressListener != null) {
            progressListener.onProgress(device, progress);
        }
        return string;
    }

    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }

    public interface ProgressListener
    {
        void onProgress(final DeviceKind kind, final int progress);
    }
}
