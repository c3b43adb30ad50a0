package unnamed;

/**
 * One piece of the view to redraw: the world area at x, y is drawn into the surface at srcX, srcY.
 * All values are stored as shorts.
 */
final class DirtyRect {
	/**
	 * Shorts: every position and size must fit in -32768..32767.
	 */
	short x, y, srcX, srcY, width, height;
}
