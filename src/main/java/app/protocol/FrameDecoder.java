package app.protocol;

/**
 * Strategy for decoding raw data into packet.
 */
public interface FrameDecoder {
	/**
	 * Receives the data and a size alongside it, and adds the decoded packet to the builder.
	 */
	boolean decode( PacketBuilder builder, byte[] data, int size );
}
