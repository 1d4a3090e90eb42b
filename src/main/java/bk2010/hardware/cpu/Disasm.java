package bk2010.hardware.cpu;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;

/**
 * PDP-11 disassembler for the debugger and the CPU trace. Instructions are decoded through the
 * CPU's own opcode table, so both agree on every word; numbers are octal.
 */
public final class Disasm {
	/** Register names as the PDP-11 writes them. */
	public static final String[] regnames = {"R0", "R1", "R2", "R3", "R4", "R5", "SP", "PC"};

	/** Operand layouts. */
	private static final int NONE = 0, DD = 1, SSDD = 2, BRANCH = 3, RDD = 4, REG = 5, SOB = 6,
			CODE = 7, MARK = 8, CC = 9;

	/** Mnemonic and operand layout for each K1801VM1 OP_* number. */
	private static final String[] names = new String[K1801VM1.OP_COUNT];
	private static final int[] layouts = new int[K1801VM1.OP_COUNT];

	private static void op(int op, String name, int layout) {
		names[op] = name;
		layouts[op] = layout;
	}

	static {
		op(K1801VM1.OP_HALT, "HALT", NONE);
		op(K1801VM1.OP_WAIT, "WAIT", NONE);
		op(K1801VM1.OP_RTI, "RTI", NONE);
		op(K1801VM1.OP_BPT, "BPT", NONE);
		op(K1801VM1.OP_IOT, "IOT", NONE);
		op(K1801VM1.OP_RESET, "RESET", NONE);
		op(K1801VM1.OP_RTT, "RTT", NONE);
		op(K1801VM1.OP_START, "START", NONE);
		op(K1801VM1.OP_STEP, "STEP", NONE);
		op(K1801VM1.OP_JMP, "JMP", DD);
		op(K1801VM1.OP_RTS, "RTS", REG);
		op(K1801VM1.OP_SCC, "SCC", CC);
		op(K1801VM1.OP_CCC, "CCC", CC);
		op(K1801VM1.OP_SWAB, "SWAB", DD);
		op(K1801VM1.OP_BR, "BR", BRANCH);
		op(K1801VM1.OP_BNE, "BNE", BRANCH);
		op(K1801VM1.OP_BEQ, "BEQ", BRANCH);
		op(K1801VM1.OP_BGE, "BGE", BRANCH);
		op(K1801VM1.OP_BLT, "BLT", BRANCH);
		op(K1801VM1.OP_BGT, "BGT", BRANCH);
		op(K1801VM1.OP_BLE, "BLE", BRANCH);
		op(K1801VM1.OP_JSR, "JSR", RDD);
		op(K1801VM1.OP_CLR, "CLR", DD);
		op(K1801VM1.OP_COM, "COM", DD);
		op(K1801VM1.OP_INC, "INC", DD);
		op(K1801VM1.OP_DEC, "DEC", DD);
		op(K1801VM1.OP_NEG, "NEG", DD);
		op(K1801VM1.OP_ADC, "ADC", DD);
		op(K1801VM1.OP_SBC, "SBC", DD);
		op(K1801VM1.OP_TST, "TST", DD);
		op(K1801VM1.OP_ROR, "ROR", DD);
		op(K1801VM1.OP_ROL, "ROL", DD);
		op(K1801VM1.OP_ASR, "ASR", DD);
		op(K1801VM1.OP_ASL, "ASL", DD);
		op(K1801VM1.OP_MARK, "MARK", MARK);
		op(K1801VM1.OP_SXT, "SXT", DD);
		op(K1801VM1.OP_MOV, "MOV", SSDD);
		op(K1801VM1.OP_CMP, "CMP", SSDD);
		op(K1801VM1.OP_BIT, "BIT", SSDD);
		op(K1801VM1.OP_BIC, "BIC", SSDD);
		op(K1801VM1.OP_BIS, "BIS", SSDD);
		op(K1801VM1.OP_ADD, "ADD", SSDD);
		op(K1801VM1.OP_XOR, "XOR", RDD);
		op(K1801VM1.OP_SOB, "SOB", SOB);
		op(K1801VM1.OP_BPL, "BPL", BRANCH);
		op(K1801VM1.OP_BMI, "BMI", BRANCH);
		op(K1801VM1.OP_BHI, "BHI", BRANCH);
		op(K1801VM1.OP_BLOS, "BLOS", BRANCH);
		op(K1801VM1.OP_BVC, "BVC", BRANCH);
		op(K1801VM1.OP_BVS, "BVS", BRANCH);
		op(K1801VM1.OP_BCC, "BCC", BRANCH);
		op(K1801VM1.OP_BCS, "BCS", BRANCH);
		op(K1801VM1.OP_EMT, "EMT", CODE);
		op(K1801VM1.OP_TRAP, "TRAP", CODE);
		op(K1801VM1.OP_CLRB, "CLRB", DD);
		op(K1801VM1.OP_COMB, "COMB", DD);
		op(K1801VM1.OP_INCB, "INCB", DD);
		op(K1801VM1.OP_DECB, "DECB", DD);
		op(K1801VM1.OP_NEGB, "NEGB", DD);
		op(K1801VM1.OP_ADCB, "ADCB", DD);
		op(K1801VM1.OP_SBCB, "SBCB", DD);
		op(K1801VM1.OP_TSTB, "TSTB", DD);
		op(K1801VM1.OP_RORB, "RORB", DD);
		op(K1801VM1.OP_ROLB, "ROLB", DD);
		op(K1801VM1.OP_ASRB, "ASRB", DD);
		op(K1801VM1.OP_ASLB, "ASLB", DD);
		op(K1801VM1.OP_MTPS, "MTPS", DD);
		op(K1801VM1.OP_MFPS, "MFPS", DD);
		op(K1801VM1.OP_MOVB, "MOVB", SSDD);
		op(K1801VM1.OP_CMPB, "CMPB", SSDD);
		op(K1801VM1.OP_BITB, "BITB", SSDD);
		op(K1801VM1.OP_BICB, "BICB", SSDD);
		op(K1801VM1.OP_BISB, "BISB", SSDD);
		op(K1801VM1.OP_SUB, "SUB", SSDD);
	}

