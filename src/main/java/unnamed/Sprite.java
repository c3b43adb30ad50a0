/*
 * Holds an object whose type fixes, in the constructor, the sizes of its data bytes, values shorts
 * and counters ints. readFrom then fills those arrays from a PackStream in a layout set per type.
 * update runs per-frame logic for types 6, 24 and 105. Types 6 and 24 test Game.player against a
 * shape and start Game.scripts with ids taken from values. Type 105 fires a timed series of
 * Game.strike calls and then sets finished.
 */
package unnamed;

import java.io.IOException;

public class Sprite {
	public int posX;
	public int posY;
	public int type;
	public int subType;
	public int state;
	byte[] data;
	short[] values;
	int[] counters;
	public boolean finished;

	/**
	 * Allocates no arrays; type stays 0.
	 */
	public Sprite()
	{
		finished = false;
	}

	/**
	 * Types without a case leave the arrays null. readFrom for types 6 and 24 replaces values with
	 * an array sized from the stream.
	 */
	public Sprite(int type)
	{
		this.type = type;
		switch(type)
		{
			case 2:
			{
				data = new byte[6];
			}
			break;
			case 3:
			{
				data = new byte[12];
				values = new short[8];
			}
			break;
			case 4:
			{
				data = new byte[4];
				values = new short[2];
			}
			break;
			case 6:
			{
				data = new byte[6];
				state = 0;
			}
			break;
			case 9:
			{
				data = new byte[5];
				values = new short[1];
			}
			break;
			case 10:
			{
				data = new byte[2];
			}
			break;
			case 11:
			{
				data = new byte[8];
			}
			break;
			case 13:
			{
				data = new byte[4];
				values = new short[3];
			}
			break;
			case 14:
			{
				data = new byte[1];
				values = new short[2];
			}
			break;
			case 15:
			{
				values = new short[2];
			}
			break;
			case 24:
			{
				data = new byte[8];
				state = 0;
			}
			break;
			case 26:
			{
				data = new byte[6];
			}
			break;
			case 27:
			{
				data = new byte[3];
				values = new short[4];
				counters = new int[1];
			}
			break;
			case 103:
			{
				data = new byte[5];
				counters = new int[9];
			}
			break;
			case 105:
			{
				values = new short[9];
			}
			break;
		}
	}

