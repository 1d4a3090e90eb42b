/*
 * Shows a modal dialog for editing one disk image entry and hands back the result. The constructor
 * clones the given Disk and binds a DiskMountPanel to that clone, not to the caller's object. OK
 * moves diskCfg to the clone only when the two differ, and Cancel leaves diskCfg on the original.
 * doIt reads diskCfg once the modal setVisible call returns.
 */
package bk2010.gui;

import bk2010.preferences.types.Disk;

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
 * Dialog that allows to edit some properties of disk image files. 
 */
public class DiskChangeDialog extends JDialog {

	Disk diskCfg;
	Disk editableCfg;
	
	public DiskChangeDialog(String diskName, Disk dc)
	{
		super((Frame)null,"Change disk settings",true);
		diskCfg = dc;
		editableCfg = dc.clone();
		
		AbstractAction okAction = new AbstractAction()
		{
		  public void actionPerformed(ActionEvent e)
			{
				// When the settings are equal, diskCfg keeps the original reference, so doIt
				// returns the very object it was given.
				if (!diskCfg.equals(editableCfg))
					diskCfg = editableCfg;
				setVisible(false);
		  }
		};
		
		AbstractAction cancelAction = new AbstractAction()
		{
		  public void actionPerformed(ActionEvent e)
		  {
  			setVisible(false);
  	  }
  	};

		add(new DiskMountPanel(diskName, editableCfg), BorderLayout.CENTER);

		Box okCancelPanel = Box.createHorizontalBox();
		okCancelPanel.add(Box.createHorizontalGlue());
		JButton jbOk = new JButton("OK");
		jbOk.addActionListener(okAction);
		okCancelPanel.add(jbOk);

		JButton jbCancel = new JButton("Cancel");
		jbCancel.addActionListener(cancelAction);
		okCancelPanel.add(jbCancel);
		okCancelPanel.add(Box.createHorizontalGlue());
		
		// WHEN_IN_FOCUSED_WINDOW lets Enter and Escape fire OK and Cancel wherever focus sits
		// inside the dialog.
		InputMap imap = okCancelPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"OK");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"Cancel");
		ActionMap amap = okCancelPanel.getActionMap();
		amap.put("OK",okAction);
		amap.put("Cancel", cancelAction);
		
		add(okCancelPanel, BorderLayout.PAGE_END);
		pack();
		
		jbOk.requestFocusInWindow();
		
		Dimension winsize = getSize();
		Dimension scrsize = getToolkit().getScreenSize();
		// Centers the dialog on screen: a 400x200 dialog on a 1920x1080 screen is placed at (760,
		// 440).
		setLocation( (scrsize.width - winsize.width) / 2, (scrsize.height - winsize.height) / 2 );
	}
	
	public static Disk doIt(String diskName, Disk dc)
	{
		DiskChangeDialog dlg = new DiskChangeDialog(diskName, dc);
		dlg.setVisible(true);
		// Read only after setVisible returns, because the modal dialog blocks until an action
		// hides it. Closing the window or pressing Cancel leaves the original Disk here.
		Disk ndc = dlg.diskCfg;
		dlg.dispose();
		return ndc;
	}

	/**
	 * Debugging code only.
	 * @param args no parameters used
	 */
	public static void main(String[] args) {
		Disk dc = doIt("Test disk", new Disk("test.img"));
		System.out.println(dc.imageFile.toString());
		System.exit(0);
	}
}
