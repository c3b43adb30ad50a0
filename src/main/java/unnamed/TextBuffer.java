/*
 * Holds text as a slice of a byte array given by offset and a character count. Mode 0 stores two
 * big-endian bytes per character; one-byte modes store characters above 127 through Images'
 * encoding. Bit 7 of mode marks a buffer editable, and only editable buffers accept append,
 * setChar and clear. The capacity constructor creates that kind. Appends write past the current
 * end without growing data, while format builds a new, sized buffer.
 */
package unnamed;

public final class TextBuffer {
	// Mode 0 stores two bytes per character, other modes store one byte per character.
	private static int copyRange(byte[] src, int srcOffset, byte[] dst, int dstOffset, short count, int srcMode, int dstMode) {
		// The result is the number of bytes written to dst, which callers add to their output
		// position.
		int byteCount = (dstMode == 0 ? (count << 1) : count);

		// Same mode, or mode 1 into another one-byte mode, copies raw bytes; otherwise each source
		// byte is one character widened to two, so 0x41 becomes 0x00 0x41.
		if (srcMode == dstMode || (srcMode == 1 && dstMode != 0)) {
			System.arraycopy(src, srcOffset, dst, dstOffset, byteCount);
		} else {
			int end = srcOffset + count;
			for (int k = srcOffset; k < end; k++) {
				short ch = (short)(src[k] & 0xff);

				// Bytes above 127 are mapped back through Images before being stored as a
				// two-byte character.
				if (ch > 127) {
					ch = Images.decodeChar(ch);
				}

				dst[dstOffset++] = (byte)(ch >> 8);
				dst[dstOffset++] = (byte)(ch);
			}
		}

		return byteCount;
	}
	
	byte[] data;
	int offset;
	short length;
	byte mode;

	private byte[] digits;

	public TextBuffer() {
	}
	
