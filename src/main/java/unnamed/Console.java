/*
 * Wraps a TextBuffer2 sized 240 by 300 and forwards every call to it unchanged, so text added with
 * print stays in the buffer until flush, and hasPending and isFull report the buffer's own state.
 */
package unnamed;

public final class Console {
	private TextBuffer2 buffer = new TextBuffer2(240, 300);

	private static final byte fontWidth = 6;
	private static final byte fontHeight = 8;

	public final void print(String text)
	{
		buffer.append(text);
	}
	public final void flush()
	{
		buffer.flush();
	}
	public final boolean hasPending()
	{
		return buffer.hasPending();
	}

	public final void addItem(Painter item) {
		buffer.addItem(item);
	}

	public final void addItems(Object[] items) {
		buffer.addItems(items);
	}

	public final byte getByte(int index) {
		return buffer.getByte(index);
	}

	public final void addBytes(byte[] bytes) {
		buffer.addBytes(bytes);
	}

	public final boolean isFull() {
		return buffer.isFull();
	}

	public final void setCursor(int x, int y) {
		buffer.setCursor(x,y);
	}


}
