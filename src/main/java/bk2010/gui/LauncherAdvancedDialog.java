/*
 * Shows a modal dialog of extra display settings for a MachineConfiguration. Each group is a
 * helper component built straight from a field of the given configuration, with no copy made. doIt
 * blocks on the modal setVisible call, then disposes the dialog. There is no cancel path: OK,
 * Enter and Escape all only hide the dialog. The multicolor, mono color and afterglow controls are
 * shown disabled.
 */
package bk2010.gui;

import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Dialog that allows to edit additional display settings. 
 */
public class LauncherAdvancedDialog extends JDialog {

	MachineConfiguration selectedConfiguration;
	
	public LauncherAdvancedDialog(MachineConfiguration mc)
	{
		super((Frame)null,"Additional settings",true);
		// The dialog keeps the caller's object itself rather than a copy, so doIt has nothing to
		// return.
		selectedConfiguration = mc;
		
		AbstractAction okAction = new AbstractAction()
		{
		  public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
		  }
		};
				
		add(new RadioButtonPanel(
				selectedConfiguration.screenSize),
				BorderLayout.WEST);
		
		Box centerPanel = Box.createVerticalBox();
		centerPanel.add(new RadioButtonPanel(
				selectedConfiguration.interpolateWhen));

		OnOffBox oob = new OnOffBox(selectedConfiguration.multicolor);
		// Shown but disabled, so this option cannot be changed from here. The mono color and
		// afterglow panels on the right are treated the same way.
		oob.setEnabled(false);
		centerPanel.add(oob);
		
		centerPanel.add(Box.createVerticalGlue());
		add(centerPanel,BorderLayout.CENTER);

		Box rightPanel = Box.createVerticalBox();
		RadioButtonPanel rbp = new RadioButtonPanel(
				selectedConfiguration.monoColor);
		rbp.setEnabled(false);
		rightPanel.add(rbp);
		rbp = new RadioButtonPanel(
				selectedConfiguration.afterglow);
		rbp.setEnabled(false);
		rightPanel.add(rbp);
		rightPanel.add(Box.createVerticalGlue());
		add(rightPanel,BorderLayout.EAST);

		Box okPanel = Box.createHorizontalBox();
		okPanel.add(Box.createHorizontalGlue());
		JButton jbOk = new JButton("OK");
		jbOk.addActionListener(okAction);
		okPanel.add(jbOk);
		okPanel.add(Box.createHorizontalGlue());
		
		InputMap imap = okPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"OK");
		// Escape maps to the same OK action as Enter; both only hide the dialog.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"OK");
		ActionMap amap = okPanel.getActionMap();
		amap.put("OK",okAction);
		
		add(okPanel, BorderLayout.PAGE_END);
		pack();
		
		jbOk.requestFocusInWindow();
		
		Dimension winsize = getSize();
		Dimension scrsize = getToolkit().getScreenSize();
		setLocation( (scrsize.width - winsize.width) / 2, (scrsize.height - winsize.height) / 2 );
	}
	
	public static void doIt(MachineConfiguration mc)
	{
		LauncherAdvancedDialog dlg = new LauncherAdvancedDialog(mc);
		// Blocks until the modal dialog is hidden by OK, Enter, Escape or closing the window.
		dlg.setVisible(true);
		dlg.dispose();
		return;
	}

	/**
	 * Debugging code only.
	 * @param args no parameters used
	 */
	public static void main(String[] args) {
		doIt(new MachineConfiguration());
		System.exit(0);
	}
}
