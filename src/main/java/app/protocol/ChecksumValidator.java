package app.protocol;

/**
 * Strategy for checksum validation.
 */
public interface ChecksumValidator {
	/**
	 * Receives the whole packet's bytes and returns whether they pass the checksum.
	 */
	boolean validate( byte[] packetData );
}
