/*
 * Lays out the controls for one disk image entry: mount and read-only boxes built from the Disk's
 * fields, a read-only file name field and a Browse button. Browse opens a file chooser that starts
 * in the disk images directory. When the user approves a file, it is written into the shared Disk
 * object, the mount box is ticked and the name field is refreshed.
 */
package bk2010.gui;

import bk2010.gui.helpers.DiskImageFileFilter;
import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.SlickTextField;
import bk2010.preferences.PathStrings;
import bk2010.preferences.types.Disk;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Panel that contains settings for one disk image file.
 */
public class DiskMountPanel extends JPanel {

	Disk diskSettings;
	OnOffBox cbMount;
	OnOffBox cbReadOnly;
	SlickTextField jtfFileName;
	JFileChooser fileChooser; // allocated on demand, then cached
	
	private void showSelectImageDialog()
	{
		if (fileChooser==null)
		{
  		// Create a file chooser
  		fileChooser = new JFileChooser(PathStrings.diskImagesPath);
  		fileChooser.setAcceptAllFileFilterUsed(false);
  		fileChooser.setFileFilter(new DiskImageFileFilter(new File(PathStrings.diskImagesPath)));
		}
		
		// may modify diskSettings
		// @todo Forward exceptions with right title!
		if (diskSettings.imageFile != null)
			fileChooser.setSelectedFile(diskSettings.imageFile);
		// showOpenDialog blocks, and only an approved choice changes imageFile. On Cancel the
		// previous file stays and the field is refreshed from it.
		if (fileChooser.showOpenDialog(DiskMountPanel.this) == JFileChooser.APPROVE_OPTION)
		{
			diskSettings.imageFile=fileChooser.getSelectedFile();
			// Picking an image also ticks the mount box, so a freshly chosen file is set to mount
			// without a second click.
			cbMount.setSelected(true);
		}
		if (diskSettings.imageFile != null)
			jtfFileName.setText(diskSettings.imageFile.getPath());
	}

	public DiskMountPanel(String title, Disk theDiskSettings)
	{
		diskSettings = theDiskSettings;
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title)); //$NON-NLS-1$
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		Box box=Box.createHorizontalBox();
		box.add(cbMount = new OnOffBox(diskSettings.doMount));
		box.add(cbReadOnly = new OnOffBox(diskSettings.readOnly));
		box.add(Box.createHorizontalGlue());
		add(box);
		
		box=Box.createHorizontalBox();

		// The width hint grows with the images directory path; for example, a 20-character path
		// gives 52.
		jtfFileName = new SlickTextField(
				theDiskSettings.imageFile==null?"":theDiskSettings.imageFile.getAbsolutePath(),
				PathStrings.diskImagesPath.length()+32);
		// Not editable, so the file can change only through Browse.
		jtfFileName.setEditable(false);
		box.add(jtfFileName);
		
		box.add(Box.createRigidArea(new Dimension(10,1)));
		
		JButton jbBrowse = new JButton("Browse");
		jbBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showSelectImageDialog();
			}
		});
		box.add(jbBrowse);
		add(box);		
	}
}
