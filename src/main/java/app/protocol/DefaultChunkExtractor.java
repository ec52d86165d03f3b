/*
 * Copies the chunkIndex-th slice of chunkSize bytes. The last slice may be shorter, and an index
 * past the end gives null; e.g. 10 bytes, size 4, index 2 gives 2 bytes.
 */
package app.protocol;

public final class DefaultChunkExtractor implements ChunkExtractor {
	@Override
	public byte[] extractChunk( byte[] data, int chunkIndex, int chunkSize ) {
		final int position = chunkIndex * chunkSize;
		final int length = Math.min( chunkSize, data.length - position );
		if( length <= 0 ) { return null; }
		final byte[] result = new byte[ length ];
		System.arraycopy( data, position, result, 0, length );
		return result;
	}
}
