/*
 * Draws one memory word as a single line of fixed columns: octal address, the two bytes as
 * characters, the octal word, a Radix-50 decoding, both bytes in octal, and a disassembly when the
 * word starts an instruction. getListCellRendererComponent only stores the row's MemoryLocation
 * and focus. paintComponent then draws from those fields, highlights the PC row and restores the
 * graphics font and colour afterwards.
 */
package bk2010.gui.debugger;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.cpu.Disasm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MemoryLocationRenderer extends JComponent implements ListCellRenderer {
    /* Position of text elements in the display, in terms of
     * fontWidth's */
    private static final int POS_ADDR = 0;
    private static final int POS_CHARS = 8;
    private static final int POS_DATA = 11;
    private static final int POS_RADIX50 = 18;
    private static final int POS_BYTE1 = 22;
    private static final int POS_BYTE2 = 26;
    private static final int POS_DISASM = 32;
    private static final int POS_ANNOT = 61;
    private static final int POS_TERMINAL = 93;

    /**
     * Forty symbols, indexed by each base-40 digit of a word.
     */
    public static final String RADIX50 = " ABCDEFGHIJKLMNOPQRSTUVWXYZ$._0123456789";

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Rows must be MemoryLocation objects, or the cast throws ClassCastException.
		curLocation = (MemoryLocation) value;
		curSelected = cellHasFocus;
		return this;
	}

	@Override
	public Dimension getMaximumSize() {
		// Sizes are cached in static fields shared by every instance: 133 characters at most,
		// POS_TERMINAL characters preferred, and zero minimum width.
		if (maximumSize == null)
			maximumSize = new Dimension(133 * Tools.fontWidth, Tools.fontHeight + 4);
		return maximumSize;
	}

	@Override
	public Dimension getMinimumSize() {
		if (minimumSize == null)
			minimumSize = new Dimension(0, Tools.fontHeight + 4);
		return minimumSize;
	}

	@Override
	public Dimension getPreferredSize() {
		if (preferredSize == null)
			preferredSize = new Dimension(POS_TERMINAL * Tools.fontWidth, Tools.fontHeight + 4);
		return preferredSize;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Color saveColor = g.getColor();
		Font saveFont = g.getFont();
		g.setFont(Tools.monoFont);
		// The green fill comes before any text, so the text is drawn over it.
		if ((curLocation.flags & MemoryLocation.FLAGS_PC) != 0) {
			g.setColor(Color.GREEN);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(saveColor);
		}
		String buf = String.format("%06o:", curLocation.address);
		g.drawString(buf, POS_ADDR * Tools.fontWidth, 2 + Tools.fontBase);

		int tmp = curLocation.value;
		StringBuilder srb = new StringBuilder(2);
		// The low byte comes first, then the high byte, each cut to 7 bits.
		srb.append((char) (tmp & 0x7f));
		srb.append((char) ((tmp >> 8) & 0x7f));
		buf = srb.toString();
		g.drawString(buf, POS_CHARS * Tools.fontWidth, 2 + Tools.fontBase);
		buf = String.format("%06o", curLocation.value);
		g.drawString(buf, POS_DATA * Tools.fontWidth, 2 + Tools.fontBase);

		/* Radix50 decoding */
		if (tmp > 63999) {
			buf = "???";
		} else {
			StringBuilder srb1 = new StringBuilder(3);
			srb1.append(RADIX50.charAt(tmp / 1600));
			tmp %= 1600;
			srb1.append(RADIX50.charAt(tmp / 40));
			tmp %= 40;
			srb1.append(RADIX50.charAt(tmp));
			buf = srb1.toString();
		}
		g.drawString(buf, POS_RADIX50 * Tools.fontWidth, 2 + Tools.fontBase);
		buf = String.format("%03o", curLocation.value & 0xff);
		g.drawString(buf, POS_BYTE1 * Tools.fontWidth, 2 + Tools.fontBase);
		buf = String.format("%03o", (curLocation.value >> 8) & 0xff);
		g.drawString(buf, POS_BYTE2 * Tools.fontWidth, 2 + Tools.fontBase);
		// Only the first word of an instruction carries length bits. Continuation words and
		// unreadable words leave the disassembly column blank.
		if ((curLocation.flags & MemoryLocation.FLAGS_LENMASK) != 0) {
			buf = Disasm.disasm(curLocation.memory, (short) curLocation.address, false);
			g.drawString(buf, POS_DISASM * Tools.fontWidth, 2 + Tools.fontBase);
		}
		if (curSelected)
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

		g.setFont(saveFont);
		g.setColor(saveColor);
	}

	MemoryLocation curLocation;
    boolean curSelected;

	static Dimension preferredSize, minimumSize, maximumSize;
}
