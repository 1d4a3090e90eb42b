/*
 * Text field whose preferred and maximum heights are the font size plus insets. The maximum width
 * is unbounded unless setConstrainWidth(true) is called; then the field never grows past its
 * preferred size.
 */
package bk2010.gui.helpers;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A JTextField that doesn't lie about it's preferred height
 */
public class SlickTextField extends JTextField {

	int rowHeight;

	boolean constrainedWidth;

	public SlickTextField() {
		super();
	}

	public SlickTextField(String text) {
		super(text);
	}

	public SlickTextField(int columns) {
		super(columns);
	}

	public SlickTextField(String text, int columns) {
		super(text, columns);
	}

	public SlickTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension ps = super.getPreferredSize();
		Insets insets = getInsets();
		ps.height = insets.bottom + insets.top + getRowHeight();

		return ps;
	}

	@Override
	public Dimension getMaximumSize() {
		if (constrainedWidth)
			return getPreferredSize();
		Dimension ps = new Dimension();
		Insets insets = getInsets();
		// Short.MAX_VALUE lets layouts such as BoxLayout stretch the field horizontally.
		ps.width = Short.MAX_VALUE;
		ps.height = insets.bottom + insets.top + getRowHeight();
		return ps;
	}

	/**
	 * Caches the font size; zero means not yet measured, and setFont clears it so the next call
	 * measures the new font.
	 */
	public int getRowHeight() {
		if (rowHeight != 0)
			return rowHeight;
		return rowHeight = getFont().getSize();
	}

	@Override
	public void setFont(Font f) {
		rowHeight = 0;
		super.setFont(f);
	}

	public void setConstrainWidth(boolean v) {
		constrainedWidth = v;
	}

}
