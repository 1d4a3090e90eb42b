package bk2010.hardware.cpu;

import static org.junit.Assert.assertEquals;

import bk2010.Rig;
import bk2010.hardware.BaseBK001x;

import org.junit.Before;
import org.junit.Test;

/** Disasm over the machine's own memory, as the debugger list and the trace read it. */
public class DisasmTest {
	BaseBK001x memory;

	@Before
	public void setUp() throws Exception {
		memory = Rig.machine(() -> 0);
	}

	/** Puts the words at 01000 and disassembles them without the address. */
	String at1000(int... words) {
		// Operand words go at the following even addresses, where the CPU fetches them after the
		// opcode.
		for (int i = 0; i < words.length; i++)
			memory.writeWord(01000 + 2 * i, (short) words[i]);
		return Disasm.disasm(memory, (short) 01000, false);
	}

	@Test
	public void operandModes() {
		assertEquals("MOV R1,R2", at1000(010102));
		assertEquals("MOV (R2),(R3)+", at1000(011223));
		assertEquals("MOVB @(R2)+,-(SP)", at1000(0113246));
		assertEquals("ADD @-(R5),@10(R0)", at1000(065570, 010));
		// Index offsets print as unsigned octal words, so -2 shows as 177776.
		assertEquals("CLR 177776(R4)", at1000(005064, 0177776));
	}

	@Test
	public void pcModes() {
		assertEquals("MOV #123,@#177714", at1000(012737, 0123, 0177714));
		// relative: the target is the address after the offset word plus the offset
		assertEquals("MOV 1104,@1206", at1000(016777, 0100, 0200));
		assertEquals("JMP @#160000", at1000(000137, 0160000));
		assertEquals("JSR PC,@#116076", at1000(004737, 0116076));
	}

	@Test
	public void branchTargetsAndOtherForms() {
		// A branch target is the next address plus twice the signed low byte: 1002 + 2*3 = 1010.
		// For BNE, 377 is -1, so it lands on 1000.
		assertEquals("BR 1010", at1000(000403));
		assertEquals("BNE 1000", at1000(001377));
		// SOB counts backwards: 1002 - 2*2 = 776.
		assertEquals("SOB R1,776", at1000(077102));
		assertEquals("RTS PC", at1000(000207));
		assertEquals("EMT 36", at1000(0104036));
		assertEquals("XOR R2,(R3)", at1000(074213));
		assertEquals("SEC", at1000(000261));
		// Several condition-code clears in one word print joined by "|".
		assertEquals("CLV|CLC", at1000(000243));
		assertEquals("MARK 3", at1000(006403));
		assertEquals(".WORD 177777", at1000(0177777));
		at1000(0);
		// With the address, the output starts with six octal digits and a colon.
		assertEquals("001000: HALT", Disasm.disasm(memory, (short) 01000, true));
	}

	@Test
	public void lengths() {
		at1000(010102);
		assertEquals(1, Disasm.length(memory, (short) 01000));
		at1000(016700, 010);
		assertEquals(2, Disasm.length(memory, (short) 01000));
		at1000(012737, 1, 2);
		assertEquals(3, Disasm.length(memory, (short) 01000));
		// nothing answers at 0177600 on a BK-0010 with BASIC
		assertEquals(0, Disasm.length(memory, (short) 0177600));
		assertEquals("?", Disasm.disasm(memory, (short) 0177600, false));
	}
}
