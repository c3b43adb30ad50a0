package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static platform helpers: the resource folder, stream reads, image creation, and the text
 * system (current font, per-language label tables, line wrapping and drawing to the screen set
 * by setupScreen).
 */
public final class Images {
	/** Prefix of the pack files; "" or ends in "/". */
	public static String resourceDir = "";

	/** One raw pack object per language: u16 count N, N + 1 u16 absolute offsets, label bytes. */
	public static byte[][] labelTables;

	/** Index of the current language in labelTables. */
	static int language = 0;

	private static final int TEXT_COLOR = 0xFFFFFF;

	private static Painter target;
	private static Font font;
	// Scratch characters of the text being measured or drawn.
	private static char[] chars = new char[64];
	private static final TextBuffer scratch = new TextBuffer();

	private Images() {
	}

	public static void initialize(MIDlet m) {
		resourceDir = "data/";
	}

	public static Painter createScreen() {
		return new Painter();
	}

	/** Called every paint: p becomes the target of all text drawing, with the full-screen clip. */
	public static void setupScreen(Painter p) {
		target = p;
		// The clip is reset to the whole 240x300 screen on every paint, so text is never cut by a
		// clip that earlier drawing left on p.
		p.setClip(0, 0, 240, 300);
	}

	public static ImageHolder createImage(int w, int h) {
		ImageHolder holder = new ImageHolder();
		holder.image = Image.createImage(w, h);
		return holder;
	}

	public static ImageHolder createImageHolder(int w, int h) {
		return createImage(w, h);
	}

	/** flags is always 256, meaning process alpha. */
	public static ImageHolder createRgbImage(int[] argb, int w, int h, int flags) {
		ImageHolder holder = new ImageHolder();
		// Alpha is always processed; flags is not read.
		holder.image = Image.createRGBImage(argb, w, h, true);
		return holder;
	}

	public static ImageHolder loadImage(InputStream in) throws IOException {
		ImageHolder holder = new ImageHolder();
		holder.image = Image.createImage(in);
		return holder;
	}

	public static ImageHolder loadImage(byte[] data, int off, int len) {
		ImageHolder holder = new ImageHolder();
		holder.image = Image.createImage(data, off, len);
		return holder;
	}

