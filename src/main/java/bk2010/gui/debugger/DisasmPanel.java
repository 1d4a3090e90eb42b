/*
 * Shows all of memory as a scrolling single-selection list, with one row per 16-bit word, backed
 * by a MemoryModel and drawn by MemoryLocationRenderer. setPC both marks the PC row in the model
 * and selects and scrolls to that row.
 */
package bk2010.gui.debugger;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeSource;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class DisasmPanel extends JPanel {
    JList disasmList;
    MemoryModel memoryModel;

	public DisasmPanel(MemoryModel dataModel) {
		super(new BorderLayout());
		memoryModel = dataModel;
		disasmList = new JList(dataModel);
		disasmList.setCellRenderer(new MemoryLocationRenderer());
		// A prototype cell gives every row the same size, so the list does not measure all 32768
		// rows through the model and renderer.
		disasmList.setPrototypeCellValue(dataModel.getElementAt(0));
		disasmList.setVisibleRowCount(30);
		disasmList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane disasmScroll = new JScrollPane(disasmList,
        		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(disasmScroll);
		// -1 sets the model's PC to 0xfffe and selects row 32767, the last word.
		setPC(-1);
	}

	public void selectAddress(int addr) {
		// The row index is the word number: address 01000 octal gives row 256, and an odd address
		// maps to the word that contains it.
		addr = (addr & 0xffff) >> 1;
		disasmList.setSelectedIndex(addr);
		disasmList.ensureIndexIsVisible(addr);
    }

    public void setPC(int addr) {
    	memoryModel.setPC(addr);
		selectAddress(addr);
    }

	/**
	 * Stand-alone view of a fresh machine's memory, with a time source that always reports 0
	 * cycles.
	 */
	public static void main(String[] args) throws IOException {
		JFrame fr = new JFrame("Disasm test");
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		BaseBK001x machine = new BaseBK001x();
		TimeSource stillTime = new TimeSource() {
			@Override
			public long getCycles() {
				return 0;
			}
		};
		machine.setTimeSource(stillTime, 1000000);
		machine.timer.setTimeSource(stillTime);
		fr.add(new DisasmPanel(new MemoryModel(machine)));
		fr.pack();
		fr.setVisible(true);
	}
}
