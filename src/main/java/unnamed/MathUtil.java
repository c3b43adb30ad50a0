/*
 * Static helpers: readers that fill new arrays from a PackStream, rectangle tests on int[4] arrays
 * holding left, top, right and bottom, a 48-bit linear congruential random generator, a quicksort
 * that keeps a second array in step with its keys, and collision tests for small byte shape
 * records. The generator seed and the arrays being sorted sit in static fields shared by every
 * caller.
 */
package unnamed;

import java.io.IOException;

public final class MathUtil {
	static int tmpRect[] = new int[4];
	private static long randomSeed = 0L;
	private static int sortKeys[] = null;
	private static int sortValues[] = null;

	public static boolean hasFlag(int flags, int mask) {
		return (flags & mask) != 0;
	}

	/**
	 * Clears bit 1 (value 2); setFlagBit below sets it.
	 */
	public static int clearFlagBit(int flags) {
		return flags & 0xfffffffd;
	}

	public static int setFlagBit(int flags) {
		return flags | 2;
	}

	public static byte[] readBytes(PackStream stream, int size, byte buffer[]) throws IOException {
		// A new array is made whenever size is positive, so the one passed in is returned only for
		// a size of zero or less; the same holds for the two readers below.
		if(size > 0) {
			buffer = new byte[size];
			for(int i = 0; i < size; i++)
				buffer[i] = (byte)stream.read();

		}
		return buffer;
	}

	public static short[] readShorts16(PackStream stream, int size, short buffer[], int swaps) throws IOException {
		if(size > 0) {
			buffer = new short[size];
			for(int i = 0; i < size; i++)
				buffer[i] = stream.readShort();

		}
		return buffer;
	}

	public static short[] readByteValuesAsShorts(PackStream stream, int size, short buffer[]) throws IOException {
		if(size > 0) {
			buffer = new short[size];
			for(int i = 0; i < size; i++)
				buffer[i] = (short)(stream.read() & 0xff);

		}
		return buffer;
	}

	/**
	 * Sets every element to value by doubling the copied prefix. For length 5, copies of 1, 2 and
	 * then 1 element fill it.
	 */
	public static void fillPattern(int dst[], int value) {
		int total = dst.length;
		if(total > 0)
			dst[0] = value;
		for(int period = 1; period < total; period += period)
			System.arraycopy(dst, 0, dst, period, total - period >= period ? period : total - period);

	}

