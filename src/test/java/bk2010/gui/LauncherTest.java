/*
 * Runs the launcher dialog through LauncherHWConfigurationDialog.doIt on its own thread, clicks a
 * button found by its text on the event thread, and checks the MachineConfiguration returned and
 * the settings file. One test saves changed settings and expects the next launch to show them; the
 * other writes unrecognised values and expects defaults to remain.
 */
package bk2010.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bk2010.preferences.MachineConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The launcher as Emulator.main shows it, its buttons clicked, and the settings file. */
public class LauncherTest {
	/** Runs doIt, clicks the named button when the dialog shows, returns what doIt returned. */
	static MachineConfiguration launch(String button) throws Exception {
		// doIt blocks until a button is pressed, so it runs in a FutureTask off the test thread
		// and task.get collects its result after the click.
		FutureTask<MachineConfiguration> task = new FutureTask<>(LauncherHWConfigurationDialog::doIt);
		new Thread(task).start();
		// Up to 100 polls at 50 ms, about 5 seconds, for a showing launcher holding the button.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				AbstractButton b = w.isShowing() && w instanceof LauncherHWConfigurationDialog ? find(w, button) : null;
				if (b != null) {
					// Clicked on the Swing event thread, where component actions belong.
					SwingUtilities.invokeLater(b::doClick);
					return task.get();
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no launcher");
	}

	/**
	 * Depth-first search of the component tree; the first button whose text matches exactly, or
	 * null.
	 */
	static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = find((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void startAndQuitKeepTheSettings() throws Exception {
		File cfg = new File(MachineConfiguration.FILE_NAME);
		// Deleted so Start itself must create the file.
		cfg.delete();
		assertTrue(launch("Start emulator").doLaunch);
		assertTrue(cfg.exists());

		MachineConfiguration mc = new MachineConfiguration();
		mc.readFromFile();
		mc.machine.select(3);
		mc.Covox.select(2);
		mc.fakeTape.setState(true);
		mc.diskA.readOnly.setState(true);
		mc.diskB.imageFile = new File("disks/other.img");
		mc.writeTape.useTape.setState(true);
		mc.saveToFile();

		// Quit still returns the settings saved above, read in by the launcher; readTape stays off
		// since only writeTape changed.
		mc = launch("Quit");
		assertFalse(mc.doLaunch);
		assertEquals("BK-0011M", mc.machine.getSelectedName());
		assertEquals(2, mc.Covox.getSelected());
		assertTrue(mc.fakeTape.getState());
		assertTrue(mc.diskA.readOnly.getState());
		assertEquals(new File("disks/other.img"), mc.diskB.imageFile);
		assertTrue(mc.writeTape.useTape.getState());
		assertFalse(mc.readTape.useTape.getState());
	}

	@Test
	public void unknownValuesInTheFileLeaveTheDefaults() throws Exception {
		try (FileWriter w = new FileWriter(MachineConfiguration.FILE_NAME)) {
			// BK-0012 is no machine name and Maybe neither On nor Off, so those two keep their
			// defaults while the valid No sound line still applies.
			w.write("Machine = BK-0012\nFake tape = Maybe\nNo sound = On\n");
		}
		MachineConfiguration mc = new MachineConfiguration();
		mc.readFromFile();
		assertEquals(0, mc.machine.getSelected());
		assertFalse(mc.fakeTape.getState());
		assertTrue(mc.noSound.getState());
	}
}
