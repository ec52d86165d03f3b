package app.bluetooth;

/**
 * Frame check of the protocol, written after the last '_' of a frame.
 */
public class Checksum {

    /**
     * The 16-bit sum of the character codes as four upper-case hex digits, e.g. "!A" gives "0062".
     */
    public static String checksum(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); ++i) {
            sum += text.charAt(i);
        }
        // Only the low 16 bits are kept, and int wraparound on a very long text leaves those bits
        // unchanged.
        return String.format("%04X", sum & 0xFFFF);
    }
}
