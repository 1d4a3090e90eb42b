package bk2010.hardware.cpu;

import bk2010.hardware.TimeSource;
import bk2010.hardware.Timed;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;

public final class K1801VM1 implements TimeSource, Timed {
	// Our own copies of current register values
	public short[] regs;
	public short psw;

	// Interface to system bus
	public QBusProxy machine;

	// Some names for GPRs we use an awful lot
	public static final int SP = 6;
	public static final int PC = 7;

	// The following block of static const's describe PSW bits
	public static final short FLAG_I = 0100;
	public static final short FLAG_T = 020;
	public static final short FLAG_N = 010;
	public static final short FLAG_Z = 004;
	public static final short FLAG_V = 002;
	public static final short FLAG_C = 001;

	public static final short FLAGS_NZVC = 017;

	protected enum CPUState {BOGUS, NORMAL, INT, RTT, WAIT}

	public boolean trace = false;

	// Internal representation of opcodes, &c
	//
	public static final int OP_UNKNOWN = 0;
	public static final int OP_ILLEGAL = 1;
	public static final int OP_DUMMY = 2;
	public static final int OP_HALT = 3;
	public static final int OP_WAIT = 4;
	public static final int OP_RTI = 5;
	public static final int OP_BPT = 6;
	public static final int OP_IOT = 7;
	public static final int OP_RESET = 8;
	public static final int OP_RTT = 9;
	public static final int OP_START = 10;
	public static final int OP_STEP = 11;

	public static final int OP_JMP = 12;
	public static final int OP_RTS = 13;
	public static final int OP_SCC = 14;
	public static final int OP_CCC = 15;
	public static final int OP_SWAB = 16;

	public static final int OP_BR = 17;
	public static final int OP_BNE = 18;
	public static final int OP_BEQ = 19;
	public static final int OP_BGE = 20;
	public static final int OP_BLT = 21;
	public static final int OP_BGT = 22;
	public static final int OP_BLE = 23;

	public static final int OP_JSR = 24;

	public static final int OP_CLR = 25;
	public static final int OP_COM = 26;
	public static final int OP_INC = 27;
	public static final int OP_DEC = 28;
	public static final int OP_NEG = 29;
	public static final int OP_ADC = 30;
	public static final int OP_SBC = 31;
	public static final int OP_TST = 32;
	public static final int OP_ROR = 33;
	public static final int OP_ROL = 34;
	public static final int OP_ASR = 35;
	public static final int OP_ASL = 36;
	public static final int OP_MARK = 37;
	public static final int OP_SXT = 38;

	public static final int OP_MOV = 39;
	public static final int OP_CMP = 40;
	public static final int OP_BIT = 41;
	public static final int OP_BIC = 42;
	public static final int OP_BIS = 43;
	public static final int OP_ADD = 44;
	public static final int OP_XOR = 45;
	
	public static final int OP_SOB = 46;
	
	public static final int OP_BPL = 47;
	public static final int OP_BMI = 48;
	public static final int OP_BHI = 49;
	public static final int OP_BLOS = 50;
	public static final int OP_BVC = 51;
	public static final int OP_BVS = 52;
	public static final int OP_BCC = 53;
	public static final int OP_BCS = 54;
	
	public static final int OP_EMT = 55;
	public static final int OP_TRAP = 56;
	
	public static final int OP_CLRB = 57;
	public static final int OP_COMB = 58;
	public static final int OP_INCB = 59;
	public static final int OP_DECB = 60;
	public static final int OP_NEGB = 61;
	public static final int OP_ADCB = 62;
	public static final int OP_SBCB = 63;
	public static final int OP_TSTB = 64;
	public static final int OP_RORB = 65;
	public static final int OP_ROLB = 66;
	public static final int OP_ASRB = 67;
	public static final int OP_ASLB = 68;
	public static final int OP_MTPS = 69;
	public static final int OP_MFPS = 70;

	public static final int OP_MOVB = 71;
	public static final int OP_CMPB = 72;
	public static final int OP_BITB = 73;
	public static final int OP_BICB = 74;
	public static final int OP_BISB = 75;

	public static final int OP_SUB = 76;

	public static final int OP_COUNT = 77;

	protected static final int[] opdec = new int[65536];

	// Masks for opcode bit patterns. We can just & the DEC code against them.
	//
	public static final int MASK_2OP = 0170000;
	public static final int MASK_2OPR = 0177000;
	public static final int MASK_1OP = 0177700;
	public static final int MASK_BRANCH = 0177400;
	public static final int MASK_COND = 0177760;
	public static final int MASK_1OPR = 0177770;
	public static final int MASK_ALL = 0177777;

	// CPU state
	protected CPUState state = CPUState.BOGUS;
	protected boolean gotIrq = false;
	protected short intvector;

	// Total # of clock cycles executed by this CPU
	protected long spentCycles = 0;
	// Scratchpad for memory reads
	protected QBusReadDTO readDTO = new QBusReadDTO();

	// Cycles spent on operand address calculation, indexed by addressing
	// mode.
	static final int[] eaMemCycles = { 0, 12, 12, 20, 12, 20, 20, 28 };

	public K1801VM1(QBusProxy memorymodel) {
		regs = new short[9];
		machine = memorymodel;
	}

	// Small debug helpers
	protected void note(String what) {
		System.out.println(what);
	}

	protected void noteReg(int regNum) {
		note(Disasm.regnames[regNum] + " <= "
				+ Integer.toOctalString(regs[regNum] & 0xffff));
	}

	@Override
	public final void cycles(long howMany) {
		spentCycles += howMany;
	}

	@Override
	public final long getCycles() {
		return spentCycles;
	}

