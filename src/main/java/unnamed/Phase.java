package unnamed;

public final class Phase {
	public int kind;
	public int cellIndex;
	public int soundOnEnter;
	public int state;
	public int soundIdA;
	public int soundIdB;
	public int soundIdC;
	public int musicIdA;
	public int musicIdB;
	public int clipIdA;
	public int clipIdB;
	public int flagK;
	public int nameId;
	public short[] cells;

	public Phase() {
		cellIndex = -1;
		cells = null;
	}

	/**
	 * Shows the message for the new state, then applies its objective and script effects; in kind
	 * 6, a request for state 2 while in state 3 is ignored.
	 */
	public final void setPhase(final int newState) {
		switch (newState) {
		case 1:
			if (Game.lockCamera && soundIdA != -1) {
				Game.beginState(79, soundIdA, 8);
			}
			break;

		case 2:
			if (kind == 6 && state == 3) {
				return;
			}
			if (soundIdB != -1) {
				Game.beginState(80, soundIdB, 8);
			}
			break;

		case 3:
			if (soundIdC != -1) {
				Game.beginState(81, soundIdC, 8);
			}
			break;

		default:
			break;
		}
		state = newState;
		// state was just set to newState, so these checks react to the state being entered.
		if (state == 2) {
			if (cellIndex != -1) {
				Game.setRegionState(cellIndex, 1);
			}
			if (musicIdA != -1) {
				Game.soundPlayer.spawnInstance(musicIdA, -1);
			}
			Game.updateRegionStates(4);
		}
		if (state == 3 && musicIdB != -1) {
			Game.soundPlayer.spawnInstance(musicIdB, -1);
		}
		if (state == 1) {
			Game.selectRegion(soundOnEnter);
		}
	}
}
