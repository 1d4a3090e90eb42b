/*
 * Lays out the controls for one tape image entry, titled as tape output or tape input by the
 * Tape's isOutput flag. It holds a use-tape box, a motor box that is forced off and disabled, a
 * read-only file name field and a Browse button. Browse opens a lazily created file chooser that
 * starts in the tape images directory. An approved choice is written into the shared Tape object,
 * ticks the use-tape box and refreshes the name field.
 */
package bk2010.gui;

import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.SlickTextField;
import bk2010.gui.helpers.TapeFileFilter;
import bk2010.preferences.PathStrings;
import bk2010.preferences.types.Tape;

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
 * Panel that contains settings for one tape image file.
 */
public class TapeMountPanel extends JPanel {

	Tape tapeSettings;
	OnOffBox cbMount;
	OnOffBox cbMotor;
	SlickTextField jtfFileName;
	JFileChooser fileChooser; // allocated on demand, then cached
	
	private void showSelectImageDialog()
	{
		if (fileChooser==null)
		{
  		// Create a file chooser
  		fileChooser = new JFileChooser(PathStrings.tapeImagesPath);
  		// Only the tape filter is offered, so the chooser lists just what TapeFileFilter accepts.
  		fileChooser.setAcceptAllFileFilterUsed(false);
  		fileChooser.setFileFilter(new TapeFileFilter(new File(PathStrings.tapeImagesPath)));
		}
		
		// may modify tapeSettings
		// @todo Forward exceptions with right title!
		if (tapeSettings.tapeFile != null)
			fileChooser.setSelectedFile(tapeSettings.tapeFile);
		// Only an approved choice replaces tapeFile. On Cancel the old file stays and the field is
		// refreshed from it.
		if (fileChooser.showOpenDialog(TapeMountPanel.this) == JFileChooser.APPROVE_OPTION)
		{
			tapeSettings.tapeFile=fileChooser.getSelectedFile();
			// Choosing a file also ticks the use-tape box.
			cbMount.setSelected(true);
		}
		if (tapeSettings.tapeFile != null)
			jtfFileName.setText(tapeSettings.tapeFile.getPath());
	}

	public TapeMountPanel(Tape tapeSettings)
	{
		this.tapeSettings = tapeSettings;
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
				tapeSettings.isOutput?"Tape output":"Tape input")); //$NON-NLS-1$
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		Box box=Box.createHorizontalBox();
		box.add(cbMount = new OnOffBox(tapeSettings.useTape));
		
		// @todo Remove this workaround
		box.add(cbMotor = new OnOffBox(tapeSettings.motorControl));
		// The motor box starts from motorControl but is then unchecked and disabled, so motor
		// control cannot be switched on here.
		cbMotor.setSelected(false);
		cbMotor.setEnabled(false);
		
		box.add(Box.createHorizontalGlue());
		add(box);
		
		box=Box.createHorizontalBox();

		jtfFileName = new SlickTextField(
				tapeSettings.tapeFile==null?"":tapeSettings.tapeFile.getAbsolutePath(),
				PathStrings.tapeImagesPath.length()+32);
		// Not editable, so the path changes only through Browse.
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