	// Reset the CPU
	//
	public void reset() {
		note("CPU reset\n");
		machine.reset();
		// Initial PSW; the start address is the high byte of the word at 0177716
		psw = 0340;
		// (short)-50 is 0177716. Only the high byte is kept, so a word of 0100123 gives a start PC
		// of 0100000.
		machine.readWord((short) -50, readDTO);
		regs[PC] = (short) (readDTO.value & 0xff00);
		state = CPUState.NORMAL;
	}

	// Helper routines
	protected final boolean N() {
		return ((psw & FLAG_N) != 0) ? true : false;
	}

	protected final boolean Z() {
		return ((psw & FLAG_Z) != 0) ? true : false;
	}

	protected final boolean V() {
		return ((psw & FLAG_V) != 0) ? true : false;
	}

	protected final boolean C() {
		return ((psw & FLAG_C) != 0) ? true : false;
	}

	protected final void setNZVC(boolean n, boolean z, boolean v, boolean c) {
		psw &= ~FLAGS_NZVC;
		psw |= ((n ? 1 : 0) << 3) | // id est, n ? FLAG_N : 0
				((z ? 1 : 0) << 2) | // id est, z ? FLAG_Z : 0
				((v ? 1 : 0) << 1) | (c ? 1 : 0);
	}

	/*
	 * set N and Z according to word value `value'; bits in int `also_set'
	 * (which would normally be either FLAG_C or 0) will also be set. if `clear'
	 * is true, the VC bits will be cleared.
	 */
	protected final void setNZByWordValue(int value, boolean clear,
			int also_set) {
		int newpsw;

		if (clear) {
			newpsw = psw & ~FLAGS_NZVC;
		} else {
			newpsw = psw & ~(FLAG_N | FLAG_Z);
		}

		newpsw |= ((value & 0x8000) != 0) ? FLAG_N : 0;

		// mask to 16 bits so the comparison with 0 ignores bits above the word
		if ((value & 0xffff) == 0) {
			newpsw |= FLAG_Z;
		}

		psw = (short) (newpsw | also_set);
	}

	/*
	 * Set the NZVC bits from a shift/rotate result; V is N xor C.
	 */
	protected final void setNZVCByWordValue(int value, boolean carry) {
		int newpsw = psw & ~FLAGS_NZVC;

		if ((value & 0x8000) != 0) {
			// For overflow to be set, carry must be unset iff N got set
			newpsw |= FLAG_N | (carry ? 0 : FLAG_V);
		} else {
			// ...so if N is unset, overflow is set iff carry is set
			newpsw |= carry ? FLAG_V : 0;
		}

		// cast to 'short' so the comparison with 0 ignores bits above the word
		if ((short) value == 0) {
			newpsw |= FLAG_Z;
		}

		if (carry) {
			newpsw |= FLAG_C;
		}

		psw = (short) newpsw;
	}

	/*
	 * Byte counterpart of setNZByWordValue.
	 */
	protected final void setNZByByteValue(int value, boolean clear,
			int also_set) {
		int newpsw;

		if (clear) {
			newpsw = psw & ~FLAGS_NZVC;
		} else {
			newpsw = psw & ~(FLAG_N | FLAG_Z);
		}

		newpsw |= ((value & 0x80) != 0) ? FLAG_N : 0;
		newpsw |= ((value & 0xff) == 0) ? FLAG_Z : 0;
		psw = (short) (newpsw | also_set);
	}

	protected final void setNZVCByByteValue(int value, boolean carry) {
		int newpsw = psw & ~FLAGS_NZVC;

		if ((value & 0x80) != 0) {
			// For overflow to be set, carry must be unset iff N got set
			newpsw |= FLAG_N | (carry ? 0 : FLAG_V);
		} else {
			// ...so if N is unset, overflow is set iff carry is set
			newpsw |= carry ? FLAG_V : 0;
		}

		// cast to 'byte' so the comparison with 0 ignores bits above the byte
		if ((byte) value == 0) {
			newpsw |= FLAG_Z;
		}

		if (carry) {
			newpsw |= FLAG_C;
		}

		psw = (short) newpsw;
	}

	/*
	 * Generate effective address given a 6-bit field description (as stored in
	 * bits 0 through 5 of instruction word, where bits 0-2 are the register
	 * number, and bits 3-5 are the address mode).
	 * 
	 * On success, result.value holds the operand address. Updates any
	 * registers used for autoincrement/autodecrement and the cycle count.
	 * 
	 * Returns false for register mode 0 or on a bus error.
	 */
	protected final boolean genEA(int mmode, boolean byteaccess,
			QBusReadDTO result) {
		int reg = (mmode) & 07;
		int mode = (mmode >> 3) & 07;
		short ea = regs[reg];

		cycles(eaMemCycles[mode]);

		switch (mode) {
		case 0: // R
			// Register mode has no address; callers handle it themselves.
			return false;

		case 1: // (R)
			result.value = ea;
			return true;

		case 2:
			// (R)+ - autoincrement.
			if ((reg == PC) || (reg == SP)) {
				// For PC and SP, the increment is always 2 and the address
				// is forced even.
				ea &= ~1;
				regs[reg] += 2;
			} else {
				regs[reg] += byteaccess ? 1 : 2;
			}
			result.value = ea;
			return true;

		case 3: // @(R)+
			regs[reg] += 2;
			// Deferred modes always step by 2 because the register points at a word that holds the
			// address, even for byte operands.
			return machine.readWord(ea, result);

		case 4:
			// -(R)
			if ((reg == PC) || (reg == SP)) {
				ea = (short) ((regs[reg] -= 2) & ~1);
			} else {
				ea = regs[reg] -= (byteaccess ? 1 : 2);
			}

			// result of this mode is the address, nothing more
			result.value = ea;
			return true;

		case 5: // @-(R)
			ea = regs[reg] -= 2;
			return machine.readWord(ea, result);

		case 6:
			// X(R): first fetch the index word following the instruction
			if (machine.readWord(regs[PC], result) == false) {
				return false;
			}

			regs[PC] += 2;

			// ea = index + reg
			result.value += regs[reg];
			return true;

		case 7:
			// @X(R)
			if (machine.readWord(regs[PC], result) == false) {
				return false;
			}

			regs[PC] += 2;
			ea = (short) (regs[reg] + result.value);
			return machine.readWord(ea, result);

		default:
			return false;
		}
	}

