/*
 * Reads one object out of packed resource files as a size-bounded InputStream. The first
 * construction runs loadIndex, which parses the index resource into static tables. findEntry then
 * turns an object id into a data file number, a start offset and a byte size, and the constructor
 * opens that file and skips to the start. close does not close the underlying stream. It parks the
 * stream as a single shared cache, so the next PackStream on the same file at or after that
 * position skips forward instead of reopening. closeCached releases the cache.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class PackStream extends InputStream
{

	private InputStream stream;
	private int readPos = 0;
	private int start;
	private int size;
	private int entryIndex;
	private int variant;
	private String path;
	private static boolean indexLoaded = false;
	private static int entryCount;
	private static int offsetWidth;
	private static int maxLevel;
	private static int[] entryIds;
	private static int[][] entryOffsets;

	private static int blockCount;
	private static boolean[][] blockFlags;
	private static int[] blockOffsets;
	private static int[][] blockIds;

	private static InputStream cachedStream = null;
	private static int cachedEntryIndex = -1;
	private static int cachedPosition = -1;
	private static int cachedVariant = -1;

	// Reads a little-endian value of the given number of bytes.
	private static int readLittleEndian(InputStream stream, int length) throws IOException
	{
		int result = 0;
		// Length becomes a bit count so each byte lands 8 bits higher: for length 2, bytes 0x34
		// then 0x12 give 0x1234. At end of stream, read returns -1, and masking that with 0xFF
		// adds 0xFF for the byte.
		length <<= 3;
		for(int i = 0; i < length; i += 8)
		{
			result |= (stream.read() & 0xFF) << i;
		}
		return result;
	}

	private static void loadIndex()
	{
		InputStream reader = SDKMIDlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(Images.resourceDir).append("index").toString());

		try
		{
			// The leading byte is read and discarded.
			readLittleEndian(reader, 1);

			entryCount = readLittleEndian(reader, 2);

			offsetWidth = readLittleEndian(reader, 1);

			maxLevel = readLittleEndian(reader, 1);

			entryIds = new int[entryCount];
			// Each entry holds maxLevel + 1 offsets; findEntry uses only column 0.
			entryOffsets = new int[entryCount][maxLevel + 1];

			for(int i = 0; i < entryCount; i++)
			{
				entryIds[i] = readLittleEndian(reader, 2);
				for(int j = 0; j < maxLevel + 1; j++)
				{
					entryOffsets[i][j] = readLittleEndian(reader, offsetWidth);
				}

				// One more offset per entry is read and discarded to keep the stream aligned.
				readLittleEndian(reader, offsetWidth);
			}

			blockCount = readLittleEndian(reader, 2);

			// Flag bytes are rounded up to whole bytes, e.g. maxLevel 10 gives 2.
			int flagBytes = maxLevel / 8;
			if(maxLevel % 8 > 0)
			{
				flagBytes++;
			}

			blockFlags = new boolean[blockCount][maxLevel];
			blockOffsets = new int[blockCount];
			blockIds = new int[blockCount][];

			for(int i = 0; i < blockCount; i++)
			{
				int levelFlags = readLittleEndian(reader, flagBytes);
				int count = 0;

				for(int j = 0; j < maxLevel; j++)
				{
					// Bit j set means the block stores an id for level j; the set bits are counted
					// to size blockIds[i].
					blockFlags[i][j] = ((levelFlags & (1 << j)) != 0);
					if(blockFlags[i][j])
					{
						count++;
					}
				}

				blockOffsets[i] = readLittleEndian(reader, offsetWidth);
				blockIds[i] = new int[count];

				int position = 0;

				for(int j = 0; j < maxLevel; j++)
				{
					if(blockFlags[i][j])
					{
						blockIds[i][position++] = readLittleEndian(reader, offsetWidth);
					}
				}
			}
		}
		catch(IOException e)
		{
		}
		// indexLoaded is set whether or not parsing succeeded, so the constructor never runs
		// loadIndex again.
		try
		{
			reader.close();
		}
		catch(IOException e)
		{
		}

		indexLoaded = true;
	}

	private static int[] findEntry(int id)
	{
		// The id indexes blockOffsets directly, so it must be below blockCount.
		int start = blockOffsets[id];
		int entryIndex = 0;

		// The scan takes the first i > 0 with entryIds[i-1] < id <= entryIds[i]. For entryIds
		// {0,5,9} and id 7 it picks 2. If no i qualifies, entryIndex stays 0.
		for(int i = 0; i < entryCount; i++)
		{
			if(entryIds[i] >= id)
			{
				if(i > 0 && entryIds[i - 1] < id)
				{
					entryIndex = i;
					break;
				}
			}
		}

		int size = 0;
		// When id equals the entry's id, the size runs up to that entry's first offset. Otherwise
		// it runs up to the next block's offset, e.g. 160 - 100 = 60. For the last block the size
		// stays 0.
		if(id == entryIds[entryIndex])
		{
			size = entryOffsets[entryIndex][0] - start;
		}
		else
		{
			if(++id < blockCount)
			{
				size = blockOffsets[id] - start;
			}
		}
		// The fourth slot, the variant, is always 0 here.
		return new int[] {entryIndex, start, size, 0};
	}

	public static void closeCached()
	{
		if(cachedStream != null)
		{
			try
			{
				cachedStream.close();
			}
			catch(IOException e)
			{
			}
			cachedStream = null;
		}
	}

	/**
	 * Returns null on IOException. close parks the stream, so a following read from the same file
	 * can reuse it.
	 */
	public static byte[] readBytes(int objectId)
	{
		try
		{
			PackStream reader = new PackStream(objectId);
			byte[] result = new byte[reader.size];
			reader.read(result);
			reader.close();
			return result;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * Any Throwable during decoding gives null.
	 */
	public static ImageHolder loadObject(int objectId)
	{
		try
		{
			PackStream reader = new PackStream(objectId);
			ImageHolder result = Images.loadImage(reader);

			reader.close();
			return result;
		}
		catch(Throwable e)
		{
			return null;
		}
	}

	private static final byte[] tagBytes = new byte[]{(byte) 80, (byte) 76, (byte) 84, (byte) 69};

	/**
	 * The base object is decoded once, unmodified, into the first slot holding -1; any later -1
	 * slots stay null. Each other slot patches baseData in place and decodes it. The patches
	 * accumulate, so later images also carry earlier replacements.
	 */
	public static final ImageHolder[] loadObjects(int base, int[] replacementIds)
	{
		try
		{
			PackStream reader = new PackStream(base);
			byte[] baseData = new byte[reader.size];
			reader.read(baseData);
			reader.close();

			ImageHolder[] result = new ImageHolder[replacementIds.length];
			int i;
			for(i = 0; i < result.length; i++)
			{
				if(replacementIds[i] == -1)
				{

					result[i] = Images.loadImage(baseData, 0, baseData.length);
					break;
				}
			}
			for(i = 0; i < result.length; i++)
			{
				if(replacementIds[i] == -1)
				{
					continue;
				}
				PackStream stream = new PackStream(replacementIds[i]);
				byte[] replacement = new byte[stream.size];
				stream.read(replacement);
				stream.close();
				int index;
				// Finds the first occurrence of the four tagBytes; the search stops before the
				// last four bytes.
				for(index = 0; index < baseData.length - 4; index++)
				{
					if(baseData[index] == tagBytes[0] && baseData[index + 1] == tagBytes[1] && baseData[index + 2] == tagBytes[2] && baseData[index + 3] == tagBytes[3])
					{
						break;
					}
				}
				// The replacement starts 4 bytes before the tag, e.g. a tag at 37 means copying to
				// 33.
				index -= 4;
				System.arraycopy(replacement, 0, baseData, index, replacement.length);
				result[i] = Images.loadImage(baseData, 0, baseData.length);
			}
			return result;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	public PackStream(int id) throws IOException
	{
		if(!indexLoaded)
		{
			loadIndex();
		}

		int[] entry = findEntry(id);
		entryIndex = entry[0];
		start = entry[1];
		size = entry[2];
		variant = entry[3];
		// For entry 2 the path ends in "df2_0".
		path = new StringBuffer().append("/").append(Images.resourceDir).append("df").append(entryIndex).append("_").append(variant).toString();

		// The cached stream is reused only when it is on the same file and has not passed start.
		// Nulling cachedStream keeps two readers from sharing it.
		if(cachedStream != null && entryIndex == cachedEntryIndex && cachedVariant == variant && cachedPosition <= start)
		{
			stream = cachedStream;
			cachedStream = null;
			// Only the gap between the cached position and start is skipped.
			Images.skipBytes(stream, start - cachedPosition);
		}
		else
		{
			stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);

			if(start > 0)
			{
				Images.skipBytes(stream, start);
			}
		}

		readPos = 0;
	}

	public final void close() throws IOException
	{
		// Any other cached stream is closed before this one replaces it. cachedPosition records
		// where the underlying stream really is.
		if(cachedStream != null && cachedStream != stream)
		{
			cachedStream.close();
		}
		cachedStream = stream;
		cachedEntryIndex = entryIndex;
		cachedPosition = start + readPos;
		cachedVariant = variant;
	}

	public final int read() throws IOException
	{
		// Reads end at size bytes even if the file holds more.
		if(readPos >= size)
		{
			return -1;
		}
		readPos++;

		return stream.read();
	}

	public final int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
		if(readPos >= size)
		{
			return -1;
		}
		// Clamps the request to what remains: size 10, readPos 8, length 5 reads 2.
		if(readPos + length > size)
		{
			length = size - readPos;
		}

		int result = Images.readChunk(stream, buffer, offset, length);

		if(result != -1)
		{
			readPos += result;
		}
		return result;
	}

	public final short readShort() throws IOException
	{
		// Little-endian: the low byte is read first.
		return (short) ((read() & 0xFF | (read() & 0xFF) << 8));
	}

	public final int readInt() throws IOException
	{
		return read() | read() << 8 | read() << 16 | read() << 24;
	}

	public final int available()
	{
		return size - readPos;
	}

	/**
	 * Not clamped to size; readPos advances by the count actually skipped.
	 */
	public final long skip(long byteCount) throws IOException
	{
		long result = Images.skipBytes(stream, byteCount);
		if(result > 0)
		{
			readPos += result;
		}
		return result;
	}

	/**
	 * Reopens the file and skips back to start, bypassing the cache.
	 */
	public final void reset() throws IOException
	{
		stream.close();
		stream = SDKMIDlet.instance.getClass().getResourceAsStream(path);
		Images.skipBytes(stream, start);
		readPos = 0;
	}
}
