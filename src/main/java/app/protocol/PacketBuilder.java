/*
 * Collects bytes in an in-memory stream; build wraps a fresh copy of the bytes gathered so far in
 * a new Packet, so later writes leave earlier packets unchanged.
 */
package app.protocol;

import java.io.ByteArrayOutputStream;

/**
 * Builder for packet constructing.
 */
public class PacketBuilder {
	////////////////////////////////////////////////////////////////

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	////////////////////////////////////////////////////////////////

	public Packet build() {
		return new Packet( buffer.toByteArray() );
	}

	////////////////////////////////////////////////////////////////
}