	/*
	 * Trap to a given vector.
	 */
	public void trap(int vector) {
		state = CPUState.INT;
		intvector = (short) (vector & 0xff);
	}

	public void busError() {
		trap(4);
	}

	public void nmi() {
		regs[PC] += 2;
		trap(4);
	}

	public void irq() {
		gotIrq = true;
	}

	/*
	 * The following functions implement computations with instruction operands
	 * involved.
	 */

	/*
	 * Execute a single-operand opcode, working with words.
	 */
	protected boolean exec_1op_word(short insn, int opcode) {
		int dd = insn & 077;
		short ea = 0;
		int src = 0;
		int setflags = 0;
		boolean carry = false;
		int dst;

		// Fetch source operand
		if (dd <= 7) {
			src = regs[dd] & 0xffff;
		} else {
			if (genEA(dd, false, readDTO) == false) {
				busError();
				return false;
			}

			ea = readDTO.value;
			// CLR writes without reading, so its destination is never fetched first and no bus
			// error comes from a read.
			if ((opcode != OP_CLR) && (machine.readWord(ea, readDTO) == false)) {
				busError();
				return false;
			}

			src = readDTO.getInt();
		}

		switch (opcode) {
		case OP_SWAB:
			// SWAB sets N and Z from the low byte of the result, which was the old high byte; V
			// and C are cleared.
			dst = ((src & 0xff) << 8) | ((src & 0xff00) >> 8);
			setNZByByteValue(dst, true, 0);
			break;

		case OP_CLR:
			dst = 0;
			setNZByWordValue(0, true, 0);
			break;

		case OP_COM:
			dst = ~src;
			// COM always sets C and clears V.
			setNZByWordValue(dst, true, FLAG_C);
			break;

		case OP_INC:
			setflags = psw & FLAG_C;
			dst = src + 1;
			// V is set only when incrementing 077777.
			if (src == 0x7fff)
			{
				setflags |= FLAG_V;
			}
			setNZByWordValue(dst, true, setflags);
			break;

		case OP_DEC:
			setflags = psw & FLAG_C;
			dst = src - 1;
			// V is set only when decrementing 0100000.
			if (src == 0x8000)
			{
				setflags |= FLAG_V;
			}
			setNZByWordValue(dst, true, setflags);
			break;

		case OP_NEG:
			dst = -src;
			// V is set for 0100000, C for any nonzero operand.
			if (src == 0x8000) {
				setflags |= FLAG_V;
			}
			if (src != 0) {
				setflags |= FLAG_C;
			}
			setNZByWordValue(dst, true, setflags);
			break;

		case OP_ADC:
			if (C()) {
				// ADC adds the carry only when C is set; V only for 077777 and C only for 0177777,
				// since 0177777 + 1 wraps to 0.
				if (src == 0x7fff)
					setflags = FLAG_V;
				if (src == 0xffff)
					setflags |= FLAG_C;
				dst = src + 1;
			} else
				dst = src;

			setNZByWordValue(dst, true, setflags);
			break;

		case OP_SBC:
			if (C()) {
				// SBC subtracts the carry; subtracting from 0 needs a borrow, so C stays set
				// there.
				if (src == 0x8000)
					setflags = FLAG_V;
				if (src == 0)
					setflags |= FLAG_C;
				dst = src - 1;
			} else
				dst = src;
			setNZByWordValue(dst, true, setflags);
			break;

		case OP_TST:
			dst = src;
			setNZByWordValue(src, true, 0);
			// TST returns early so nothing is written back.
			return true;

		case OP_ROR:
			carry = (src & 0x0001) != 0;
			dst = (src >> 1) & 0x7fff;
			if (C())
				dst |= 0x8000;
			setNZVCByWordValue(dst, carry);
			break;

		case OP_ROL:
			carry = (src & 0x8000) != 0;
			dst = (src << 1) & 0xfffe;
			if (C())
				dst |= 0x0001;
			setNZVCByWordValue(dst, carry);
			break;

		case OP_ASR:
			carry = (src & 0x0001) != 0;
			// Bit 15 is kept, so the sign survives the shift: 0100002 becomes 0140001.
			dst = (src >> 1) | (src & 0x8000);
			setNZVCByWordValue(dst, carry);
			break;

		case OP_ASL:
			carry = (src & 0x8000) != 0;
			dst = src << 1;
			setNZVCByWordValue(dst, carry);
			break;

		case OP_SXT:
			// set Z if N is clear, and vice-versa
			if (N()) {
				// SXT fills the destination with N, so Z is the opposite of N, and both N and C
				// stay as they were.
				dst = 0xffff;
				psw &= ~(FLAG_V | FLAG_Z);
			} else {
				dst = 0;
				psw &= ~FLAG_V;
				psw |= FLAG_Z;
			}

			break;

		default:
			note("Tried to execute unsupported 1-op insn (this shouldn't happen)\n");
			trap(8);
			return false;
		}

		if (dd <= 7) {
			regs[dd] = (short) dst;

			if (trace) {
				noteReg(dd);
			}
		} else {
			// address was prepared already by genEA
			cycles(4);
			if (machine.writeWord(ea, (short) dst) == false) {
				busError();
				return false;
			}
		}

		return true;
	}

