/*
 * Builds a titled, vertically stacked group of radio buttons from a Choice, with one button per
 * option string, and reports each click back to the Choice. The Choice's selected index picks the
 * button that starts checked.
 */
package bk2010.gui.helpers;

import bk2010.preferences.types.Choice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Radio button panel controlled by {@linkplain bk2010.preferences.types.Choice}
 */
public class RadioButtonPanel extends JPanel {

	private ButtonGroup buttonGroup = new ButtonGroup();
	private Choice options;

	public RadioButtonPanel(Choice options) {
		setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), options.subject));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.options = options;

		JRadioButton rb = null;
		int sel = options.getSelected();
		for (String option : options.strings()) {
			rb = new JRadioButton(option);
			rb.setActionCommand(option);
			rb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The action command is the option text, so Choice.select receives the label,
					// not an index.
					RadioButtonPanel.this.options.select(e.getActionCommand());
				}
			});
			add(rb);
			buttonGroup.add(rb);
			// sel drops by one per option, so the button whose position equals the starting index
			// is checked; index 1 with three options checks the second.
			if (sel-- == 0)
				rb.setSelected(true);
		}
		if (sel >= 0) // selection out of range: select the last option
			rb.setSelected(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling a panel does not reach its children, so each grouped button is switched as
		// well.
		super.setEnabled(enabled);
		Enumeration<AbstractButton> e = buttonGroup.getElements();
		while (e.hasMoreElements())
			e.nextElement().setEnabled(enabled);
	}

}