	private Disasm() {
	}

	/**
	 * The instruction at address in assembler syntax, prefixed with its address when withAddress
	 * is set; a word that is no instruction shows as .WORD, an unreadable one as "?".
	 */
	public static String disasm(QBusProxy memory, short address, boolean withAddress) {
		// The bus address is 16 bits. Masking keeps it in 0..0177777, so %06o and the branch sums
		// never see a negative value.
		int addr = address & 0xffff;
		String text = withAddress ? String.format("%06o: ", addr) : "";
		// This is a one-element array so that word() and operand() share one read position, each
		// advancing it past the extra word it takes.
		int[] pc = {addr};
		int insn = word(memory, pc);
		if (insn < 0)
			return text + "?";
		// insn is never negative here, so it indexes the opcode table directly. An OP number with
		// no entry below has a null name and shows as .WORD.
		int op = K1801VM1.opdec[insn];
		String name = names[op];
		switch (name == null ? NONE : layouts[op]) {
		case DD:
			return text + name + " " + operand(memory, insn & 077, pc);
		case SSDD:
			// The source comes first, because its index or immediate word lies before the
			// destination's in memory.
			String src = operand(memory, insn >> 6 & 077, pc);
			return text + name + " " + src + "," + operand(memory, insn & 077, pc);
		case RDD:
			return text + name + " " + regnames[insn >> 6 & 7] + "," + operand(memory, insn & 077, pc);
		case REG:
			return text + name + " " + regnames[insn & 7];
		case BRANCH:
			// The offset is a signed byte in words, counted from the next word. At 001000 with
			// offset 0376 (-2) the target is 001002 - 4 = 000776.
			return text + name + " " + oct(addr + 2 + 2 * (byte) insn);
		case SOB:
			// SOB only branches back, by a six-bit word count. At 001000 with count 3 the target
			// is 001002 - 6 = 000774.
			return text + name + " " + regnames[insn >> 6 & 7] + "," + oct(addr + 2 - 2 * (insn & 077));
		case CODE:
			return text + name + " " + oct(insn & 0377);
		case MARK:
			return text + name + " " + oct(insn & 077);
		case CC:
			// The condition-code group supplies its whole text, mnemonic included.
			return text + conditionCodes(insn);
		default:
			return text + (name == null ? String.format(".WORD %06o", insn) : name);
		}
	}

