package app.protocol;

/**
 * The bytes of one packet.
 */
public class Packet {
	private final byte[] data;

	public Packet( byte[] data ) {
		// The array is kept as given, not copied, so later changes to it show in getData.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
