/*
 * Keeps a checkbox and an OnOff preference in step: the box starts from the model's name and
 * state, and user clicks and programmatic setSelected calls both write the new state back.
 */
package bk2010.gui.helpers;

import bk2010.preferences.types.OnOff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Checkbox controlled by {@linkplain bk2010.preferences.types.OnOff}
 */
public class OnOffBox extends JCheckBox {

	OnOff model;

	public OnOffBox(OnOff aModel) {
		super(aModel.name, aModel.getState());
		model = aModel;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setState(isSelected());
			}
		});
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		model.setState(b);
	}
}