	/**
	 * Stores the far corner, not the size: (2, 3, 10, 5) gives {2, 3, 12, 8}.
	 */
	public static int[] setRectSize(int rect[], int x, int y, int width, int height) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = x + width;
		rect[3] = y + height;
		return rect;
	}

	public static int[] setRectCorners(int rect[], int left, int top, int right, int bottom) {
		rect[0] = left;
		rect[1] = top;
		rect[2] = right;
		rect[3] = bottom;
		return rect;
	}

	public static void unionRect(int dst[], int a[], int b[]) {
		dst[0] = Math.min(a[0], b[0]);
		dst[1] = Math.min(a[1], b[1]);
		dst[2] = Math.max(a[2], b[2]);
		dst[3] = Math.max(a[3], b[3]);
	}

	public static boolean rectContains(int rect[], int pointX, int pointY) {
		return pointX >= rect[0] && pointY >= rect[1] && pointX <= rect[2] && pointY <= rect[3];
	}

	public static void inflateRect(int dst[], int rect[], int distance) {
		dst[0] = rect[0] - distance;
		dst[1] = rect[1] - distance;
		dst[2] = rect[2] + distance;
		dst[3] = rect[3] + distance;
	}

	public static boolean rectsIntersect(int a[], int b[]) {
		int left = Math.max(a[0], b[0]);
		int top = Math.max(a[1], b[1]);
		int right = Math.min(a[2], b[2]);
		int bottom = Math.min(a[3], b[3]);
		// Edges that only touch count as intersecting: a right edge of 5 against a left edge of 5
		// gives true.
		if(left > right)
			return false;
		return top <= bottom;
	}

	public static boolean rectInside(int inner[], int outer[]) {
		return inner[0] >= outer[0] && inner[2] <= outer[2] && inner[1] >= outer[1] && inner[3] <= outer[3];
	}

	public static final int nextRandom() {
		// Uses the java.util.Random multiplier and increment on a 48-bit state and returns its top
		// 32 bits, so results may be negative.
		randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
		return (int)(randomSeed >>> 16);
	}

	public static final int nextRandomBelow(int limit) {
		// A limit of 0 returns 0 instead of dividing by zero; otherwise the absolute random value
		// is taken modulo limit.
		return limit == 0 ? 0 : Math.abs(nextRandom()) % limit;
	}

	public static int nextRandomRange(int min, int max) {
		// Both ends are included: (3, 5) takes the remainder modulo 3 and adds 3, giving 3..5.
		return min + Math.abs(nextRandom()) % (max - min + 1);
	}

	public static void setSeed(long seed) {
		randomSeed = seed ^ 0x5deece66dL;
		randomSeed &= 0xffffffffffffL;
	}

	/**
	 * count is used as the last index and is itself sorted, so keys[0..count] ends up ordered;
	 * values may be null to sort the keys alone.
	 */
	public static void sortWithValues(int keys[], int values[], int count) {
		sortKeys = keys;
		sortValues = values;
		quickSort(0, count);
	}

	private static void quickSort(int lo, int hi) {
		if(hi <= lo)
			return;
		// Lomuto partition with the first key as pivot: the pivot is parked at hi, keys not above
		// it are swapped to the front, and then it is put at i, its final place.
		int pivot = lo;
		int value = sortKeys[pivot];
		swapSortEntries(pivot, hi);
		int i = lo;
		for(int j = lo; j < hi; j++)
			if(sortKeys[j] <= value) {
				swapSortEntries(i, j);
				i++;
			}

		swapSortEntries(i, hi);
		quickSort(lo, i - 1);
		quickSort(i + 1, hi);
	}

	private static void swapSortEntries(int a, int b) {
		int tmpKey = sortKeys[a];
		sortKeys[a] = sortKeys[b];
		sortKeys[b] = tmpKey;
		if(sortValues != null) {
			int tmpValue = sortValues[a];
			sortValues[a] = sortValues[b];
			sortValues[b] = tmpValue;
		}
	}

	/**
	 * Byte 0 is the type. Type 0 never collides, two type-2 shapes are tested as rectangles, and
	 * two shapes of another matching type are tested as circles. In a mixed pair the rectangle is
	 * a if a has type 2, otherwise b. Bytes 1 and 2 offset the position, byte 3 is the width or
	 * diameter and byte 4 the height, both unsigned; a circle's radius is half of its byte 3.
	 */
	public static boolean shapesCollide(int ax, int ay, byte a[], int bx, int by, byte b[]) {
		byte typeA = a[0];
		byte typeB = b[0];
		if(typeA == 0 || typeB == 0)
			return false;
		if(typeA == typeB) {
			if(typeA == 2) {
				return rectsOverlap(ax + a[1], ay + a[2], a[3] & 0xff, a[4] & 0xff, bx + b[1], by + b[2], b[3] & 0xff, b[4] & 0xff);
			} else {
				int radiusA = (a[3] & 0xff) >> 1;
				int radiusB = (b[3] & 0xff) >> 1;
				// Two circles touch when their centres lie within the sum of their radii, for
				// example radii 4 and 6 at a distance of 10.
				return pointInCircle(ax + a[1], ay + a[2], bx + b[1], by + b[2], radiusA + radiusB);
			}
		}
		if(typeA == 2)
			return circleHitsRect(ax + a[1], ay + a[2], a[3] & 0xff, a[4] & 0xff, bx + b[1], by + b[2], (b[3] & 0xff) >> 1);
		else
			return circleHitsRect(bx + b[1], by + b[2], b[3] & 0xff, b[4] & 0xff, ax + a[1], ay + a[2], (a[3] & 0xff) >> 1);
	}

	static boolean circleHitsRect(int rx, int ry, int rw, int rh, int cx, int cy, int radius) {
		// Adds the squared gap from the centre to the rectangle on each axis, with zero for an
		// axis where the centre lies within it. A 10x10 rect at 0,0 and a centre at 13,14 give 9 +
		// 16 = 25, a hit for radius 5.
		int distanceSq = 0;
		int right = rx + rw;
		int dx = cx - rx;
		if(cx > right) {
			dx -= rw;
			distanceSq += dx * dx;
		} else if(cx < rx)
			distanceSq += dx * dx;
		int bottom = ry + rh;
		int dy = cy - ry;
		if(cy > bottom) {
			dy -= rh;
			distanceSq += dy * dy;
		} else if(cy < ry)
			distanceSq += dy * dy;
		return distanceSq <= radius * radius;
	}

	static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		if(ay + ah < by)
			return false;
		if(ay > by + bh)
			return false;
		if(ax + aw < bx)
			return false;
		if(ax > bx + bw)
			return false;
		return true;
	}

	static boolean pointInCircle(int px, int py, int cx, int cy, int radius) {
		int dx = px - cx;
		int dy = py - cy;
		return dx * dx + dy * dy <= radius * radius;
	}

	public static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
		if(px < x)
			return false;
		if(px > x + width)
			return false;
		if(py < y)
			return false;
		return py <= y + height;
	}

	// Approximates sqrt(dx * dx + dy * dy) using shifts only
	public static int approxDistance(int dx, int dy) {
		if(dx < 0)
			dx = -dx;
		if(dy < 0)
			dy = -dy;
		int major;
		int minor;
		if(dx < dy) {
			minor = dx;
			major = dy;
		} else {
			minor = dy;
			major = dx;
		}
		// Computes (246 * major + 102 * minor) / 256, about 0.96 major + 0.40 minor; dx 3, dy 4
		// gives (984 + 306) >> 8 = 5.
		return (major << 8) + (major << 3) - (major << 4) - (major << 1) + (minor << 7) - (minor << 5) + (minor << 3) - (minor << 1) >> 8;
	}
}
