package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Thin wrapper around an MIDP Graphics; setTarget must be called before any drawing method.
 */
public final class Painter {
	Graphics graphics;

	Painter() {
	}

	public final void setTarget(final Object target) {
		graphics = (Graphics)target;
	}

	public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRegion(final ImageHolder holder, final int srcX, final int srcY, final int srcW, final int srcH,
			final int transform, final int x, final int y, final int anchor) {
		graphics.drawRegion(holder.image, srcX, srcY, srcW, srcH, transform, x, y, anchor);
	}

	public final void fillDot(final int x, final int y) {
		// Draws a filled 8x8 circle whose bounding box has its top-left corner at x, y.
		graphics.fillArc(x, y, 8, 8, 0, 360);
	}

	public final void fillRect(final int x, final int y, final int w, final int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void setClip(final int x, final int y, final int w, final int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void setColor(final int color) {
		graphics.setColor(color);
	}

	public final void drawRGB(final Object rgb, final int scanlength, int x, int y, int width, int height, final boolean processAlpha) {
		// scanlength is the row stride of the whole int array, whose first pixel lands at x, y.
		// The rectangle is cut to the clip and the 240x300 view first, as MIDP asks (the host
		// throws for pixels outside the target instead), and the offset skips the cut columns
		// and rows, so drawing starts at offset 0 only when nothing is cut at the top or left.
		int offset = 0;
		final int left = Math.max(graphics.getClipX(), 0);
		final int top = Math.max(graphics.getClipY(), 0);
		if (x < left) {
			offset = left - x;
			width -= left - x;
			x = left;
		}
		if (y < top) {
			offset += (top - y) * scanlength;
			height -= top - y;
			y = top;
		}
		width = Math.min(width, Math.min(graphics.getClipX() + graphics.getClipWidth(), 240) - x);
		height = Math.min(height, Math.min(graphics.getClipY() + graphics.getClipHeight(), 300) - y);
		if (width > 0 && height > 0) {
			graphics.drawRGB((int[])rgb, offset, scanlength, x, y, width, height, processAlpha);
		}
	}

	public final void drawImage(final ImageHolder holder, final int x, final int y, final int anchor) {
		graphics.drawImage(holder.image, x, y, anchor);
	}
}
