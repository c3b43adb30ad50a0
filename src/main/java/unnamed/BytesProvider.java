package unnamed;

// Supplies byte data read through PackStream
final class BytesProvider implements ByteSource {
	/**
	 * Reads the whole pack object with this id.
	 */
	public final byte[] getBytes(int id) {
		return PackStream.readBytes(id);
	}
}
