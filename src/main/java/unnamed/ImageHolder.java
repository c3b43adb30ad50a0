/*
 * Wraps an LCDUI Image: getGraphics returns a new Painter that draws onto it, and getRgb fills the
 * caller's int array from offset 0 and returns it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder {
	public Image image;

	public final void setImage(Object value) {
		image = (Image)value;
	}

	public final Painter getGraphics() {
		Painter g = new Painter();
		g.setTarget(image.getGraphics());
		return g;
	}

	public final Object getRgb(Object rgb, int scanlength, int x, int y, int width, int height) {
		image.getRGB((int[])rgb, 0, scanlength, x, y, width, height);
		return rgb;
	}
}
