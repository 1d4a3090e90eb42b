/*
 * Presents the full 64 KiB address space as a list of 32768 words and builds each row's
 * MemoryLocation on request from a fresh bus read. The model also marks instruction boundaries
 * lazily in memFlags, as rows are fetched, so the layout depends on which rows were requested
 * before. It ignores listeners and never reports changes; the list sees new values only when it
 * repaints.
 */
package bk2010.gui.debugger;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.cpu.Disasm;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class MemoryModel implements ListModel {
	private QBusProxy memory;
	private QBusReadDTO dto = new QBusReadDTO();
	/**
	 * One entry per word, kept across calls; entries change only in getElementAt.
	 */
	private int memFlags[] = new int [32768];
	private int pc;
	
	public MemoryModel(QBusProxy memory) {
		this.memory = memory;
	}

	public void setPC(int addr) {
		pc = addr & 0xfffe;
	}

	@Override
	public void addListDataListener(ListDataListener l) {
	}

	@Override
	public Object getElementAt(int index) {
		// pc is always even, so exactly one row matches it.
		int pcFlag = (index << 1) == pc ? MemoryLocation.FLAGS_PC : 0;
		// Only a word not yet classified is measured. A word already marked as a start or a
		// continuation keeps its role.
		if ((memFlags[index] & MemoryLocation.FLAGS_IMASK) == 0) {
			int len = Disasm.length(memory, (short) (index * 2));
			if (len > 0) {
				int pos = index;
				memFlags[pos] = (memFlags[pos] & ~MemoryLocation.FLAGS_IMASK) |
						(len--);
				pos = (pos + 1) & 0x7fff;
				while (len-- > 0) {
					memFlags[pos] = (memFlags[pos] & ~MemoryLocation.FLAGS_IMASK) |
							MemoryLocation.FLAGS_INSN;
					pos = (pos + 1) & 0x7fff;
				}
				// Clears marks on the words after the instruction, up to the first unmarked one,
				// because they may describe a boundary that no longer lines up. Those words are
				// then measured again when fetched.
				while ((memFlags[pos] & MemoryLocation.FLAGS_IMASK) != 0) {
					memFlags[pos] &= ~MemoryLocation.FLAGS_IMASK;
					pos = (pos + 1) & 0x7fff;
				}
			}
		}
		// An unreadable word shows as 0xffff with FLAGS_UNUSED, and its length marks are dropped.
		if (!memory.readWord((short) (index * 2), dto)) {
			return new MemoryLocation(memory, index * 2, 0xffff, MemoryLocation.FLAGS_UNUSED | pcFlag);
		} else {
			return new MemoryLocation(memory, index * 2, dto.value, memFlags[index] | pcFlag);
		}
	}

	@Override
	public int getSize() {
		return 32768;
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
	}

}
