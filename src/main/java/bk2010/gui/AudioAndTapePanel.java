package bk2010.gui;

import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * BK2010 audio and tape options panel.
 * This panel holds groups of AY-3-8910-related, Covox-related 
 * and all other audio options, as well as tape input and output settings. 
 *
 */
public class AudioAndTapePanel extends JPanel {
	/** Machine configuration edited by this panel.*/
	MachineConfiguration cfg;
	  	
	/**
	 * Initializes new AudioAndTapePanel.
	 */
	public AudioAndTapePanel(MachineConfiguration settings) {
		super();
		this.cfg = settings;
		
		// Each of the three vertical boxes is laid out side by side, left to right: AY options,
		// Covox options, then tape mounts.
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Audio & Tape")); //$NON-NLS-1$
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				
		Box AYBox = Box.createVerticalBox();
		// The glue sits between the radio group and the on/off boxes, so the radio group stays at
		// the top and the on/off boxes at the bottom when the box is taller than needed.
		AYBox.add(new RadioButtonPanel(cfg.AY));
		AYBox.add(Box.createVerticalGlue());
		AYBox.add(new OnOffBox(cfg.filterSound));
		AYBox.add(new OnOffBox(cfg.noSound));
		add(AYBox);
		
		Box CovoxBox = Box.createVerticalBox();
		CovoxBox.add(new RadioButtonPanel(cfg.Covox));
		CovoxBox.add(Box.createVerticalGlue());
		CovoxBox.add(new OnOffBox(cfg.fakeTape));
		add(CovoxBox);
		
		Box tapesBox = Box.createVerticalBox();
		// One mount panel each for the input and the output tape.
		tapesBox.add(new TapeMountPanel(settings.readTape));
		tapesBox.add(new TapeMountPanel(settings.writeTape));
		add(tapesBox);
	}
}
