package app.protocol;

/**
 * Strategy for extracting fixed-size chunk data from the data buffer.
 */
public interface ChunkExtractor {
	/**
	 * Receives the chunk's index, not its byte offset.
	 */
	byte[] extractChunk( byte[] data, int chunkIndex, int chunkSize );
}
