package unnamed;

/**
 * Camera state is kept in 8.8 fixed point: cameraX/cameraY hold pixels shifted left by 8, and
 * viewX/viewY hold the whole-pixel part.
 */
public final class Camera
{
	public static int viewX = 0;
	public static int viewY = 0;
	public static int cameraY = 0;
	public static int cameraX = 0;
	private static int targetX = 0;
	private static int targetY = 0;
	private static int speed = 1;
	private static int damping = 4;
	public static int mode = 0;
	private static boolean shaking = false;

	public static void setShaking(boolean shaking) {
		Camera.shaking = shaking;
	}

	public static void update()
	{
		// Large camera jumps relative to Game.activeCameraX/Game.activeCameraY trigger a nearby-unit
		// refresh before the camera moves this frame.
		if(MathUtil.approxDistance(Camera.viewX - Game.activeCameraX, Camera.viewY - Game.activeCameraY) > 120) {
			Game.refreshActiveEnemies();
		}

		switch(mode) {
			case 1: {
				// Damping halves each frame before it is used, after setMode(1) resets it to 4,
				// giving divisors speed+2, speed+1, then speed, so easing speeds up over the first
				// frames.
				damping >>= 1;
				cameraX += (targetX - cameraX) / (speed + damping);
				cameraY += (targetY - cameraY) / (speed + damping);
				// A distance of 1280 is 5 pixels in 8.8 fixed point; within that the camera snaps
				// to the target and stops moving.
				if(MathUtil.approxDistance(targetX - cameraX, targetY - cameraY) <= 1280) {
					cameraX = targetX;
					cameraY = targetY;
					setMode(0);
				}
			} break;
			case 0:
			default:
			break;
		}
		int shakeX = 0;
		int shakeY = 0;
		if(shaking)
		{
			// Shake adds -2..2 whole pixels (shifted into fixed point) to this frame's view only,
			// so it never alters the position or the target.
			shakeX = MathUtil.nextRandomRange(-2, 2) << 8;
			shakeY = MathUtil.nextRandomRange(-2, 2) << 8;
		}
		viewX = cameraX + shakeX >> 8;
		viewY = cameraY + shakeY >> 8;
	}

	public static int getCentreX()
	{
		// The view centre is the camera origin plus a fixed offset of 120 pixels in x and 150 in y
		// (30720 and 38400 in 8.8 form).
		return 30720 + cameraX;
	}

	public static int getCentreY()
	{
		return 38400 + cameraY;
	}

	/**
	 * Takes a screen-centre position, clamps it to the map and, when Game.limitRight is not -1, to the
	 * bounds in Game.limitLeft/limitRight/limitTop/limitBottom, then stops any easing.
	 */
	public static void setPosition(int x, int y)
	{
		x -= 30720;
		y -= 38400;

		if(x < 0)
		{
			x = 0;
		}
		// 240 by 300 pixels is the view size; the right and bottom clamps keep the whole view
		// inside the map.
		if((x >> 8) + 240 > Settings.mapPixelWidth)
		{
			x = Settings.mapPixelWidth - 240 << 8;
		}
		if(y < 0)
		{
			y = 0;
		}
		if((y >> 8) + 300 > Settings.mapPixelHeight)
		{
			y = Settings.mapPixelHeight - 300 << 8;
		}
		if(Game.limitRight != -1)
		{
			if((x >> 8) + 240 > Game.limitRight)
			{
				x = Game.limitRight - 240 << 8;
			}
			if(x >> 8 < Game.limitLeft)
			{
				x = Game.limitLeft << 8;
			}
			if(y >> 8 < Game.limitTop)
			{
				y = Game.limitTop << 8;
			}
			if((y >> 8) + 300 > Game.limitBottom)
			{
				y = Game.limitBottom - 300 << 8;
			}
		}
		cameraX = x;
		cameraY = y;
		// The target is set equal to the position so a later mode 1 move does not ease back toward
		// an old target.
		targetX = cameraX;
		targetY = cameraY;
		viewX = cameraX >> 8;
		viewY = cameraY >> 8;

		setMode(0);
	}

	/**
	 * Same clamping as setPosition but only sets the target; the position then eases there in
	 * update.
	 */
	public static void moveTo(int x, int y) {
		y -= 38400;
		x -= 30720;
		int upperXBound = Settings.mapPixelWidth;
		int lowerXBound = 0;
		int lowerYBound = 0;
		int upperYBound = Settings.mapPixelHeight;
		if(Game.limitRight != -1)
		{
			upperXBound = Game.limitRight;
			lowerXBound = Game.limitLeft;
			lowerYBound = Game.limitTop;
			upperYBound = Game.limitBottom;
		}
		if(x >> 8 >= lowerXBound && (x >> 8) + 240 <= upperXBound) {
			targetX = x;
		} else if(x >> 8 < lowerXBound) {
			targetX = lowerXBound << 8;
		} else {
			targetX = upperXBound - 240 << 8;
		}
		if(y >> 8 >= lowerYBound && (y >> 8) + 300 <= upperYBound) {
			targetY = y;
		} else if(y >> 8 < lowerYBound) {
			targetY = lowerYBound << 8;
		} else {
			targetY = upperYBound - 300 << 8;
		}
		setMode(1);
	}

	public static void moveToWithSpeed(int x, int y, int speed) {
		// setMode(0) runs first so that leaving mode 1 does not reset the speed assigned on the
		// next line.
		setMode(0);
		Camera.speed = speed;
		moveTo(x,y);
	}
	/**
	 * Leaving mode 1 restores the default speed of 1; entering mode 1 restarts damping at 4.
	 */
	private static void setMode(int mode) {
		if(Camera.mode == 1) {
			speed = 1;
		}
		Camera.mode = mode;
		if(mode == 1) {
			damping = 4;
		}
	}
}
