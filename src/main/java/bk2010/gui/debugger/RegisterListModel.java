package bk2010.gui.debugger;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * Supplies a fixed ten rows to the register list. The renderer uses only the row index, so every
 * element is the same placeholder.
 */
public class RegisterListModel implements ListModel {

	@Override
	public void addListDataListener(ListDataListener l) {
	}

	@Override
	public Object getElementAt(int index) {
		return Boolean.TRUE;
	}

	@Override
	public int getSize() {
		return 10;
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
	}
}
