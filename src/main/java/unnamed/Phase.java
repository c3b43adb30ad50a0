/*
 * Holds one objective's state and message and script settings; setPhase records the new state,
 * shows the matching message, and then runs the follow-ups. -1 means none for the message, script
 * and next-objective fields. Reaching state 2 activates the next objective, spawns the done script
 * and rechecks objectives. State 3 spawns the failed script, and state 1 selects arrowOnStart.
 */
package unnamed;

public final class Phase {
	public int kind;
	public int nextObjective;
	public int arrowOnStart;
	public int state;
	public int messageNew;
	public int messageDone;
	public int messageFailed;
	public int scriptOnDone;
	public int scriptOnFailed;
	public int clipIdA;
	public int clipIdB;
	public int flagK;
	public int nameId;
	public short[] arrowPoint;

	public Phase() {
		nextObjective = -1;
		arrowPoint = null;
	}

	/**
	 * Shows the message for the new state, then applies its objective and script effects; in kind
	 * 6, a request for state 2 while in state 3 is ignored.
	 */
	public final void setPhase(final int newState) {
		switch (newState) {
		case 1:
			if (Game.levelStarted && messageNew != -1) {
				Game.showMessage(79, messageNew, 8);
			}
			break;

		case 2:
			if (kind == 6 && state == 3) {
				return;
			}
			if (messageDone != -1) {
				Game.showMessage(80, messageDone, 8);
			}
			break;

		case 3:
			if (messageFailed != -1) {
				Game.showMessage(81, messageFailed, 8);
			}
			break;

		default:
			break;
		}
		// Assigned before the follow-ups, so they run with the new state already recorded.
		state = newState;
		if (state == 2) {
			if (nextObjective != -1) {
				Game.setObjectiveState(nextObjective, 1);
			}
			if (scriptOnDone != -1) {
				Game.scripts.spawnInstance(scriptOnDone, -1);
			}
			Game.checkObjectives(4);
		}
		if (state == 3 && scriptOnFailed != -1) {
			Game.scripts.spawnInstance(scriptOnFailed, -1);
		}
		if (state == 1) {
			Game.selectObjective(arrowOnStart);
		}
	}
}
