package bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Version text stored in a firmware image.
 */
public class FirmwareVersion {

    /**
     * The ASCII text at offset, at most length bytes, up to the first zero byte; null for a missing
     * image or one shorter than offset.
     */
    public static String read(byte[] image, int offset, int length) {
        // An offset equal to the image length passes this check and gives an empty string.
        if (image == null || image.length < offset) {
            return null;
        }
        int end = offset;
        // The loop also stops at the image end, so text with no zero byte near the end is cut
        // there.
        while (end < image.length && end - offset < length && image[end] != 0) {
            ++end;
        }
        return new String(image, offset, end - offset, StandardCharsets.US_ASCII);
    }
}
