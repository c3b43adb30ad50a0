package unnamed;

// Supplies a block of bytes for an id (a sound or data entry)
interface ByteSource {
	/**
	 * Returns the block stored under id; each call names one sound or data entry.
	 */
	byte[] getBytes(int id);
}
