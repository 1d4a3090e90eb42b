/*
 * Shows a window with the memory disassembly, scrolled to the PC, and the CPU registers. It also
 * lets the thread running the CPU block in invokeDebugger until the user chooses to step or
 * continue. Keys released in the frame or in either list reach keyReleased, which changes the
 * volatile dbgState that the blocked thread polls.
 */
package bk2010.gui.debugger;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeSource;
import bk2010.hardware.cpu.K1801VM1;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * Toplevel debugger window
 */
public class DebuggerFrame extends JFrame implements KeyListener {
	K1801VM1 cpu;
	DisasmPanel disasmPanel;
	RegistersPanel registersPanel;

	public DebuggerFrame(K1801VM1 cpu) {
		super("Debugger");
		this.cpu = cpu;
		add(disasmPanel = new DisasmPanel(new MemoryModel(cpu.machine)), "Center");
		add(registersPanel = new RegistersPanel(cpu), "East");
		pack();

		setFocusable(true);
		addKeyListener(this);
		// The lists take the focus when the window shows, so they pass the keys on too.
		disasmPanel.disasmList.addKeyListener(this);
		registersPanel.registerList.addKeyListener(this);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public void resync() {
		disasmPanel.setPC(cpu.regs[K1801VM1.PC]);
	}

	/**
	 * Blocks the calling thread, polling every 30 ms. It returns true after Space, which means one
	 * trace step. It returns false after G, or when the window is hidden. resync moves the listing
	 * to the current PC first.
	 */
	public boolean invokeDebugger() {
		resync();
		dbgState = DBG_LOCK;
		setVisible(true);
		repaint();
		// for now, keep the CPU thread stopped
		while (dbgState == DBG_LOCK) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// Restore the interrupted status
				Thread.currentThread().interrupt();
			}
			if (!isVisible()) {
				dbgState = DBG_OFF;
			}
		}
		if (dbgState == DBG_TRACE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent event) {
		// Keys act only while a caller waits in invokeDebugger; at any other time they are
		// ignored.
		if (dbgState == DBG_LOCK) {
			switch (event.getKeyCode()) {
			case KeyEvent.VK_SPACE:
				dbgState = DBG_TRACE;
				break;
			case KeyEvent.VK_G:
				dbgState = DBG_OFF;
				break;
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Opens the debugger on a fresh machine whose time source always reports 0 cycles, and exits
	 * the program on close instead of hiding the window.
	 */
	public static void main(String[] args) throws IOException {
		BaseBK001x machine = new BaseBK001x();
		TimeSource stillTime = new TimeSource() {
			@Override
			public long getCycles() {
				return 0;
			}
		};
		machine.setTimeSource(stillTime, 1000000);
		machine.timer.setTimeSource(stillTime);
		K1801VM1 cpu = new K1801VM1(machine);
		DebuggerFrame fr = new DebuggerFrame(cpu);
		fr.setDefaultCloseOperation(EXIT_ON_CLOSE);
		fr.resync();
		fr.setVisible(true);
	}

	/**
	 * Written on the event thread and read by the polling thread, so it must be volatile.
	 */
	volatile int dbgState = DBG_OFF;
	private static final int DBG_OFF = 0;
	private static final int DBG_TRACE = 1;
	private static final int DBG_LOCK = 2;
}