	/*
	 * Execute a single-operand opcode, working with bytes.
	 */
	protected boolean exec_1op_byte(short insn, int opcode) {
		int dd = insn & 077;
		short ea = 0;
		int src = 0;
		int setflags = 0;
		boolean carry = false;
		int dst;

		// Fetch source operand
		if (dd <= 7) {
			src = regs[dd] & 0xff;
		} else {
			if (genEA(dd, true, readDTO) == false) {
				busError();
				return false;
			}

			ea = readDTO.value;
			// MFPS never reads memory: its source is the PSW, so only its destination address is
			// needed.
			if ((opcode != OP_CLRB) && (opcode != OP_MFPS)) {
				if (machine.readByte(ea, readDTO) == false) {
					busError();
					return false;
				}

				src = readDTO.getInt() & 0xff;
			}
		}

		switch (opcode) {
		case OP_CLRB:
			dst = 0;
			setNZByByteValue(0, true, 0);
			break;

		case OP_COMB:
			dst = ~src;
			setNZByByteValue(dst, true, FLAG_C);
			break;

		case OP_INCB:
			setflags = psw & FLAG_C;
			dst = src + 1;
			// V is set only when incrementing 0177.
			if (src == 0x7f)
			{
				setflags |= FLAG_V;
			}
			setNZByByteValue(dst, true, setflags);
			break;

		case OP_DECB:
			setflags = psw & FLAG_C;
			dst = src - 1;
			// V is set only when decrementing 0200.
			if (src == 0x80) {
				setflags |= FLAG_V;
			}
			setNZByByteValue(dst, true, setflags);
			break;

		case OP_NEGB:
			dst = -src;
			// V is set for 0200, C for any nonzero operand.
			if (src == 0x80) {
				setflags |= FLAG_V;
			}
			if (src != 0) {
				setflags |= FLAG_C;
			}
			setNZByByteValue(dst, true, setflags);
			break;

		case OP_ADCB:
			if (C()) {
				if (src == 0x7f)
					setflags = FLAG_V;
				if (src == 0xff)
					setflags |= FLAG_C;
				dst = src + 1;
			} else
				dst = src;

			setNZByByteValue(dst, true, setflags);
			break;

		case OP_SBCB:
			if (C()) {
				if (src == 0x80)
					setflags = FLAG_V;
				if (src == 0)
					setflags |= FLAG_C;
				dst = src - 1;
			} else
				dst = src;
			setNZByByteValue(dst, true, setflags);
			break;

		case OP_TSTB:
			dst = src;
			setNZByByteValue(dst, true, 0);
			return true;

		case OP_RORB:
			carry = (src & 0x0001) != 0;
			dst = (src >> 1) & 0x7f;
			if (C())
				dst |= 0x80;
			setNZVCByByteValue(dst, carry);
			break;

		case OP_ROLB:
			carry = (src & 0x80) != 0;
			dst = (src << 1) & 0xfe;
			if (C())
				dst |= 0x01;
			setNZVCByByteValue(dst, carry);
			break;

		case OP_ASRB:
			carry = (src & 0x0001) != 0;
			dst = (src >> 1) | (src & 0x80);
			setNZVCByByteValue(dst, carry);
			break;

		case OP_ASLB:
			carry = (src & 0x80) != 0;
			dst = src << 1;
			setNZVCByByteValue(dst, carry);
			break;

		case OP_MTPS: // Always destination = machine status word.
			if (trace && (src & ~0357) != 0) {
				note("MTPS: attempt to set unsupported bit(s)");
			}
			// Bit 4 (T) is outside mask 0357 and keeps its old value; MTPS cannot change trace.
			psw = (short) ((psw & ~0357) | (src & 0357));
			return true;

		case OP_MFPS: // Always source = machine status word.
			// The cast to byte sign-extends bit 7 into dst, which the register case below relies
			// on.
			dst = (byte) psw;
			setNZByByteValue(dst, true, psw & FLAG_C);

			if (dd <= 7) {
				// MFPS has a little quirk: when the
				// destination is mode 0, the result is
				// sign extended into the whole register.
				regs[dd] = (short) dst;
				return true;
			}

			// case mfps and dd is not a register:
			break;

		default:
			note("Tried to execute unsupported 1-op insn (this shouldn't happen)\n");
			trap(8);
			return false;
		}

		if (dd <= 7) {
			regs[dd] = (short) ((regs[dd] & 0xff00) | (dst & 0xff));

			if (trace) {
				noteReg(dd);
			}

		} else {
			// address was prepared already by genEA
			cycles(4);
			if (machine.writeByte(ea, (byte) dst) == false) {
				busError();
				return false;
			}
		}

		return true;
	}

