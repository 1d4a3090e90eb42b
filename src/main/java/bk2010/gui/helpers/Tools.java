/*
 * Holds a 14-point monospaced font and its glyph metrics, measured once at class load from the
 * bounds of "0".
 */
package bk2010.gui.helpers;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public final class Tools {
	public static final Font monoFont = new Font("Monospaced", Font.PLAIN, 14);
	public static final int fontHeight;
	public static final int fontWidth;
	public static final int fontBase;

	static {
		Rectangle2D lm = monoFont.getStringBounds("0", new FontRenderContext(null, true, true));
		// Height is rounded up and kept at 10 pixels or more; fontBase is the ascent, the negated
		// top of the bounds.
		fontHeight = (int) Math.max(Math.ceil(lm.getHeight()), 10);
		fontWidth = (int) Math.ceil(lm.getWidth());
		fontBase = (int) -lm.getMinY();
	}
}
