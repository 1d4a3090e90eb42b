package bk2010.gui;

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
 * Dialog that allows to set machine configuration (machine,
 * audio, tapes, drives,...) prior to system startup.
 */
public class LauncherHWConfigurationDialog extends JDialog {

	private MachineConfiguration selectedConfiguration;
	
	public LauncherHWConfigurationDialog(MachineConfiguration mc)
	{
		super((Frame)null,"BK2010 Launcher",true);
		selectedConfiguration = mc;
		
		AbstractAction launchAction = new AbstractAction()
		{
		  public void actionPerformed(ActionEvent e)
			{
			  // doLaunch is the only signal the caller gets about whether to start. Quit and
			  // Escape set it to false.
			  selectedConfiguration.doLaunch = true;
				setVisible(false);
		  }
		};
		
		AbstractAction quitAction = new AbstractAction()
		{
		  public void actionPerformed(ActionEvent e)
		  {
		    selectedConfiguration.doLaunch = false;
  			setVisible(false);
  	  }
  	};
		
  	AbstractAction moreAction = new AbstractAction()
  	{
	  public void actionPerformed(ActionEvent e)
		{
  			// The advanced dialog edits the same configuration object, so its changes appear here
  			// and are saved with the rest.
  			LauncherAdvancedDialog dlg=new LauncherAdvancedDialog(selectedConfiguration); 
  			dlg.setVisible(true);
  			dlg.dispose();
  	}
  	};

		// The panels share selectedConfiguration and write into it directly. The dialog keeps no
		// separate copy to discard.
		add(new AudioAndTapePanel(selectedConfiguration), BorderLayout.NORTH);

		Box leftPanel = Box.createVerticalBox();
		leftPanel.add(new RadioButtonPanel(selectedConfiguration.machine));
		leftPanel.add(Box.createVerticalGlue());
		JButton jbMore = new JButton("More ...");
		jbMore.addActionListener(moreAction);
  	leftPanel.add(jbMore);
		add(leftPanel,BorderLayout.WEST);

		Box okExitpanel = Box.createHorizontalBox();
		okExitpanel.add(Box.createHorizontalGlue());
		JButton jbStart = new JButton("Start emulator");
		jbStart.addActionListener(launchAction);
		okExitpanel.add(jbStart);
		JButton jbExit = new JButton("Quit");
		jbExit.addActionListener(quitAction);
		okExitpanel.add(jbExit);
		okExitpanel.add(Box.createHorizontalGlue());
		
		InputMap imap = okExitpanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter launches and Escape quits anywhere in the window, matching the two buttons.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"Launch");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"Quit");
		ActionMap amap = okExitpanel.getActionMap();
		amap.put("Launch", launchAction);
		amap.put("Quit", quitAction);
		
		add(okExitpanel, BorderLayout.PAGE_END);

		Box rPanel = Box.createVerticalBox();
		rPanel.add(new DiskMountPanel("Drive A:", selectedConfiguration.diskA));
		rPanel.add(new DiskMountPanel("Drive B:", selectedConfiguration.diskB));
		rPanel.add(Box.createVerticalGlue());
		add(rPanel, BorderLayout.CENTER);
		
		// pack must come before the size is read for centring and before focus is requested.
		pack();
		
		jbStart.requestFocusInWindow();
		
		Dimension winsize = getSize();
		Dimension scrsize = getToolkit().getScreenSize();
		setLocation( (scrsize.width - winsize.width) / 2, (scrsize.height - winsize.height) / 2 );
	}
	
	public LauncherHWConfigurationDialog()
	{
		this(new MachineConfiguration());
	}
	
	/**
	 * Modal dialog that allows to set emulation options 
   * @return MachineConfiguration instance containing such properties as selected 
   * machine version, audio and tape settings and selected disk images. Its doLaunch
   * field is used to detemine whether emulation must start or dialog
   * was closed by pressing Esc or Quit.
	 */
	public static MachineConfiguration doIt()
	{
		MachineConfiguration mc = new MachineConfiguration();
		// The dialog starts from the last saved settings.
		mc.readFromFile();
		LauncherHWConfigurationDialog dlg = new LauncherHWConfigurationDialog(mc);
		dlg.setVisible(true); // blocks until the modal dialog is hidden
		// Once the modal dialog has closed, the window is freed and the configuration object stays
		// in use.
		dlg.dispose();

		// if Esc or Quit was pressed, selectedConfiguration.doLaunch
		// is false, so the caller may check it to decide
		// whether to proceed with launch
		dlg.selectedConfiguration.saveToFile();
		return dlg.selectedConfiguration;
	}

	public static void main(String[] args) {
		doIt();
		System.exit(0);
	}
}