	/**
	 * Must follow the constructor for the same type, because it writes into the arrays allocated
	 * there. Exceptions are printed and swallowed, leaving fields read so far in place.
	 */
	public void readFrom(PackStream reader)
	{
		try
		{
			switch(type)
			{
				case 3:
				{
					subType = reader.read() & 0xFF;
					readShape(reader);
					values[0] = reader.readShort();
					data[6] = (byte) reader.read();
					data[7] = (byte) reader.read();
					data[8] = (byte) reader.read();
					values[1] = reader.readShort();
					data[9] = (byte) reader.read();
					values[2] = reader.readShort();
					values[3] = reader.readShort();
					values[4] = reader.readShort();
					values[5] = reader.readShort();
					values[6] = reader.readShort();
					data[10] = (byte) reader.read();
					data[11] = (byte) reader.read();
					values[7] = reader.readShort();
				}
				break;
				case 6:
				{
					subType = reader.read() & 0xFF;
					data[5] = (byte) reader.read();
					// data[5] counts the trailing script ids. values[0..1] offset the shape,
					// values[2] is the script, and values[3..] are the ids.
					values = new short[3 + data[5]];
					values[0] = reader.readShort();
					values[1] = reader.readShort();
					readShape(reader);
					values[2] = reader.readShort();
					for(int i = 0; i < data[5]; i++)
					{
						values[i + 3] = reader.readShort();
					}
				}
				break;
				case 9:
				{
					subType = reader.read() & 0xFF;
					data[0] = (byte) reader.read();
					data[1] = (byte) reader.read();
					data[2] = (byte) reader.read();
					data[3] = (byte) reader.read();
					data[4] = (byte) reader.read();
					values[0] = reader.readShort();
				}
				break;
				case 10:
				{
					subType = reader.read() & 0xFF;
					data[0] = (byte) reader.read();
					data[1] = (byte) reader.read();
				}
				break;
				case 24:
				{
					data[5] = (byte) reader.read();
					// values[2] and values[3] are the enter and leave scripts, with data[6] and
					// data[7] ids for each. Those ids sit from values[4] on, in a tail sized by
					// data[5].
					values = new short[4 + data[5]];
					values[0] = reader.readShort();
					values[1] = reader.readShort();
					readShape(reader);
					values[2] = reader.readShort();
					data[6] = (byte) reader.read();
					values[3] = reader.readShort();
					data[7] = (byte) reader.read();
					for(int i = 0; i < data[5]; i++)
					{
						values[i + 4] = reader.readShort();
					}
				}
				break;
				default:
				break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * data[0] selects the test (2 means shapesCollide), data[1] and data[2] offset the shape, and
	 * data[3] is read unsigned as a diameter.
	 */
	public final void readShape(PackStream reader) throws IOException
	{
		data[0] = (byte) reader.read();
		data[1] = (byte) reader.read();
		data[2] = (byte) reader.read();
		data[3] = (byte) reader.read();
		data[4] = (byte) reader.read();
	}

	public void draw(Painter painter)
	{
	}

	public void update()
	{
		Animation anim;
		int dy;
		int dx;
		int offset;
		boolean hit;
		switch(type)
		{
			case 6:
			{
				// State 1 marks a one-shot trigger as fired, so the script runs only on the first
				// hit.
				if(state != 1)
				{
					if(data[0] == 2)
					{
						// Player positions are 8.8 fixed point, so >> 8 gives whole pixels.
						hit = MathUtil.shapesCollide(values[0], values[1], data, Game.player.posX >> 8, Game.player.posY >> 8, Game.player.data);
					}
					else
					{
						// The circle centre is offset plus values plus half the diameter: data[1]
						// 4, values[0] 100, data[3] 20 gives centre x 114 and radius 10.
						hit = MathUtil.pointInCircle(Game.player.posX >> 8, Game.player.posY >> 8, data[1] + values[0] + ((data[3] & 0xFF) >> 1), data[2] + values[1] + ((data[3] & 0xFF) >> 1), (data[3] & 0xFF) >> 1);
					}
					if(hit)
					{
						int[] ids = null;
						// ids stays null when there are no trailing values.
						if(data[5] > 0)
						{
							ids = new int[data[5]];
							for(int j = 0; j < data[5]; j++)
							{
								ids[j] = values[j + 3];
							}
						}
						state = 1;
						if(values[2] != -1)
						{
							Game.scripts.spawnWithArgs(values[2], -1, ids);
						}

					}
				}
			}
			break;
			case 24:
			{
				// State 0 means outside and 1 means inside; the enter script runs on 0 to 1 and
				// the leave script on 1 to 0. State 2 disables the trigger.
				if(state != 2)
				{
					if(data[0] == 2)
					{
						hit = MathUtil.shapesCollide(values[0], values[1], data, Game.player.posX >> 8, Game.player.posY >> 8, Game.player.data);
					}
					else
					{
						hit = MathUtil.pointInCircle(Game.player.posX >> 8, Game.player.posY >> 8, data[1] + values[0] + ((data[3] & 0xFF) >> 1), data[2] + values[1] + ((data[3] & 0xFF) >> 1), (data[3] & 0xFF) >> 1);
					}
					if(hit && state == 0)
					{
						if(values[2] != -1)
						{
							int[] ids = null;
							if(data[6] > 0)
							{
								ids = new int[data[6]];
								for(int j = 0; j < data[6]; j++)
								{
									ids[j] = values[j + 4];
								}
							}
							Game.scripts.spawnWithArgs(values[2], -1, ids);
						}
						state = 1;
					}
					else if(!hit && state == 1)
					{
						if(values[3] != -1)
						{
							int[] ids = null;
							if(data[7] > 0)
							{
								ids = new int[data[7]];
								for(int j = 0; j < data[7]; j++)
								{
									// Leave ids follow the enter ids, so they start at
									// values[data[6] + 4].
									ids[j] = values[data[6] + 4 + j];
								}
							}
							Game.scripts.spawnWithArgs(values[3], -1, ids);
						}
						state = 0;
					}
				}
			}
			break;
			case 105:
			{
				// values[8] counts frames: strikes fall on 8, 16, 24 and 32, the decoration
				// changes at 24, and finished is set at 33.
				values[8]++;
				if(values[8] % 8 == 0)
				{
					anim = Game.sheets[2];
					// The cell count of group values[7] is the gap between consecutive
					// groupStarts, and one cell is picked at random as the strike offset.
					int cellCount = anim.groupStarts[values[7] + 1] - anim.groupStarts[values[7]];
					dx = 0;
					dy = 0;
					offset = MathUtil.nextRandomBelow(cellCount);
					dx = anim.cellX[anim.groupStarts[values[7]] + offset];
					dy = anim.cellY[anim.groupStarts[values[7]] + offset];
					if(Animation.halfSize)
					{
						dx >>= 1;
						dy >>= 1;
					}
					// The strike radius halves on each strike but never falls below 2, e.g. 20, 10,
					// 5, 2.
					values[5] /= 2;
					if(values[5] < 2)
					{
						values[5] = 2;
					}
					// The randomised position is shifted into 8.8 form before striking.
					Game.strike((values[0] + dx) << 8, (values[1] + dy) << 8, values[2], values[3], values[5], values[4], (byte) 0);
				}
				if(values[8] == 24)
				{
					Game.addDecorationState(values[6], 1 << 6);
					Settings.viewReset = true;
				}
				if(values[8] > 32)
				{
					finished = true;
				}
			}
			break;
			default:
			break;
		}
	}
}