	/** Reads until len bytes or end of stream; returns the count, or -1 at end before any byte. */
	public static int readChunk(InputStream in, byte[] buf, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			// read may return fewer bytes than asked, so it loops. A len of 0 returns 0 without
			// reading.
			int n = in.read(buf, off + total, len - total);
			if (n < 0) {
				// A stream that ends part way gives the short count; -1 only when nothing was
				// read.
				return total == 0 ? -1 : total;
			}
			total += n;
		}
		return total;
	}

	/** Skips n bytes unless the stream ends first; returns the count skipped. */
	public static long skipBytes(InputStream in, long n) throws IOException {
		long total = 0;
		while (total < n) {
			// skip may return 0 before the end, so one byte is read to tell a stall from the end;
			// that byte counts as skipped.
			long s = in.skip(n - total);
			if (s <= 0) {
				if (in.read() < 0) {
					break;
				}
				s = 1;
			}
			total += s;
		}
		return total;
	}

	/** One-byte code page (Latin-1) to Unicode. */
	public static short decodeChar(short b) {
		// Latin-1 code points equal their Unicode values.
		return b;
	}

	/** Unicode to the one-byte code page (Latin-1); '?' when not representable. */
	public static short encodeChar(short c) {
		// The mask stops chars above 0x7FFF, negative as a short, from passing as below 256.
		return (c & 0xFFFF) < 256 ? c : (short)'?';
	}

	/** Selects the current font (a Font). */
	public static void useFont(Object f) {
		font = (Font)f;
	}

	public static Object getFont() {
		return font;
	}

	public static int getLanguage() {
		return language;
	}

	public static void selectLanguage(int lang) {
		// An index out of range, or no tables, keeps the current language.
		if (labelTables != null && lang >= 0 && lang < labelTables.length) {
			language = lang;
		}
	}

	public static TextBuffer loadLabel(int id, TextBuffer reuse) {
		return loadLabelAt(language, id, reuse);
	}

	/** Points reuse (or a new buffer) at label id of language lang, without copying. */
	public static TextBuffer loadLabelAt(int lang, int id, TextBuffer reuse) {
		TextBuffer t = reuse == null ? new TextBuffer() : reuse;
		// A missing table or unknown id leaves length 0, so the label draws as empty text.
		byte[] table = labelTables == null || lang < 0 || lang >= labelTables.length ? null : labelTables[lang];
		// Mode 1 marks one byte per character, which fillChars reads from the low seven bits.
		t.mode = 1;
		t.data = table;
		t.offset = 0;
		t.length = 0;
		if (table != null && id >= 0 && id < readU16(table, 0)) {
			// A label runs from its offset to the next one, so N labels need N + 1 offsets. For
			// example, offsets 10 and 14 give offset 10 and length 4.
			int start = readU16(table, 2 + 2 * id);
			t.offset = start;
			t.length = (short)(readU16(table, 4 + 2 * id) - start);
		}
		return t;
	}

	public static boolean hasLabel(int id) {
		return loadLabelAt(language, id, scratch).length > 0;
	}

	private static int readU16(byte[] b, int pos) {
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return b[pos] & 0xFF | (b[pos + 1] & 0xFF) << 8;
	}

	/** Line height: the font's height and 6 px of leading (the main menu steps back by those 6). */
	public static int itemHeight() {
		return currentFont().getHeight() + 6;
	}

	public static int textWidth(TextBuffer t) {
		int n = fillChars(t);
		return currentFont().charsWidth(chars, 0, n);
	}

	/**
	 * Breaks t into lines at most maxWidth wide, at spaces where possible and always at breakChar
	 * (not drawn). Returns [count, start1, length1, start2, length2, ...].
	 */
	public static short[] wrapLabel(TextBuffer t, short[] lines, int maxWidth, short breakChar) {
		int n = fillChars(t);
		Font f = currentFont();
		if (lines == null || lines.length < 3) {
			// Three slots hold the count and one line; 17 holds eight lines before growing.
			lines = new short[17];
		}
		lines[0] = 0;
		int start = 0, space = -1, width = 0;
		for (int i = 0; i < n; i++) {
			char ch = chars[i];
			// Each breakChar ends a line, so two in a row give a line of length 0.
			if (ch == (char)breakChar) {
				lines = addLine(lines, start, i - start);
				start = i + 1;
				space = -1;
				width = 0;
				continue;
			}
			if (ch == ' ') {
				space = i;
			}
			width += f.charWidth(ch);
			// i > start keeps a single character wider than maxWidth on its own line instead of
			// ending lines forever.
			if (width > maxWidth && i > start) {
				if (space > start) {
					lines = addLine(lines, start, space - start);
					// The space at the break is dropped.
					start = space + 1;
				} else {
					lines = addLine(lines, start, i - start);
					// Without a space the line breaks before i, which starts the next line.
					start = i;
				}
				space = -1;
				// The width restarts with the characters carried onto the new line, i included.
				width = f.charsWidth(chars, start, i + 1 - start);
			}
		}
		// Text that ends in breakChar adds no empty last line.
		if (start < n) {
			lines = addLine(lines, start, n - start);
		}
		return lines;
	}

	private static short[] addLine(short[] lines, int start, int count) {
		int k = lines[0] + 1;
		if (2 * k >= lines.length) {
			// 2 * length + 1 keeps the length odd, so the count and whole pairs fit. For example,
			// 17 grows to 35.
			short[] grown = new short[lines.length * 2 + 1];
			System.arraycopy(lines, 0, grown, 0, lines.length);
			lines = grown;
		}
		lines[2 * k - 1] = (short)start;
		lines[2 * k] = (short)count;
		lines[0] = (short)k;
		return lines;
	}

	/** Draws lines firstLine..firstLine + count - 1 (1-based), one itemHeight apart from y. */
	public static void drawWrapped(TextBuffer t, short[] lines, int firstLine, int count, int x, int y, int anchor) {
		// The line entries index t's characters, which drawChars reads from chars.
		fillChars(t);
		int h = itemHeight();
		// Entry k sits at 2k - 1 and 2k. A count past the last line stops at lines[0].
		for (int k = firstLine; k < firstLine + count && k <= lines[0]; k++) {
			drawChars(lines[2 * k - 1], lines[2 * k], x, y, anchor);
			y += h;
		}
	}

	public static void drawLabel(TextBuffer t, int x, int y, int anchor) {
		drawChars(0, fillChars(t), x, y, anchor);
	}

	// Draws chars[start..start+count) with a MIDP anchor resolved here, so lcdui gets LEFT|TOP.
	private static void drawChars(int start, int count, int x, int y, int anchor) {
		if (target == null || count <= 0) {
			return;
		}
		Font f = currentFont();
		int w = f.charsWidth(chars, start, count);
		// RIGHT wins over HCENTER. For example, w = 50 centred moves x back 25.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		}
		// BOTTOM is taken as font height below y, not the baseline.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
		}
		Graphics g = target.graphics;
		g.setFont(f);
		g.setColor(TEXT_COLOR);
		g.drawChars(chars, start, count, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// Copies t's characters into chars and returns their count.
	private static int fillChars(TextBuffer t) {
		int n = t == null || t.data == null ? 0 : t.length;
		if (n > chars.length) {
			// chars only grows, so it ends up at the longest text drawn.
			chars = new char[n];
		}
		boolean oneByte = (t != null && (t.mode & 127) != 0);
		for (int i = 0; i < n; i++) {
			short ch = t.charAt(i);
			// Only codes above 127 of one-byte text are mapped; lower ones are the same in both.
			chars[i] = (char)(oneByte && ch > 127 ? decodeChar(ch) : ch);
		}
		return n;
	}

	private static Font currentFont() {
		// With no font chosen, text uses the platform default.
		return font != null ? font : Font.getDefaultFont();
	}
}