	public TextBuffer(String s) {
		mode = 1;
		offset = 0;
		length = (short)s.length();
		data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte)s.charAt(i);
			if (s.charAt(i) > 127) {
				data[i] = (byte)Images.encodeChar((short)s.charAt(i));
			}
		}
	}

	public TextBuffer(int capacity) {		
		// -128 sets bit 7 and leaves mode 0.
		mode = (byte)-128;
		// Two bytes per character, so the buffer can hold capacity characters in any mode.
		data = new byte[capacity << 1];
		offset = 0;
		length = 0;
	}

	private boolean isEditable() {
		return (mode & ~0x7F) != 0;
	}

	public final TextBuffer append(TextBuffer other) {
		if (!isEditable()) return this;
		byte otherMode = (byte)((other.mode) & 127);
		byte ownMode = (byte)((mode) & 127);

		// Another buffer is refused when its mode differs, unless it is mode 1 or this buffer is
		// mode 0.
		if (otherMode != ownMode && otherMode != 1 && ownMode != 0) {
			return this;
		} else {
			int base = offset;
			// end is the number of bytes already used, so new text lands right after it, with no
			// capacity check.
			int end = (ownMode == 0 ? (length << 1) : length);

			copyRange(other.data, other.offset, data, base + end, other.length, otherMode, ownMode);
			length = (short)(length + other.length);
			
			return this;
		}
	}
	
	public final TextBuffer append(String s) {
 		if (!isEditable()) return this;
		short start = length;
		// length is raised first so that setChar can fill the new slots; setChar itself never
		// changes length.
		length = (short)(length + s.length());
		for (int i = 0; i < s.length(); i++) {
			setChar(start + i, s.charAt(i));
		}
		return this;
	}
	
	public final TextBuffer append(int value) {
		if (!isEditable()) return this;
		if (digits == null) {
			digits = new byte[11];
		}
		
		// A long lets Integer.MIN_VALUE be negated; its ten digits and the sign fill all 11 slots.
		long rem = value;
		int start = 10;
		
		if (value < 0) {
			rem = -rem;
		}
		
		// Digits fill from slot 10 leftward and start ends at the leftmost non-zero digit, so 305
		// gives start 8 and count 3, while 0 keeps start 10 and yields "0".
		for (int j = 10; j >= 0; j--) {
			digits[j] = (byte)(rem % 10 | '0');
			rem /= 10;
			
			if (digits[j] != '0') {
				start = j;
			}
		}
		
		if (value < 0) {
			start--;
			digits[start] = '-';
		}
		
		short count = (short)(11 - start);
		byte ownMode = (byte)((mode) & 127);
		int base = offset;
		int end = (ownMode == 0 ? (length << 1) : length);

		copyRange(digits, start, data, base + end, count, 1, ownMode);
		length = (short)(length + count);

		return this;
	}
	
	public final void setChar(int index, char ch) {
		if (!isEditable()) return;

		byte ownMode = (byte)((mode) & 127);
		short code = (short)ch;

		// One-byte modes store characters above 127 in Images' one-byte encoding.
		if (code > 127 && ownMode != 0) {
			code = Images.encodeChar(code);
		}

		int pos = offset + (ownMode == 0 ? (index << 1) : index);

		if (ownMode == 0) {
			data[pos++] = (byte)(code >> 8);
		}

		data[pos] = (byte)code;
	}
	
	final short charAt(int index) {
		if ((mode & 127) == 0) {
			int pos = offset + (index << 1);
			return (short)((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
		} else {
			return (short)(data[offset + index] & 0xFF);
		}
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer(length);
		short ch;

		for (int i = 0; i < length; i++) {
			ch = charAt(i);

			if (ch > 127 && (mode & 127) != 0) {
				ch = Images.decodeChar(ch);
			}

			buffer.append((char)ch);
		}

		return buffer.toString();
	}

	public final int getLength() {
		return length;
	}

	public final int getMode() {
		return (mode & 127);
	}

	// Replaces "\0" in this text with the given string; "\\" keeps a single backslash.
	public final TextBuffer format(String replacement) {
		TextBuffer[] parts = new TextBuffer[1];
		parts[0] = new TextBuffer(replacement);
		TextBuffer src = this;
		byte srcMode = (byte)((src.mode) & 127);
		TextBuffer out = new TextBuffer();

		out.mode = srcMode;
		out.offset = 0;
		int size = 0;

		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				// The size guess assumes one two-character escape per part; the replacement is
				// built in mode 1, so out keeps the source mode.
				size += parts[i].length - 2;
				byte partMode = (byte)((parts[i].mode) & 127);

				if (partMode != out.mode && partMode != 1) {
					out.mode = 0;
				}
			}
		}

		int shift = (out.mode == 0 ? 1 : 0);

		// For "a\0b" with "X", size clamps from -1 to 0, data starts at 3 bytes, and the result is
		// "aXb".
		if (size < 0) {
			size = 0;
		}

		out.data = new byte[((size + src.length) << shift)];

		int outPos = 0;
		int start = 0;
		int srcShift = (srcMode == 0 ? 1 : 0);

		for (int i = 0; i < src.length; i++) {
			int srcIndex = src.offset + (i << srcShift);
			short ch;

			if (srcMode == 0) {
				ch = (short)((src.data[srcIndex] & 0xFF) << 8 | src.data[srcIndex + 1] & 0xFF);
			} else {
				ch = (short)(src.data[srcIndex] & 0xFF);
			}

			// At a backslash, the run before it is flushed (growing out.data if needed) and start
			// moves onto the backslash.
			if (ch == '\\') {
				short runLength = (short)(i - start);

				if (outPos + (runLength << shift) > out.data.length) {
					byte[] newData = new byte[outPos + (runLength << shift)];
					System.arraycopy(out.data, 0, newData, 0, outPos);
					out.data = newData;
				}

				outPos += copyRange(src.data, src.offset + (start << srcShift), out.data, outPos, runLength, srcMode, out.mode);
				// A second backslash moves start onto itself, so one backslash survives and the
				// loop's increment skips it; an unknown escape or a trailing backslash is copied
				// as written.
				start = i++;
				if (i < src.length) {
					int nextPos = srcIndex + (1 << srcShift);

					if (srcMode == 0) {
						ch = (short)((src.data[nextPos] & 0xFF) << 8 | src.data[nextPos + 1] & 0xFF);
					} else {
						ch = (short)(src.data[nextPos] & 0xFF);
					}

					if (ch == '\\') {
						start = i;
					} else if (ch >= '0' && ch - '0' < parts.length) {
						// Only '0' has a part; any other character is an unrecognised escape.
						int index = ch - '0';

						if (outPos + (parts[index].length << shift) > out.data.length) {
							byte[] newData = new byte[outPos + (parts[index].length << shift)];
							System.arraycopy(out.data, 0, newData, 0, outPos);
							out.data = newData;
						}

						outPos += copyRange(parts[index].data, parts[index].offset, out.data, outPos, parts[index].length, parts[index].mode & 127, out.mode);
						start = i + 1;
					}
				}
			}
		}

		short tailLength = (short)(src.length - start);

		if (outPos + (tailLength << shift) > out.data.length) {
			byte[] newData = new byte[outPos + (tailLength << shift)];
			System.arraycopy(out.data, 0, newData, 0, outPos);

			out.data = newData;
		}

		outPos += copyRange(src.data, src.offset + (start << srcShift), out.data, outPos, tailLength, srcMode, out.mode);
		if (outPos < out.data.length) {
			byte[] newData = new byte[outPos];
			System.arraycopy(out.data, 0, newData, 0, outPos);
			out.data = newData;
		}
		out.length = (short)((outPos >> shift));
		return out;
	}

	public final void clear() {
		if (!isEditable()) return;
		// Only the count is reset; old bytes stay in data until later appends overwrite them.
		length = 0;
	}
}
