/*
 * Tracks one sprite's place in a sheet from Game.sheets: animId picks the sheet, frame picks a
 * sequence whose cells index steps through, and timer counts the advance calls left on the current
 * cell. In flags, bits 0-2 go to every draw call, 0x1000 plays backwards, 0x800 stops on the end
 * cell instead of wrapping, and 0x20 marks reaching the end. palette and paletteShift are set on
 * the shared sheet only for the length of each draw.
 */
package unnamed;

public final class SpriteState {
	int flags;
	int animId;
	int index;
	int frame;
	private int timer;
	int palette;
	int paletteShift;

	public SpriteState() {
		// -1 matches the value each draw restores on the sheet.
		palette = -1;
		paletteShift = 0;
	}

	public final void setFrame(int frameIndex) {
		frame = frameIndex;
		if((flags & 0x1000) == 0)
			index = 0;
		else
			index = Game.sheets[animId].getCellCount(frame) - 1;
		timer = Game.sheets[animId].getStepDuration(frame, index);
		// Masking with -33 clears the end flag 0x20.
		flags &= -33;
	}

	public final void setIndex(int newIndex) {
		index = newIndex;
		timer = Game.sheets[animId].getStepDuration(frame, index);
		flags &= -33;
	}

	public final int frameCount() {
		return Game.sheets[animId].getCellCount(frame);
	}

	public final void advance() {
		// Stops when the timer is 0, or when a sprite set to stop on its end cell has reached it.
		if(timer == 0 || (flags & 0x820) == 2080)
			return;
		// Clearing 0x20 on each step means a looping sprite reports finished only until the next
		// advance call after it wraps.
		flags &= -33;
		if(--timer <= 0) {
			Animation spriteData = Game.sheets[animId];
			if((flags & 0x1000) == 0) {
				index++;
				if(index >= spriteData.getCellCount(frame)) {
					if((flags & 0x800) != 0)
						index--;
					else
						index = 0;
					flags |= 0x20;
				}
			} else {
				index--;
				if(index < 0) {
					if((flags & 0x800) != 0)
						index++;
					else
						index = Game.sheets[animId].getCellCount(frame) - 1;
					flags |= 0x20;
				}
			}
			timer = spriteData.getStepDuration(frame, index);
		}
	}

	public final boolean isFinished() {
		// A cell with a step duration of 0 never advances, so it counts as finished.
		if(timer == 0)
			return true;
		return (flags & 0x20) != 0;
	}

	public final void drawWithOffset(Painter graphics, int screenX, int screenY) {
		Animation animDb = Game.sheets[animId];
		Animation.setRenderer(graphics);
		animDb.remapIndex = palette;
		animDb.paletteIndex = paletteShift;
		animDb.drawSprite(frame, index, screenX - Camera.viewX, screenY - Camera.viewY, flags & 7);
		// Reset so that other sprites sharing this sheet draw without this palette.
		animDb.remapIndex = -1;
		animDb.paletteIndex = 0;
	}

	public final void drawAt(Painter graphics, int screenX, int screenY) {
		Animation animDb = Game.sheets[animId];
		Animation.setRenderer(graphics);
		animDb.remapIndex = palette;
		animDb.paletteIndex = paletteShift;
		animDb.drawSprite(frame, index, screenX, screenY, flags & 7);
		animDb.remapIndex = -1;
		animDb.paletteIndex = 0;
	}

	public final void drawCell(Painter graphics, int frameIndex, int cellIndex, int screenX, int screenY) {
		Animation animDb = Game.sheets[animId];
		Animation.setRenderer(graphics);
		animDb.remapIndex = palette;
		animDb.paletteIndex = paletteShift;
		// The given frame and cell are drawn, not the current ones.
		animDb.drawSprite(frameIndex, cellIndex, screenX - Camera.viewX, screenY - Camera.viewY, flags & 7);
		animDb.remapIndex = -1;
		animDb.paletteIndex = 0;
	}

	public final void drawGroup(Painter graphics, int group, int screenX, int screenY) {
		Animation animDb = Game.sheets[animId];
		Animation.setRenderer(graphics);
		animDb.remapIndex = palette;
		animDb.paletteIndex = paletteShift;
		animDb.drawGroup(group, screenX - Camera.viewX, screenY - Camera.viewY, flags & 7);
		animDb.remapIndex = -1;
		animDb.paletteIndex = 0;
	}

	public final void drawIndexed(Painter graphics, int screenX, int screenY) {
		Animation animDb = Game.sheets[animId];
		Animation.setRenderer(graphics);
		animDb.remapIndex = palette;
		animDb.paletteIndex = paletteShift;
		// Uses the current cell index as the group number.
		animDb.drawGroup(index, screenX - Camera.viewX, screenY - Camera.viewY, flags & 7);
		animDb.remapIndex = -1;
		animDb.paletteIndex = 0;
	}
}