	/*
	 * Double-operand instructions, operating on words.
	 */
	protected boolean exec_2op_word(short insn, int opcode) {
		int ss = (insn & 07700) >> 6;
		int dd = insn & 077;
		short ea = 0;
		int dst = 0;
		boolean samesign = false;

		// Fetch operands.
		// The source operand is always fetched as a value.
		int src;

		if (ss <= 7) {
			src = regs[ss] & 0xffff;
		} else {
			if (genEA(ss, false, readDTO) == false) {
				busError();
				return false;
			}

			if (machine.readWord(readDTO.value, readDTO) == false) {
				busError();
				return false;
			}

			src = readDTO.getInt();
		}

		// Prepare destination operand.
		if (dd <= 7) {
			dst = regs[dd] & 0xffff;
		} else {
			if (genEA(dd, false, readDTO) == false) {
				busError();
				return false;
			}

			ea = readDTO.value;

			if (opcode != OP_MOV) {
				if (machine.readWord(ea, readDTO) == false) {
					busError();
					return false;
				}

				dst = readDTO.getInt();
			}
		}

		switch (opcode) {
		case OP_MOV:
			dst = src;
			setNZByWordValue(src, true, psw & FLAG_C);
			// C is preserved
			break;

		case OP_CMP:
			samesign = (0 == ((dst ^ src) & 0x8000));
			// Subtraction as dst plus ones complement plus 1; bit 16 of the sum is the carry out,
			// and its absence means a borrow. For 1 - 2: 1 + 1 + 0177775 = 0177777, no bit 16, so
			// C is set.
			src = src + 1 + (dst ^ 0xffff);

			// V is set when they have different signs but result made
			// the same sign as dst.
			int setflags = 0;
			if (!samesign && (0 == ((dst ^ src) & 0x8000)))
				setflags |= FLAG_V;
			// C is set on borrow.
			if ((src & 0x10000) == 0)
				setflags |= FLAG_C;
			setNZByWordValue(src, true, setflags);

			// don't fetch result if src was register mode
			if (ss <= 7) {
				cycles(8);
			}

			return true;

		case OP_BIT:
			dst = dst & src;
			setNZByWordValue(dst, true, psw & FLAG_C);

			// don't fetch result if src was register mode
			if (ss <= 7) {
				cycles(8);
			}

			return true;

		case OP_BIC:
			dst = dst & ~src;
			setNZByWordValue(dst, true, psw & FLAG_C);
			break;

		case OP_BIS:
			dst = dst | (src);
			setNZByWordValue(dst, true, psw & FLAG_C);
			break;

		case OP_ADD:
			samesign = (0 == ((dst ^ src) & 0x8000));
			dst = src + dst;

			// V is set when both operands have the same sign and the
			// result has the other one.
			setflags = 0;
			if (samesign && (0 != ((dst ^ src) & 0x8000)))
				setflags |= FLAG_V;
			// C is set on carry out of bit 15.
			if ((dst & 0x10000) != 0)
				setflags |= FLAG_C;
			setNZByWordValue(dst, true, setflags);

			break;

		case OP_SUB:
			samesign = 0 == ((dst ^ src) & 0x8000);
			// SUB takes src from dst, the reverse of CMP, which takes dst from src.
			dst = dst + 1 + (src ^ 0xffff);

			// V is set when they have different signs but result made
			// the same sign as src's highest bit.
			setflags = 0;
			if (!samesign && (0 == ((dst ^ src) & 0x8000)))
				setflags |= FLAG_V;
			// C is set on borrow.
			if ((dst & 0x10000) == 0)
				setflags |= FLAG_C;
			setNZByWordValue(dst, true, setflags);
			break;

		default:
			note("Tried to execute unsupported 2-op insn (this shouldn't happen)\n");
			trap(8);
			return false;
		}

		if (dd <= 7) {
			regs[dd] = (short) dst;

			if (trace) {
				noteReg(dd);
			}
		} else {
			// The address calculated was already prepared by genEA
			if (ss <= 7) {
				cycles(8);
			} else {
				cycles(4);
			}

			if (machine.writeWord(ea, (short) dst) == false) {
				busError();
				return false;
			}
		}
		return true;
	}

	/*
	 * Double-operand instructions, operating on bytes.
	 */
	protected boolean exec_2op_byte(short insn, int opcode) {
		int ss = (insn & 07700) >> 6;
		int dd = insn & 077;
		short ea = 0;
		int dst = 0;

		// Fetch source operand
		int src;
		if (ss <= 7) {
			src = regs[ss] & 0xff;
		} else {
			if (genEA(ss, true, readDTO) == false) {
				busError();
				return false;
			}

			if (machine.readByte(readDTO.value, readDTO) == false) {
				busError();
				return false;
			}

			src = readDTO.getInt() & 0xff;
		}

		if (dd <= 7) {
			dst = regs[dd] & 0xff;
		} else {
			if (genEA(dd, true, readDTO) == false) {
				busError();
				return false;
			}

			ea = readDTO.value;

			if (opcode != OP_MOVB) {
				if (machine.readByte(ea, readDTO) == false) {
					busError();
					return false;
				}

				dst = readDTO.getInt() & 0xff;
			}
		}

		switch (opcode) {
		case OP_MOVB:
			dst = src;
			setNZByByteValue(dst, true, psw & FLAG_C);
			// C is preserved

			// MOVB has a little quirk: when the destination is mode 0, the
			// result is sign extended into the whole register.
			if (dd <= 7) {
				// The cast to byte sign-extends, so MOVB of 0200 into a register gives 0177600.
				regs[dd] = (byte) src;
				if (trace) {
					noteReg(dd);
				}

				cycles(8);
				return true;
			}
			break;

		case OP_CMPB:
			boolean samesign = 0 == ((dst ^ src) & 0x80);
			src = src + 1 + (dst ^ 0xff);

			// V is set when they have different signs but result made
			// the same sign as dst.
			int setflags = 0;
			if (!samesign && (0 == ((dst ^ src) & 0x80)))
				setflags |= FLAG_V;
			// C is set on borrow.
			if ((src & 0x100) == 0)
				setflags |= FLAG_C;
			setNZByByteValue(src, true, setflags);

			// don't fetch result if src was register mode
			if (ss <= 7) {
				cycles(8);
			}

			return true;

		case OP_BITB:
			dst = dst & src;
			setNZByByteValue(dst, true, psw & FLAG_C);

			// don't fetch result if src was register mode
			if (ss <= 7) {
				cycles(8);
			}
			return true;

		case OP_BICB:
			dst = dst & ~src;
			setNZByByteValue(dst, true, psw & FLAG_C);
			break;

		case OP_BISB:
			dst = dst | (src);
			setNZByByteValue(dst, true, psw & FLAG_C);
			break;

		default:
			note("Tried to execute unsupported 2-op insn (this shouldn't happen)\n");
			trap(8);
			return false;

		}

		if (dd <= 7) {
			regs[dd] = (short) ((regs[dd] & 0xff00) | (dst & 0xff));

			if (trace) {
				noteReg(dd);
			}
		} else {
			// address already prepared by genEA
			if (ss <= 7) {
				cycles(8);
			} else {
				cycles(4);
			}

			if (machine.writeByte(ea, (byte) dst) == false) {
				busError();
				return false;
			}
		}

		return true;
	}

