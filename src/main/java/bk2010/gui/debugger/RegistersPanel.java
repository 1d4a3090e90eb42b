/*
 * Wraps the ten-row register list, drawn by a CPURegisterRenderer bound to one CPU, in a panel.
 */
package bk2010.gui.debugger;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.cpu.K1801VM1;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class RegistersPanel extends JPanel {
	JList registerList = new JList(new RegisterListModel());

	public RegistersPanel(K1801VM1 cpu) {
		super(new BorderLayout());
		registerList.setCellRenderer(new CPURegisterRenderer(cpu));
		// The prototype makes the list size each row from the renderer's fixed preferred size
		// instead of measuring every row.
		registerList.setPrototypeCellValue(Boolean.TRUE);
		// All ten rows fit at once, and the list is added without a scroll pane.
		registerList.setVisibleRowCount(10);
		registerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(registerList);
	}

	/**
	 * Stand-alone preview with a bus proxy that reports no words and no interrupts. psw 0xff fills
	 * the flag row.
	 */
	public static void main(String[] args) {
		JFrame fr = new JFrame("Disasm test");
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		K1801VM1 cpu = new K1801VM1(new QBusProxy() {
			@Override public int getBaseAddress() { return 0; }
			@Override public int getNumWords() { return 0; }

			@Override
			public byte interruptVector() {
				return 0;
			}

			@Override
			public boolean gotInterrupt() {
				return false;
			}

			@Override
			public void reset() {
			}
		});
		cpu.psw = 0xff;
		fr.add(new RegistersPanel(cpu));
		fr.pack();
		fr.setVisible(true);
	}
}
