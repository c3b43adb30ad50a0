package unnamed;

// Supplies byte data read through PackStream
final class BytesProvider implements ByteSource {
	/**
	 * Reads size bytes from PackStream's shared static source, not from a given stream.
	 */
	public final byte[] getBytes(int size) {
		return PackStream.readBytes(size);
	}
}
