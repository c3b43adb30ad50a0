/*
 * Reads int arrays and ragged int matrices from a PackStream, each row prefixed by a 16-bit
 * length; an array passed in is filled in place.
 */
package unnamed;

import java.io.IOException;

public final class ArrayReader {
	public static int[] readInts(PackStream stream, int count, int buffer[]) throws IOException {
		if(count > 0) {
			if(buffer == null)
				buffer = new int[count];
			for(int i = 0; i < count; i++)
				buffer[i] = stream.readInt();

		}
		return buffer;
	}

	public static int[][] readIntMatrix(PackStream stream, int matrix[][]) throws IOException {
		short rows = stream.readShort();
		if(rows > 0) {
			if(matrix == null)
				matrix = new int[rows][];
			for(int i = 0; i < rows; i++) {
				short count = stream.readShort();
				// Rows of length zero or less are skipped, which leaves them null in a newly made
				// matrix.
				if(count > 0)
					matrix[i] = readInts(stream, count, matrix[i]);
			}

		}
		return matrix;
	}
}
