/*
 * Paints one row of the debugger's register list from live CPU state. The list passes only a row
 * index, and paintComponent reads the matching register or PSW at paint time, so each repaint
 * shows current values. Rows 0 to 7 show a named general register in octal, row 8 the PSW in
 * octal, row 9 the PSW as flag letters, and any other index the text "No register".
 */
package bk2010.gui.debugger;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.cpu.Disasm;
import bk2010.hardware.cpu.K1801VM1;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class CPURegisterRenderer extends JComponent implements ListCellRenderer {
	private K1801VM1 cpu;

	public CPURegisterRenderer(K1801VM1 cpu) {
		this.cpu = cpu;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Only the row index decides what is drawn; value is ignored, and the focus flag, not
		// isSelected, decides the outline.
		curRegister = index;
		curSelected = cellHasFocus;
		return this;
	}

	@Override
	public Dimension getMaximumSize() {
		// The three sizes are cached in static fields, so every instance shares the first value
		// computed: PSW_WIDTH characters plus 2 pixels wide, font height plus 4 high.
		if (maximumSize == null)
			maximumSize = new Dimension(PSW_WIDTH * Tools.fontWidth + 2,
					Tools.fontHeight + 4);
		return maximumSize;
	}

	@Override
	public Dimension getMinimumSize() {
		if (minimumSize == null)
			minimumSize = new Dimension(PSW_WIDTH * Tools.fontWidth + 2,
					Tools.fontHeight + 4);
		return minimumSize;
	}

	@Override
	public Dimension getPreferredSize() {
		if (preferredSize == null)
			preferredSize = new Dimension(PSW_WIDTH * Tools.fontWidth + 2,
					Tools.fontHeight + 4);
		return preferredSize;
	}

	@Override
	protected void paintComponent(Graphics g) {
		String buf = "No register";
		Color saveColor = g.getColor();
		Font saveFont = g.getFont();
		g.setFont(Tools.monoFont);
		if (curRegister >= 0 && curRegister < 8) {
			buf = String.format("%2s = %06o", Disasm.regnames[curRegister],
					cpu.regs[curRegister] & 0xffff);
		} else if (curRegister == 8) {
			buf = String.format("PSW: %06o", cpu.psw & 0xffff);
		} else if (curRegister == 9) {
			StringBuilder sb = new StringBuilder(PSW_WIDTH);
			int tmp = cpu.psw;
			// Walks bits 10 down to 0 and prints the pswBits letter wherever the bit is set, so
			// bit 0 gives 'C' and bit 8 gives 'H'. With psw 0xff the row reads "   I  TNZVC",
			// because bits 5 and 6 have blank letters.
			for (int i = PSW_WIDTH; i > 0; i--) {
				sb.append(((tmp & (1 << (i - 1))) > 0) ? pswBits.charAt(PSW_WIDTH - i) : ' ');
			}
			buf = sb.toString();
		}
		g.drawString(buf, 2, 2 + Tools.fontBase);

		if (curSelected)
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

		g.setFont(saveFont);

		g.setColor(saveColor);
	}

	public static final int PSW_WIDTH = 11;
	public static final String pswBits = "  HI  TNZVC";
	int curRegister = 0;
	boolean curSelected = false;
	static Dimension preferredSize, minimumSize, maximumSize;
}