	/*
	 * Branches, traps.
	 */

	protected void take_branch(short insn, boolean condition) {
		cycles(4);

		if (trace) {
			note((N() ? "N" : " ") + (Z() ? "Z" : " ") + (V() ? "V" : " ")
					+ (C() ? "C" : " ") + (condition ? " (taken)" : " (NOT taken)"));
		}

		if (condition == false) {
			return;
		}

		// Signed 8-bit word offset
		short offset = (short) ((byte) insn & 0xffff);
		regs[PC] += offset * 2;
	}

	protected boolean exec_mark(short insn) {
		cycles(24);
		// SP is set from the updated PC plus twice the 6-bit count, then PC takes R5 and R5 is
		// popped from the new SP.
		regs[SP] = (short) (regs[PC] + 2 * (insn & 077));
		regs[PC] = regs[5];

		if (machine.readWord(regs[SP], readDTO) == false) {
			busError();
			return false;
		}

		regs[5] = readDTO.value;
		regs[SP] += 2;
		return true;
	}

	protected boolean exec_xor(short insn) {
		int dd = insn & 077;
		// XOR's source is always a register and is not masked, so its upper bits are sign copies;
		// only the low 16 bits of the result are ever kept.
		int src = regs[(insn & 00700) >> 6];
		short ea = 0;
		int dst;

		if (dd <= 7) {
			dst = regs[dd] & 0xffff;
		} else {
			if (genEA(dd, false, readDTO) == false) {
				busError();
				return false;
			}

			ea = readDTO.value;
			if (machine.readWord(ea, readDTO) == false) {
				busError();
				return false;
			}

			dst = readDTO.getInt();
			cycles(8);
		}

		dst = dst ^ src;

		setNZByWordValue(dst, true, psw & FLAG_C);

		if (dd <= 7) {
			regs[dd] = (short) dst;
		} else if (machine.writeWord(ea, (short) dst) == false) {
			busError();
			return false;
		}

		return true;
	}

