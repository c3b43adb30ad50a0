package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Debug text console. Pending text is kept as one byte per character in a buffer that holds one
 * screen of 6x8 character cells (w/6 columns by h/8 rows). flush draws it onto every added Painter
 * from the cursor, wrapping at the column count and at '\n', and then empties the buffer.
 */
final class TextBuffer2 {
	private byte[] text;
	private int length;
	private int columns;
	private Vector painters = new Vector();
	private int cursorX, cursorY;

	TextBuffer2(int w, int h) {
		// For example, 240x300 gives 40 columns and 37 rows (300/8 rounds down), so 1480 bytes.
		columns = w / 6;
		text = new byte[columns * (h / 8)];
	}

	// Characters that do not fit any more are dropped.
	public final void append(String s) {
		for (int i = 0; i < s.length() && length < text.length; i++) {
			// Only the low 8 bits of each char are kept.
			text[length++] = (byte)s.charAt(i);
		}
	}

	public final void addBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length && length < text.length; i++) {
			text[length++] = bytes[i];
		}
	}

	public final byte getByte(int index) {
		return text[index];
	}

	public final boolean isFull() {
		return length >= text.length;
	}

	public final boolean hasPending() {
		return length > 0;
	}

	public final void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	public final void addItem(Painter painter) {
		painters.addElement(painter);
	}

	// Entries that are not Painters are skipped.
	public final void addItems(Object[] items) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof Painter) {
				addItem((Painter)items[i]);
			}
		}
	}

	public final void flush() {
		for (int p = 0; p < painters.size(); p++) {
			Graphics g = ((Painter)painters.elementAt(p)).graphics;
			// Painters without graphics are skipped.
			if (g == null) {
				continue;
			}
			int col = 0, row = 0;
			for (int i = 0; i < length; i++) {
				// The mask makes bytes 128..255 positive, not negative chars.
				char ch = (char)(text[i] & 0xff);
				// A full row wraps before its next character is drawn; '\n' only moves to a new
				// row.
				if (ch == '\n' || col == columns) {
					col = 0;
					row++;
					if (ch == '\n') {
						continue;
					}
				}
				g.drawChar(ch, cursorX + col * 6, cursorY + row * 8, Graphics.TOP | Graphics.LEFT);
				col++;
			}
		}
		// The text is emptied only after every painter has drawn it. The cursor stays, so the next
		// flush starts at the same place.
		length = 0;
	}
}