	/** Words the instruction at address takes (1 to 3), or 0 when its first word can't be read. */
	public static int length(QBusProxy memory, short address) {
		int[] pc = {address & 0xffff};
		int insn = word(memory, pc);
		if (insn < 0)
			return 0;
		int op = K1801VM1.opdec[insn];
		switch (names[op] == null ? NONE : layouts[op]) {
		case SSDD:
			// The source and the destination can each add a word, so MOV #1,@#2 takes three words.
			return 1 + extraWords(insn >> 6 & 077) + extraWords(insn & 077);
		case DD:
		case RDD:
			return 1 + extraWords(insn & 077);
		default:
			return 1;
		}
	}

	/** Index, immediate and absolute operands take the word after the instruction. */
	private static int extraWords(int field) {
		int mode = field >> 3 & 7;
		// Modes 6 and 7 always carry an index word. With R7, modes 2 and 3 are immediate and
		// absolute and also take one. Field 27 gives 1, field 12 gives 0.
		return mode >= 6 || ((field & 7) == 7 && (mode == 2 || mode == 3)) ? 1 : 0;
	}

	private static String operand(QBusProxy memory, int field, int[] pc) {
		int mode = field >> 3 & 7;
		String r = regnames[field & 7];
		if (extraWords(field) == 0) {
			switch (mode) {
			case 0: return r;
			case 1: return "(" + r + ")";
			case 2: return "(" + r + ")+";
			case 3: return "@(" + r + ")+";
			case 4: return "-(" + r + ")";
			default: return "@-(" + r + ")";
			}
		}
		int w = word(memory, pc);
		// An unreadable extra word prints as ? but still moves pc, so a following operand keeps
		// its place.
		String x = w < 0 ? "?" : oct(w);
		if ((field & 7) != 7)
			return (mode == 7 ? "@" : "") + x + "(" + r + ")";
		// PC modes: immediate, absolute, and relative shown as the target address
		if (w >= 0 && mode >= 6)
			x = oct(pc[0] + w);
		switch (mode) {
		case 2: return "#" + x;
		case 3: return "@#" + x;
		case 6: return x;
		default: return "@" + x;
		}
	}

	/** CLC ... CLN and SEC ... SEN, several joined with '|'; none is NOP, all four CCC or SCC. */
	private static String conditionCodes(int insn) {
		// Bits 0..3 are C, V, Z, N, and bit 4 chooses set over clear.
		int bits = insn & 017;
		boolean set = (insn & 020) != 0;
		if (bits == 0)
			return "NOP";
		if (bits == 017)
			return set ? "SCC" : "CCC";
		StringBuilder sb = new StringBuilder();
		String flags = "CVZN";
		// Flags print from N down to C, so N and C together read SEN|SEC.
		for (int i = 3; i >= 0; i--) {
			if ((bits & 1 << i) != 0)
				sb.append(sb.length() > 0 ? "|" : "").append(set ? "SE" : "CL").append(flags.charAt(i));
		}
		return sb.toString();
	}

	/** Reads the word at pc[0] and moves past it; -1 when it can't be read. */
	private static int word(QBusProxy memory, int[] pc) {
		QBusReadDTO dto = new QBusReadDTO();
		boolean ok = memory.readWord((short) pc[0], dto);
		// pc moves even when the read fails, and it wraps from 0177776 to 0.
		pc[0] = (pc[0] + 2) & 0xffff;
		return ok ? dto.getInt() : -1;
	}

	private static String oct(int value) {
		return Integer.toOctalString(value & 0xffff);
	}
}