	/*
	 * Execute one instruction, or take a pending trap or interrupt.
	 */
	public void exec_insn() {
		// Nothing happens until the CPU has been reset.
		if (state == CPUState.BOGUS) {
			return;
		}

		// If a trap is pending, perform it and end the instruction.
		if (state == CPUState.INT) {
			// The vector address is forced to a multiple of 4.
			short tmp = (short) (intvector & ~3);

			if (trace) {
				note("trap to " + Integer.toOctalString(tmp));
			}

			cycles(56);

			// The PSW is pushed before the PC so that RTI, which pops the PC first and then the
			// PSW, undoes this frame. The new PC is read from the vector and the new PSW from the
			// word after it.
			if ((machine.writeWord(regs[SP] -= 2, psw) == false)
				|| (machine.writeWord(regs[SP] -= 2, regs[PC]) == false)
				|| (machine.readWord(tmp, readDTO) == false)) {
				busError();
				return;
			}

			regs[PC] = readDTO.value;

			if (machine.readWord((short) (tmp + 2), readDTO) == false) {
				busError();
				return;
			}

			psw = readDTO.value;

			if (trace) {
				note("New PC is " + Integer.toOctalString(regs[PC] & 0xffff) + ", PSW is "
						+ Integer.toOctalString(psw & 0xffff));
			}

			state = CPUState.NORMAL;
			return;
		}

		// Interrupts are taken only while PSW bit 7 is clear
		if ((psw & 0200) == 0) {
			if (gotIrq) {
				// The local irq flag is cleared before trapping so that one irq() call gives
				// exactly one trap to 0100.
				gotIrq = false;
				cycles(56);
				trap(0100);
				return;
			}

			// The local irq has priority over bus interrupts; only one is taken per call and the
			// other waits for a later call.
			if (machine.gotInterrupt()) {
				cycles(56);
				trap(machine.interruptVector());
				return;
			}
		}

		// Waiting
		if (state == CPUState.WAIT) {
			cycles(4);
			return;
		}

		// RTT suppresses the trace trap for the following instruction.
		if (state == CPUState.RTT) {
			state = CPUState.NORMAL;
		} else
		// Now the trace bit on
		if ((psw & FLAG_T) != 0) {
			if (trace) {
				note("trace");
			}

			trap(014);
			return;
		}

		if (trace) {
			note(Disasm.disasm(machine, regs[PC], true));
		}

		if (machine.readWord(regs[PC], readDTO) == false) {
			if (trace) {
				note("Error reading insn at address "
						+ Integer.toOctalString(regs[PC]));
			}

			busError();
			return;
		}

		short insn = readDTO.value;
		regs[PC] += 2;
		cycles(12); // these 12 cycles are for fetching the insn from memory.

		// insn is signed, so & 0xffff maps it to the 0..65535 table index.
		int op = opdec[insn & 0xffff];

		switch (op) {
		// Not implemented instructions.
		
		case OP_START: // Start
		case OP_STEP: // Step
			cycles(64);
			trap(4);
			break;

		// Instructions with special actions.
		
		case OP_HALT: // Halt
			cycles(64);
			trap(4);
			break;

		case OP_WAIT: // Wait
			if (trace) {
				note("Wait");
			}

			state = CPUState.WAIT;
			break;

		case OP_RESET:
			machine.reset();
			cycles(8000);
			break;

		case OP_RTT: // RTT
			if (trace) {
				note("RTT");
			}

			state = CPUState.RTT;
			// fall through to RTI

		case OP_RTI: // RTI
			cycles(28);

			if (machine.readWord(regs[SP], readDTO) == false) {
				busError();
				return;
			}

			regs[PC] = readDTO.value;

			// SP is advanced before the PSW read, so the PSW comes from the word after the PC. If
			// this read fails, SP stays moved by 2 and PC already holds the new value.
			if (machine.readWord(regs[SP] += 2, readDTO) == false) {
				busError();
				return;
			}

			psw = readDTO.value;
			regs[SP] += 2;
			break;

		case OP_BPT:
			trap(014);
			break;

		case OP_IOT:
			trap(020);
			break;

		// Branches that change flow-of-control

		case OP_JMP: {
			int dst = insn & 077;

			if (dst <= 7) {
				// JMP and JSR have no register-mode target, so mode 0 traps to 4 instead of
				// jumping.
				trap(4); // mode 0 isn't allowed
				break;
			}

			if (genEA(dst, false, readDTO) == false) {
				busError();
				return;
			}

			cycles(8);

			regs[PC] = readDTO.value;
			break;
		}

		case OP_JSR: {
			int dst = insn & 077;
			int src = (insn >> 6) & 7;

			if (dst <= 7) {
				trap(4); // mode 0 isn't allowed
				break;
			}

			if (genEA(dst, false, readDTO) == false) {
				busError();
				return;
			}

			cycles(20);

			// The old value of the link register is pushed before that register takes the return
			// PC, so the order of these steps matters when the link register is PC itself.
			if (machine.writeWord(regs[SP] -= 2, regs[src]) == false) {
				busError();
				return;
			}

			regs[src] = regs[PC];
			regs[PC] = readDTO.value;
			break;
		}

		case OP_RTS: { // return from subroutine
			cycles(20);
			int dst = insn & 7;

			if (machine.readWord(regs[SP], readDTO) == false) {
				busError();
				return;
			}

			regs[SP] += 2;
			// PC takes the link register, then the link register is popped; with RTS PC the popped
			// word replaces what was just copied.
			regs[PC] = regs[dst];
			regs[dst] = readDTO.value;
			break;
		}
		
		case OP_SOB:
			// Decrement the register and branch back unless it became zero.
			cycles(8);

			// The register is decremented before the test, so a count of 1 falls through and a
			// count of 0 wraps to 0177777 and loops. The 6-bit offset is always taken backwards:
			// offset 3 subtracts 6 from PC.
			if (--regs[(insn & 0700) >> 6] == 0) {
				break;
			}

			regs[PC] -= (insn & 077) * 2;
			break;

		// condition code operations

		case OP_CCC: // Clear the condition codes selected by the low 4 bits
			// insn holds the 4 selected flag bits in its low nibble; ~insn clears exactly those,
			// while 0xfff0 keeps every bit above NZVC. For 0241 the low nibble is 1, so only C is
			// cleared.
			psw &= 0xfff0 | ~insn;
			break;

		case OP_SCC: // Set the condition codes selected by the low 4 bits
			psw = (short) (psw | (insn & 0x000f));
			break;

		// conditional branches

		case OP_BR:
			take_branch(insn, true);
			break;

		case OP_BNE:
			take_branch(insn, !Z());
			break;

		case OP_BEQ:
			take_branch(insn, Z());
			break;

		case OP_BGE:
			take_branch(insn, N() == V());
			break;

		case OP_BLT:
			take_branch(insn, N() ^ V());
			break;

		case OP_BGT:
			take_branch(insn, (N() == V()) && !Z());
			break;

		case OP_BLE:
			take_branch(insn, (N() != V()) || Z());
			break;

		case OP_BPL:
			take_branch(insn, !N());
			break;

		case OP_BMI:
			take_branch(insn, N());
			break;

		case OP_BHI:
			take_branch(insn, !(C() || Z()));
			break;

		case OP_BLOS:
			take_branch(insn, C() || Z());
			break;

		case OP_BVC:
			take_branch(insn, !V());
			break;

		case OP_BVS:
			take_branch(insn, V());
			break;

		case OP_BCC:
			take_branch(insn, !C());
			break;

		case OP_BCS:
			take_branch(insn, C());
			break;

		// One-operand instructions
		
		case OP_SWAB:
		case OP_SXT:
		case OP_TST:
		case OP_ASL:
		case OP_ASR:
		case OP_ROL:
		case OP_ROR:
		case OP_NEG:
		case OP_SBC:
		case OP_ADC:
		case OP_DEC:
		case OP_INC:
		case OP_COM:
		case OP_CLR: {
			exec_1op_word(insn, op);
			break;
		}

		case OP_MTPS: // Move to PS
		case OP_MFPS: // Move from PS
		case OP_CLRB:
		case OP_COMB:
		case OP_INCB:
		case OP_DECB:
		case OP_NEGB:
		case OP_ADCB:
		case OP_SBCB:
		case OP_TSTB:
		case OP_RORB:
		case OP_ROLB:
		case OP_ASRB:
		case OP_ASLB: {
			exec_1op_byte(insn, op);
			break;
		}

		// Double-operand instructions working with words.
		
		case OP_MOV:
		case OP_CMP:
		case OP_BIT:
		case OP_BIC:
		case OP_BIS:
		case OP_ADD:
		case OP_SUB: {
			exec_2op_word(insn, op);
			break;
		}

		// Double-operand insn working with bytes

		case OP_MOVB:
		case OP_CMPB:
		case OP_BITB:
		case OP_BICB:
		case OP_BISB: {
			exec_2op_byte(insn, op);
			break;
		}

		// Software traps
		
		case OP_EMT: // EMT
			trap(030);
			break;
		
		case OP_TRAP: // Trap
			trap(034);
			break;
			
		case OP_MARK:
			exec_mark(insn);
			break;

		// Extended Instruction Set

		case OP_XOR:
			exec_xor(insn);
			break;

		default:
			// Reserved instruction: trap to vector 010.
			cycles(76);
			trap(010);
			break;
		}
	}

	// Fill opdec for every opcode matching the given bits under the mask.
	protected static final void register_opcode(int opcode, int mask, int op_type) {
		int loc = 0;
		do {

			opdec[(loc | opcode) & 0xffff] = op_type;
			// Steps through every value of the bits outside the mask: forcing the masked bits to 1
			// before adding 1 carries straight across them, then clearing them leaves the next
			// combination. For mask 0177700 this visits 0, 1, ... 077 and wraps to 0, giving 64
			// entries.
			loc = ((loc | mask) + 1) & 0xffff & ~mask;
		} while (loc != 0);
	}

	static {
		// Everything defaults to OP_ILLEGAL; more specific patterns registered
		// later override it.
		register_opcode(0000000, 0000000, OP_ILLEGAL);
		// Later registrations overwrite earlier ones, so a narrow pattern must come after any
		// wider pattern it lies inside. The catch-all OP_ILLEGAL line with mask 0 must stay first
		// or it would erase everything.
		register_opcode(0000000, MASK_ALL, OP_HALT);
		register_opcode(0000001, MASK_ALL, OP_WAIT);
		register_opcode(0000002, MASK_ALL, OP_RTI);
		register_opcode(0000003, MASK_ALL, OP_BPT);
		register_opcode(0000004, MASK_ALL, OP_IOT);
		register_opcode(0000005, MASK_ALL, OP_RESET);
		register_opcode(0000006, MASK_ALL, OP_RTT);
		register_opcode(0000100, MASK_1OP, OP_JMP);
		register_opcode(0000200, MASK_1OPR, OP_RTS);
		register_opcode(0000240, MASK_COND, OP_CCC);
		register_opcode(0000260, MASK_COND, OP_SCC);
		register_opcode(0000300, MASK_1OP, OP_SWAB);
		register_opcode(0000400, MASK_BRANCH, OP_BR);
		register_opcode(0001000, MASK_BRANCH, OP_BNE);
		register_opcode(0001400, MASK_BRANCH, OP_BEQ);
		register_opcode(0002000, MASK_BRANCH, OP_BGE);
		register_opcode(0002400, MASK_BRANCH, OP_BLT);
		register_opcode(0003000, MASK_BRANCH, OP_BGT);
		register_opcode(0003400, MASK_BRANCH, OP_BLE);
		register_opcode(0004000, MASK_2OPR, OP_JSR);
		register_opcode(0005000, MASK_1OP, OP_CLR);
		register_opcode(0005100, MASK_1OP, OP_COM);
		register_opcode(0005200, MASK_1OP, OP_INC);
		register_opcode(0005300, MASK_1OP, OP_DEC);
		register_opcode(0005400, MASK_1OP, OP_NEG);
		register_opcode(0005500, MASK_1OP, OP_ADC);
		register_opcode(0005600, MASK_1OP, OP_SBC);
		register_opcode(0005700, MASK_1OP, OP_TST);
		register_opcode(0006000, MASK_1OP, OP_ROR);
		register_opcode(0006100, MASK_1OP, OP_ROL);
		register_opcode(0006200, MASK_1OP, OP_ASR);
		register_opcode(0006300, MASK_1OP, OP_ASL);
		register_opcode(0006400, MASK_1OP, OP_MARK);
		register_opcode(0006700, MASK_1OP, OP_SXT);
		register_opcode(0010000, MASK_2OP, OP_MOV);
		register_opcode(0020000, MASK_2OP, OP_CMP);
		register_opcode(0030000, MASK_2OP, OP_BIT);
		register_opcode(0040000, MASK_2OP, OP_BIC);
		register_opcode(0050000, MASK_2OP, OP_BIS);
		register_opcode(0060000, MASK_2OP, OP_ADD);
		register_opcode(0074000, MASK_2OPR, OP_XOR);
		register_opcode(0077000, MASK_2OPR, OP_SOB);
		register_opcode(0100000, MASK_BRANCH, OP_BPL);
		register_opcode(0100400, MASK_BRANCH, OP_BMI);
		register_opcode(0101000, MASK_BRANCH, OP_BHI);
		register_opcode(0101400, MASK_BRANCH, OP_BLOS);
		register_opcode(0102000, MASK_BRANCH, OP_BVC);
		register_opcode(0102400, MASK_BRANCH, OP_BVS);
		register_opcode(0103000, MASK_BRANCH, OP_BCC);
		register_opcode(0103400, MASK_BRANCH, OP_BCS);
		register_opcode(0104000, MASK_BRANCH, OP_EMT);
		register_opcode(0104400, MASK_BRANCH, OP_TRAP);
		register_opcode(0105000, MASK_1OP, OP_CLRB);
		register_opcode(0105100, MASK_1OP, OP_COMB);
		register_opcode(0105200, MASK_1OP, OP_INCB);
		register_opcode(0105300, MASK_1OP, OP_DECB);
		register_opcode(0105400, MASK_1OP, OP_NEGB);
		register_opcode(0105500, MASK_1OP, OP_ADCB);
		register_opcode(0105600, MASK_1OP, OP_SBCB);
		register_opcode(0105700, MASK_1OP, OP_TSTB);
		register_opcode(0106000, MASK_1OP, OP_RORB);
		register_opcode(0106100, MASK_1OP, OP_ROLB);
		register_opcode(0106200, MASK_1OP, OP_ASRB);
		register_opcode(0106300, MASK_1OP, OP_ASLB);
		register_opcode(0106400, MASK_1OP, OP_MTPS);
		register_opcode(0106700, MASK_1OP, OP_MFPS);
		register_opcode(0110000, MASK_2OP, OP_MOVB);
		register_opcode(0120000, MASK_2OP, OP_CMPB);
		register_opcode(0130000, MASK_2OP, OP_BITB);
		register_opcode(0140000, MASK_2OP, OP_BICB);
		register_opcode(0150000, MASK_2OP, OP_BISB);
		register_opcode(0160000, MASK_2OP, OP_SUB);
	}
}
