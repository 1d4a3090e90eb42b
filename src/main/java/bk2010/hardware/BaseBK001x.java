/*
 * Emulates the machine's memory and I/O map. One word array holds all RAM and every ROM image, and
 * an eight-entry page table turns each 16-bit bus address into a word index, with separate read
 * and write flags per page. In the top page, accesses go first to attached bus slaves, then to the
 * visible tail of a ROM, then to built-in keyboard/tape, sound, palette and scroll registers, and
 * anything left over goes to the superclass. Before every write, updateRaster draws the part of
 * the frame the beam has already passed, using precomputed byte-to-pixel palette tables, so
 * setTimeSource and setRaster must be called before the first write or mode change. Model setters,
 * and word writes to the system register on an 11M, rewrite the page table at run time.
 */
package bk2010.hardware;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.bus.registers.Keyboard;
import bk2010.hardware.bus.registers.SystemRegs;
import bk2010.io.Joystick;
import bk2010.preferences.PathStrings;
import bk2010.sound.AY8910;
import bk2010.sound.SoundRenderer;
import bk2010.sound.WaveReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers bus cycles itself instead of forwarding them, and reports an empty address window of its
 * own.
 */
public final class BaseBK001x extends QBusProxy implements BKMemorySelector {
    // offsets for specific memory areas
    protected static final int
        OF_RAMB10_120 =         0x4000, // 0100000 - 0137777
        OF_RAMB10_140 =         0x5000, // 0120000 - 0157777
        OF_ROMB10_100 =         0x10000, // 0200000 - 0217777
        OF_ROMBASIC10_120 =     0x11000, // 0220000 - 0237777
        OF_ROMBASIC10_140 =     0x12000, // 0240000 - 0257777
        OF_ROMBASIC10_160 =     0x13000, // 0260000 - 0277776
        OF_ROMB11M_140 =        0x14000, // 0300000 - 0317777
        OF_ROMB11M_120 =        0x15000, // 0320000 - 0337777
        OF_ROMBASIC11M_1_100 =  0x16000, // 0340000 - 0357777
        OF_ROMBASIC11M_0_100 =  0x17000, // 0360000 - 0400000
        OF_ROMFDD =             0x19000, // 0440000 - 0457777
        OF_MEMSIZE =            0x1A000; // 0460000
    // visible lengths (in bytes) of the last ROM page
    protected static final int
        LEN_ROMBASIC10_160 = 0x1F80,
        LEN_ROMFDD_160 = 0x1000;
    // memory banks
    protected short[] memory = new short[OF_MEMSIZE];
    // current memory map
    protected final int MMAP_IOPAGE = 7,
                        MMAP_PAGES = MMAP_IOPAGE+1;
    /**
     * Word offset into memory of each 8K-byte page; a byte address a maps to mmap[a >> 13] + ((a &
     * 8191) >> 1).
     */
    protected int[] mmap = new int[MMAP_PAGES];
    /**
     * For pages 0-6, false sends reads to the superclass; for the top page it gates only the
     * visible ROM tail.
     */
    protected boolean[] mmap_readable = new boolean[MMAP_PAGES];
    /**
     * Same as mmap_readable, but for writes.
     */
    protected boolean[] mmap_writeable = new boolean[MMAP_PAGES];
    // length of visible portion of 160K ROM
    protected int rom160length = LEN_ROMBASIC10_160;
    // I/O registers
    protected short syswritereg = 0;
    /**
     * Last value written to 0177714; smart Covox mode compares new writes with it, and byte writes
     * update only the matching half.
     */
    protected short iowritereg = 0;
    /**
     * ORed into the value read from 0177714, together with the joystick state.
     */
    protected short ioreadreg = 0;
    // scroll and palette registers (palette is BK-11M only)
    protected short scrollReg = 0;
    /**
     * Written only on an 11M, by byte or word writes to 0177662: bits 8-11 pick one of 16 colour
     * palettes, bit 14 set disables the timer, and bit 15 set selects the screen at word 0x2000
     * instead of 0xE000.
     */
    protected short paletteReg = 0;
    // Video mode
    protected static final int VM_1BIT=0, VM_GRAY=1, VM_RGB=2, VM_LAST=VM_RGB;
    /**
     * Changed by cycleVideomodes; the renderers use it to pick a pixel decoding or palette entry.
     */
    protected int videoMode = VM_GRAY;
    // Is it a BK-11M computer?
    protected boolean is11M = false;
    // Enable multicolour mode hack
    protected boolean multicolorEnable = true;

    /**
     * Order matters: reads, writes and interrupt polling use the first slave whose window holds
     * the address or that has an interrupt pending. The constructor adds the keyboard, timer and
     * system registers ahead of anything attached later.
     */
    protected List<QBusSlave> plugins = new ArrayList<QBusSlave>();

    /**
     * Its key-down state also drives bit 6 of 0177716, which reads as 0 while a key is held.
     */
    public final Keyboard keyboard = new Keyboard();
    /**
     * Its getIO value is read back through 0177714.
     */
    public final Joystick joystick = new Joystick();
    public final CPUTimer timer = new CPUTimer();
    public final SystemRegs sregs = new SystemRegs();

    /**
     * Optional; while it is null, writes to 0177714 and 0177716 only update the register fields.
     */
    private SoundRenderer srend;

    /**
     * Fed from 0177714 writes, and only when srend is set: byte writes pass the inverted byte as
     * register data, and word writes pass the inverted low byte as the register index.
     */
    private AY8910 synth;
    /**
     * Optional; while it is null, the tape bit of 0177716 always reads as 1.
     */
    private WaveReader tapeRdr;
    /**
     * Cycles collected toward the next tape sample; after each catch-up loop it stays below
     * TAPE_SPEED.
     */
    private int tapeDelay = 0;
    /**
     * CPU cycle count at the previous read of 0177716.
     */
    private long lastTape = 0;
    /**
     * Example: 816 elapsed cycles with no carry consume three samples.
     */
    private static final int TAPE_SPEED=272; // CPU cycles per tape sample
    
    /**
     * Set by setCovoxMode: mode 0 turns it off, mode 2 selects smart mode, and any other value
     * selects plain mode.
     */
    private boolean covoxEnabled;
    private boolean covoxSmart;
    /**
     * Used only in smart mode: true if the last 0177714 write was a byte write. A byte write
     * reaches Covox only right after another byte write, and a word write only right after another
     * word write.
     */
    private boolean covoxByte;
    
    /**
     * Loads every ROM image from romsPath into its fixed offset and fills the first 32K of RAM
     * with a pattern; a missing file throws IOException. Word i is 0xFFFF when bit 0 of i differs
     * from bit 7, so i=1 and i=128 are 0xFFFF, while i=0 and i=129 are 0. Each ROM word is built
     * little-endian from two bytes, and a file shorter than its slot leaves 0xFFFF words, because
     * read returns -1, which masks to 255.
     */
    public BaseBK001x() throws IOException {
        // set map to BK-10/120 by default
        mmap_writeable[0] = mmap_writeable[1] = mmap_writeable[2] = mmap_writeable[3] = true;
        // All pages start readable, but only pages 0-3 are writeable, so the BASIC ROM layout set
        // below is read-only.
        Arrays.fill(mmap_readable, true);
        // Pages 0-3 cover the first 32K of RAM, at words 0 to 0x3FFF.
        mmap[0] = 0;
        mmap[1] = 0x1000;
        mmap[2] = 0x2000;
        mmap[3] = 0x3000;
        mmap[4] = OF_ROMB10_100;
        mmap[5] = OF_ROMBASIC10_120;
        mmap[6] = OF_ROMBASIC10_140;
        mmap[7] = OF_ROMBASIC10_160;
        // initialize memory
        // 0000000-0077777 - 32K RAM
        for(int i = 0; i < OF_RAMB10_120; ++i)
            memory[i] = (short)(((i >> 7 ^ i) & 1) == 1 ? 65535 : 0);
        // load ROM(s)
        FileInputStream romStream =
            new FileInputStream(PathStrings.romsPath + "monit10.rom");
        // 0200000-0217777 - 8K ROM, page 2
        for(int i = 0; i < 0x1000; ++i)
            memory[OF_ROMB10_100+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        romStream.close();
        romStream =
            new FileInputStream(PathStrings.romsPath + "basic10.rom");
        // 0220000-0257777 - 8K ROM, page 1
        for(int i = 0; i < 0x1000; ++i)
            memory[OF_ROMBASIC10_120+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        // basic10.rom fills two full 8K pages and then 0xFC0 words of a third, all read in
        // sequence from one stream.
        for(int i = 0; i < 0x1000; ++i)
            memory[OF_ROMBASIC10_140+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        // 0260000-0256776 - 8K ROM, page 0
        for(int i = 0; i < 0xFC0; ++i)
            memory[OF_ROMBASIC10_160+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        romStream.close();
        romStream =
            new FileInputStream(PathStrings.romsPath + "b11m_bos.rom");
        // 0300000-0317777 - 8K ROM, page 2
        for(int i = 0; i < 0x1000; ++i)
            memory[OF_ROMB11M_140+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        romStream.close();
        romStream =
            new FileInputStream(PathStrings.romsPath + "b11m_ext.rom");
        // 0320000-0337777 - 8K ROM, page 1
        for(int i = 0; i < 0x1000; ++i)
            memory[OF_ROMB11M_120+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        romStream.close();
        romStream =
            new FileInputStream(PathStrings.romsPath + "bas11m_1.rom");
        // 0340000-0357777 - 8K ROM, page 2
        for(int i = 0; i < 0x1000; ++i)
            memory[OF_ROMBASIC11M_1_100+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        romStream.close();
        // 0360000-0400000 - 16K ROM, page 0
        romStream =
            new FileInputStream(PathStrings.romsPath + "bas11m_0.rom");
        // bas11m_0.rom is 16K and fills words 0x17000 to 0x18FFF; the upper half at 0x18000 is
        // what the system register maps into page 5 for BASIC 0.
        for(int i = 0; i < 0x2000; ++i)
            memory[OF_ROMBASIC11M_0_100+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        romStream.close();
        // load FDD controller ROM image
        // 4K ROM
        romStream =
            new FileInputStream(PathStrings.romsPath + "fdd.rom");
        // 0x800 words here match the LEN_ROMFDD_160 bytes of top-page ROM left visible by the FDD
        // models.
        for(int i = 0; i < 0x800; ++i)
            memory[OF_ROMFDD+i] =
                (short)((romStream.read() & 255) | ((romStream.read() & 255) << 8));
        romStream.close();
        
        // These three are queried before any slave passed to attach.
        plugins.add(keyboard);
        plugins.add(timer);
        plugins.add(sregs);
    }
    
    public void setSynth(AY8910 aSynth) {
        synth = aSynth;
    }

    public void setTapeReader(WaveReader rdr) {
        tapeRdr = rdr;
    }

    /**
     * Only the monitor ROM is visible, at page 4. Pages 5-7 are neither readable nor writeable, so
     * those accesses reach the superclass, and rom160length is not consulted while page 7 is
     * unreadable.
     */
    @Override
    public void setBase10Model() {
            // 0000000-0077777 - 32K RAM
        is11M = false;
        mmap[2] = 0x2000;
        mmap[3] = 0x3000;
            // monitor ROM only
        mmap[4] = OF_ROMB10_100;
        mmap_readable[4] = true;
        mmap_readable[5] = false;
        mmap_readable[6] = false;
        mmap_readable[7] = false;
        mmap_writeable[4] = false;
        mmap_writeable[5] = false;
        mmap_writeable[6] = false;
        mmap_writeable[7] = false;
    }

    /**
     * Pages 5 and 6 map writeable RAM at words 0x4000 and 0x5000, and page 7 maps the FDD ROM. The
     * shorter rom160length ends that ROM at 0170000, so higher top-page addresses fall through to
     * the registers.
     */
    @Override
    public void setFDD10Model() {
            // 0000000-0077777 - 32K RAM
        is11M = false;
        mmap[2] = 0x2000;
        mmap[3] = 0x3000;
            // 0200000-0216777 - 4K ROM (monitor + FDD)
        mmap[4] = OF_ROMB10_100;
        // 0220000-0257777 - 16K RAM/ROM (monitor + FDD + swapped OS RAM)
        mmap[5] = OF_RAMB10_120;
        mmap[6] = OF_RAMB10_140;
        // 0260000-0257776 - 4K FDD ROM
        mmap[7] = OF_ROMFDD;
        mmap_readable[4] = true;
        mmap_readable[5] = true;
        mmap_readable[6] = true;
        mmap_readable[7] = true;
        mmap_writeable[4] = false;
        mmap_writeable[5] = true;
        mmap_writeable[6] = true;
        mmap_writeable[7] = false;
        rom160length = LEN_ROMFDD_160; // set ROM length for RAM background access
    }

    /**
     * Restores the constructor's layout; the top-page ROM stays visible up to 0177600, which is
     * 0xE000 + 0x1F80.
     */
    @Override
    public void setBASIC10Model() {
            // 0000000-0077777 - 32K RAM
        is11M = false;
        mmap[2] = 0x2000;
        mmap[3] = 0x3000;
        // 0200000-0216777 - 16K ROM (monitor + BASIC)
        mmap[4] = OF_ROMB10_100;
        mmap[5] = OF_ROMBASIC10_120;
        mmap[6] = OF_ROMBASIC10_140;
        mmap[7] = OF_ROMBASIC10_160;
        mmap_readable[4] = true;
        mmap_readable[5] = true;
        mmap_readable[6] = true;
        mmap_readable[7] = true;
        mmap_writeable[4] = false;
        mmap_writeable[5] = false;
        mmap_writeable[6] = false;
        mmap_writeable[7] = false;
        rom160length = LEN_ROMBASIC10_160; // set ROM length for RAM background access
    }

    /**
     * Marks the machine as an 11M, so palette writes, system-register mapping and framebuffer
     * selection take their 11M paths.
     */
    public void setFDD11MModel() {
            // 0000000-0077777 - 32K RAM
        is11M = true;
        mmap[2] = 0x2000;
        mmap[3] = 0x3000;
            // 0300000-0217777 - 16K ROM (monitor + BASIC)
        mmap[4] = OF_ROMBASIC11M_1_100;
        mmap[5] = OF_ROMB11M_120;
        mmap[6] = OF_ROMB11M_140;
        // 0260000-0257776 - 4K FDD ROM
        mmap[7] = OF_ROMFDD;
        rom160length = LEN_ROMFDD_160; // set ROM length for RAM background access
        mmap_readable[4] = true;
        mmap_readable[5] = true;
        mmap_readable[6] = true;
        mmap_readable[7] = true;
        mmap_writeable[4] = false;
        mmap_writeable[5] = false;
        mmap_writeable[6] = false;
        mmap_writeable[7] = false;
    }

    /**
     * Appended after the existing slaves, so it cannot override a window already claimed by an
     * earlier one.
     */
    public void attach(QBusSlave plugin) {
        plugins.add(plugin);
    }

    @Override
    public boolean readWord(int a, QBusReadDTO dst) {
        a &= 65535;
        // Example: a = 0123456 (0xA72E) gives d = 5 and ma = mmap[5] + 0x397.
        int d = a >> 13;
        // read RAM/ROM?
        int ma = mmap[d] + ((a&8191)>>1);
        if(d < MMAP_IOPAGE) {
            if(mmap_readable[d]) {
                dst.value = memory[ma];
                return true;
            } else return super.readWord(a, dst);
        } else {
                // 0177600-0177777 - I/O registers
                // query plugins
            for(QBusSlave slave : plugins) {
                // The base is masked to 16 bits so it compares on the same scale as a.
                int saddr = slave.getBaseAddress() & 65535;
                // A plugin claims [base, base + 2*numWords). For example, base 0177660 with 2
                // words claims 0177660-0177663.
                // A plugin that declines lets the read go on to the visible ROM.
                if(saddr <= a && (a-saddr)/2 < slave.getNumWords() && slave.readWord(a, dst))
                    return true;
            }
            // visible part of the last ROM page
            if(mmap_readable[MMAP_IOPAGE]
                   && a < (0xE000 + rom160length))
            {
                // Example: under the BASIC layout, 0177576 lies below 0xFF80 and reads ROM, while
                // 0177600 falls through to the switch.
                dst.value = memory[ma];
                return true;
            }
            // Cases match the even address, so an odd byte address returns the same word.
            switch(a & 0xfffe) {
                case 0177714:
                    dst.value = (short)(joystick.getIO() | ioreadreg);
                    return true;
                // Bit 5 carries the tape level and bit 6 the inverted key state; the other bits
                // are a fixed constant that depends on the model.
                case 0177716:
                    // fake reading tape
                    int c = 32;
                    if(tapeRdr != null) {
                        // This relies on setTimeSource having supplied ts.
                        long cyc = ts.getCycles();
                        long delta = cyc - lastTape;
                        // force catch-up if playback is stopped
                        if((syswritereg & 128) != 0)
                            delta = 0;
                        // While bit 7 of the last written system register is set, no elapsed time
                        // is counted, so the tape position holds.
                        lastTape = cyc;
                        
                        // Less than one sample period has built up: keep the carry and return the
                        // current sample.
                        if(delta + tapeDelay < TAPE_SPEED) {
                            tapeDelay += delta;
                            c = c & tapeRdr.lastSample();
                        } else if(delta < 100000 * TAPE_SPEED) {
                            // Example: tapeDelay 100 plus delta 600 makes 700, so two samples are
                            // consumed and 156 cycles carry over.
                            tapeDelay += delta;
                            while(tapeDelay >= TAPE_SPEED) {
                                tapeRdr.nextSample();
                                tapeDelay -= TAPE_SPEED;
                            }
                            c = c & tapeRdr.lastSample();
                        } else {
                            // After a gap of 100000 sample periods or more, the backlog is dropped
                            // and only one sample is consumed.
                            tapeDelay = 0;
                            c = c & tapeRdr.nextSample();
                        }
                    }
                    // fake monochrome monitor identification
                    dst.value = (short)(c
                                       | (keyboard.getKeyDown() ? 0 : 64)
                                       | (is11M ? 49280 : 32912));
                    return true;
                case 0177664: // scroll register
                    dst.value = scrollReg;
                    return true;
                default:
                    return super.readWord(a, dst);
            }
        }
    }

    /**
     * The byte travels in the lane that matches the address: the low byte of data for an even
     * address, the high byte for an odd one. The other half of the target word is kept.
     */
    @Override
    public boolean writeByteAsWord(int a, short data) {
        a &= 65535;
        int d = a >> 13;
        // write RAM?
        int ma = mmap[d] + ((a&8191)>>1);
        // Draws the frame up to the current beam position before memory changes, so pixels already
        // scanned keep the old contents.
        if(multicolorEnable)
            updateRaster();
        // write RAM/ROM?
        if(d < MMAP_IOPAGE) {
            if(mmap_writeable[d]) {
                if((a & 1) == 0)
                    memory[ma] = (short)((memory[ma] & 0xff00) | (data & 0xff));
                else
                    memory[ma] = (short)((memory[ma] & 0xff) | (data & 0xff00));
                return true;
            } else return super.writeByteAsWord(a, data);
        } else {
            // 0177600-0177777 - I/O registers
            // feed plugins
            if (is11M && ((a & 0xfffe) == 0177662)) {  // palette register
                // A byte write here stores the whole data word, not just one byte.
                paletteReg = data;
                return true;
            } else {
                for(QBusSlave slave : plugins) {
                    int saddr = slave.getBaseAddress() & 65535;
                    // Unlike reads, the first slave whose window holds the address takes the write
                    // and its result is returned, with no fallback.
                    if(saddr <= a && (a-saddr)/2 < slave.getNumWords())
                        return slave.writeByteAsWord(a, data);
                }
                // visible part of the last ROM page
                if(mmap_writeable[MMAP_IOPAGE]
                   && a < (0xE000 + rom160length))
                {
                    if((a & 1) == 0)
                        memory[ma] = (short)((memory[ma] & 0xff00) | (data & 0xff));
                    else
                        memory[ma] = (short)((memory[ma] & 0xff) | (data & 0xff00));
                    return true;
                }
                switch(a & 0xfffe) {
                    case 0177714:
                        // Only even-address writes drive sound; an odd write just updates the high
                        // byte.
                        if((a & 1) == 0) {
                            if(srend != null) {
                                // Brings the renderer up to the present cycle before the new value
                                // takes effect.
                                srend.catchUp();
                                if(covoxEnabled) {
                                    if(covoxSmart) {
                                        // Example: an old low byte of 0x10 and new data of 0x18
                                        // differ only in bit 3, so that write is not sent to
                                        // Covox.
                                        if((((iowritereg ^ data) & 255) != 8) && covoxByte)
                                            srend.updateCovox(data);
                                        covoxByte = true;
                                    } else
                                        srend.updateCovox(data);
                                }
                                if(synth != null)
                                    synth.writeReg((byte) ~data);
                            }
                            iowritereg = (short)((iowritereg & 0xff00) | (data & 0xff));
                        } else
                            iowritereg = (short)((iowritereg & 0xff) | (data & 0xff00));
                        break;
                    case 0177716:
                        // The case label matched the even address; this exact test separates the
                        // low-byte write from the odd high-byte one, and only the low byte updates
                        // sound bit 6.
                        if(a == 0177716) {
                            syswritereg = (short) ((syswritereg&0xff00) | (data & 0xff));
                            if(srend != null)
                                srend.updateBit(data & 0x40);
                        } else
                            syswritereg = (short) ((syswritereg&0xff) | (data & 0xff00));
                        break;
                    case 0177664: // scroll register
                        // byte writes are ignored
                        break;
                    default:
                        return super.writeByteAsWord(a, data);
                }
                return true;
            }
        }
    }

    // I/O or error if requested through plugin window
    @Override
    public boolean writeWord(int a, short data) {
        // Routes like writeByteAsWord but stores whole words; the differences are in the 0177714,
        // 0177716 and scroll cases below.
        a &= 65535;
        int d = a >> 13;
        // write RAM?
        int ma = mmap[d] + ((a&8191)>>1);
        if(multicolorEnable)
            updateRaster();
        // write RAM/ROM?
        if(d < MMAP_IOPAGE) {
            if(mmap_writeable[d]) {
                memory[ma] = data;
                return true;
            } else return super.writeWord(a, data);
        } else {
            // 0177600-0177777 - I/O registers
            // feed plugins
            if (is11M && ((a & 0xfffe) == 0177662)) {  // palette register
                paletteReg = data;
                return true;
            } else {
                for(QBusSlave slave : plugins) {
                    int saddr = slave.getBaseAddress() & 65535;
                    if(saddr <= a && (a-saddr)/2 < slave.getNumWords())
                        return slave.writeWord(a, data);
                }
                // visible part of the last ROM page
                if(mmap_writeable[MMAP_IOPAGE]
                   && a < (0xE000 + rom160length))
                {
                    memory[ma] = data;
                    return true;
                }
                switch(a & 0xfffe) {
                    case 0177714:
                        if(srend != null) {
                            if(covoxEnabled) {
                                if(covoxSmart) {
                                    // Smart mode: a word write reaches Covox only if the previous
                                    // write here was also a word write and the value changed in
                                    // more than bit 3.
                                    if((((iowritereg ^ data) & 65535) != 8) && !covoxByte)
                                        srend.updateCovox(data);
                                    covoxByte = false;
                                } else
                                    srend.updateCovox(data);
                            }
                            if(synth != null)
                                synth.setRegIndex(~data & 255);
                        }
                        iowritereg = data;
                        break;
                    case 0177716:
                        // On an 11M, bit 11 turns this write into a memory-map change, and
                        // syswritereg and the sound bit are left as they were.
                        if (is11M && (data & 0x0800) != 0) {
                            // BK-11M RS181 board
                            int s = data & 0x1b;
                            if(s != 0) {
                                mmap_readable[4] = false;
                                mmap_readable[5] = false;
                                mmap_writeable[4] = false;
                                mmap_writeable[5] = false;
                                if ((s & 1) != 0) {
                                    // BASIC 0
                                    mmap_readable[4] = true;
                                    mmap_readable[5] = true;
                                    mmap_writeable[4] = false;
                                    mmap_writeable[5] = false;
                                    mmap[4] = OF_ROMBASIC11M_0_100;
                                    // Upper half of the 16K bas11m_0 image.
                                    mmap[5] = 0x18000;
                                } else if ((s & 2) != 0) {
                                    // BASIC 1
                                    mmap_readable[4] = true;
                                    mmap_readable[5] = true;
                                    mmap_writeable[4] = false;
                                    mmap_writeable[5] = false;
                                    mmap[4] = OF_ROMBASIC11M_1_100;
                                    mmap[5] = OF_ROMB11M_120;
                                } else {
                                    // empty slot
                                    mmap_readable[4] = false;
                                    mmap_readable[5] = false;
                                }
                            } else {
                                // 32k RAM48
                                s = ((data >> 8) & 7) ^ 6;
                                // Bits 8-10 pick one of eight 16K RAM pages, and the XOR with 6
                                // maps field value 6 to page 0. Example: data 0x0C00 gives field
                                // 4, which is page 2, so pages 4-5 map to words 0x4000 and 0x5000.
                                s = s << 13;
                                mmap[4] = s;
                                mmap[5] = s + 0x1000;
                                mmap_readable[4] = true;
                                mmap_readable[5] = true;
                                mmap_writeable[4] = true;
                                mmap_writeable[5] = true;
                            }
                            // RS180
                            s = ((data >> 12) & 7) ^ 6;
                            // Bits 12-14 pick the RAM page for pages 2-3 the same way, whichever
                            // branch ran above; with data 0x0C00 the field is 0, which gives page
                            // 6 at words 0xC000 and 0xD000.
                            s = s << 13;
                            mmap[2] = s;
                            mmap[3] = s + 0x1000;
                        } else {
                            syswritereg = data;
                            if(srend != null)
                                srend.updateBit(data & 0x40);
                        }
                        break;
                    case 0177664: // scroll register
                        // Keeps bits 0-7, the line offset, and bit 9, which the renderers read as
                        // full height versus 64 lines.
                        scrollReg = (short) (data & 0x02ff);
                        break;
                    default:
                        return super.writeWord(a, data);
                }
                return true;
            }
        }
    }

    // not mapped to lower bus
    @Override
    public int getBaseAddress() {
        // Together with getNumWords, this gives a window that contains no address.
        return 0;
    }

    @Override
    public int getNumWords() {
        return 0;
    }

    @Override
    public boolean gotInterrupt() {
        // True if any slave, checked in list order, has an interrupt pending.
        for(QBusSlave slave : plugins) {
            if(slave.gotInterrupt())
                return true;
        }
        return false;
    }

    @Override
    public byte interruptVector() {
        // Returns the vector of the first pending slave in list order, so earlier slaves take
        // priority; returns -1 if none is pending.
        for(QBusSlave slave : plugins) {
            if(slave.gotInterrupt())
                return slave.interruptVector();
        }
        return -1;
    }

    @Override
    public void reset() {
        // Only the slaves are reset; the page table, register fields and memory keep their values.
        for(QBusSlave slave : plugins) {
            slave.reset();
        }
    }

    public boolean timerEnabled() {
        // Bit 14 set disables the timer; paletteReg is written only on an 11M, so on other models
        // this stays true.
        return (paletteReg&0x4000) == 0 ? true : false;
    }

    public void setSoundRenderer(SoundRenderer sr) {
        srend = sr;
    }

    public void setCovoxMode(int mode) {
        switch(mode) {
            // Mode 0 leaves covoxSmart as it was, which has no effect while Covox is disabled.
            case 0:
                covoxEnabled = false;
                break;
            case 2:
                covoxSmart = true;
                covoxEnabled = true;
                break;
            default:
                covoxSmart = false;
                covoxEnabled = true;
                break;
        }
    }

    public void cycleVideomodes() {
        // An 11M toggles between one-bit and colour; other models step through one-bit, gray and
        // colour, then wrap back to one-bit.
        if( is11M )
        {
            if( videoMode == VM_1BIT )
                videoMode = VM_RGB;
            else
                videoMode = VM_1BIT;
        } else {
            if( videoMode >= VM_LAST )
                videoMode = VM_1BIT;
            else
                videoMode += 1;
        }
        // Draws up to the current beam with the old mode first, so the new mode applies from here
        // on; this reads ts.
        updateRaster();
    }

    // video order: top-to-bottom, left-to-right
    // pixels are doubled
    // 0 - blank, 1 - white
    private static final byte
        BC_BLACK=0, BC_RED=7, BC_GREEN=56, BC_BLUE=(byte)192,
        BC_WHITE=-1, BC_LGRAY=(byte)164, BC_DGRAY=82, BC_YELLOW=63,
        BC_CYAN=(byte)248, BC_DRED=2, BC_MRED=4, BC_VIOLET=(byte)196,
        BC_MAGENTA=(byte)199, BC_LGREEN=28, BC_LBLUE=(byte)194;
    /**
     * Gray uses the four-entry mono map; the full map holds 16 palettes of four colours each,
     * indexed as palette*4 plus the two-bit pixel value.
     */
    private static final byte[]
            monoColorMap =
            new byte[]{BC_BLACK, BC_DGRAY, BC_LGRAY, BC_WHITE},
            fullColorMap = new byte[]{
            BC_BLACK, BC_BLUE, BC_GREEN, BC_RED,
            BC_BLACK, BC_YELLOW, BC_MAGENTA, BC_RED,
            BC_BLACK, BC_CYAN, BC_BLUE, BC_MAGENTA,
            BC_BLACK, BC_GREEN, BC_CYAN, BC_YELLOW,
            BC_BLACK, BC_MAGENTA, BC_CYAN, BC_WHITE,
            BC_BLACK, BC_WHITE, BC_WHITE, BC_WHITE,
            BC_BLACK, BC_DRED, BC_MRED, BC_RED,
            BC_BLACK, BC_GREEN, BC_LGREEN, BC_YELLOW,
            BC_BLACK, BC_VIOLET, BC_LBLUE, BC_MAGENTA,
            BC_BLACK, BC_YELLOW, BC_LBLUE, BC_MAGENTA,
            BC_BLACK, BC_YELLOW, BC_VIOLET, BC_RED,
            BC_BLACK, BC_CYAN, BC_YELLOW, BC_RED,
            BC_BLACK, BC_RED, BC_GREEN, BC_CYAN,
            BC_BLACK, BC_CYAN, BC_YELLOW, BC_WHITE,
            BC_BLACK, BC_YELLOW, BC_GREEN, BC_WHITE,
            BC_BLACK, BC_CYAN, BC_GREEN, BC_WHITE
        };
    /**
     * Table layout: palette p for byte value b starts at (p*256 + b) << 3 and gives eight output
     * bytes.
     */
    private static final int MPM_COUNT=18, MPM_PPS=8, MPM_PPS_BITS=3, MPM_SIZE=256;
    private static final byte[] modePaletteMaps = new byte[MPM_COUNT * MPM_PPS * MPM_SIZE];
    // initialize palettes, run only once
    static {
        // Entry 0 is the one-bit map: bit j of byte i becomes pixel j, 0xff when set. For example,
        // byte 5 lights pixels 0 and 2.
        for(int i = 0; i < MPM_SIZE; ++i)
            for(int j = 0; j < 8; ++j)
                modePaletteMaps[(i << 3) + j] = (byte)(((i >> j) & 1) != 0 ? 0xff : 0);
        // Entry 1 is gray and entries 2-17 are the 16 colour palettes, which is where the
        // renderers' 2 plus palette index comes from.
        fillMPMEntry(modePaletteMaps, VM_GRAY, monoColorMap, 0);
        for(int i = 0; i < 16; ++i)
            fillMPMEntry(modePaletteMaps, 2 + i, fullColorMap, i*4);
    }

    /**
     * Draws all 256 lines into buf at 512 bytes per line, decoding pixels for each mode without
     * the lookup tables; buf needs at least 131072 bytes.
     */
    public void copyFramebuffer(byte[] buf) {
        // Models other than the 11M always show the screen at word 0x2000; an 11M uses it only
        // while palette bit 15 is set, and otherwise the page at 0xE000.
        int base = (!is11M) || ((paletteReg & 0x8000) != 0) ? 0x2000 : 0xE000;
        int src = scrollPos;
        int dst = 0;
        // With scroll bit 9 clear, only the first 64 lines are drawn and the rest are blank.
        int stride = (scrollReg & 512) == 0 ? 64 : 256;
        for(int y = 0; y < 256; ++y) {
            if(y < stride) {
                for(int x=0; x<32; ++x) {
                    int s = memory[base + src++];
                    switch(videoMode) {
                        case VM_1BIT:
                            // Bit i becomes pixel i, lowest bit leftmost: shifting it up to bit 31
                            // and back sign-extends it to 0 or -1.
                            for(int i = 0; i < 16; ++i)
                                buf[dst++] = (byte) ((s << (31 - i)) >> 31);
                            break;
                        case VM_GRAY:
                            for(int i = 0; i < 16; i += 2) {
                                // Each two-bit pair becomes two identical pixels.
                                byte b = monoColorMap[(s >> i) & 3];
                                buf[dst++] = b;
                                buf[dst++] = b;
                            }
                            break;
                        case VM_RGB:
                            for(int i = 0; i < 16; i += 2) {
                                // Always uses palette 0 of the full map, whatever paletteReg
                                // holds.
                                byte b = fullColorMap[(s >> i) & 3];
                                buf[dst++] = b;
                                buf[dst++] = b;
                            }
                            break;
                    }
                }
                // Keeps src inside the 8K-word screen area; scrollPos is a multiple of 32, so a
                // line never splits across the wrap.
                src = src & 0x1fff; // handle possible wraparound
            } else {
                // blank lines
                for(int x = 0; x < 512; ++x)
                    buf[dst++] = 0;
            }
        }
        // Latches the scroll offset for the next frame, and + binds tighter than &. Example:
        // scrollReg 0330 (216) gives (216 + 40) & 255 = 0, so drawing starts at the screen's first
        // word.
        scrollPos = (scrollReg + 40 & 255) * 32; // vertical scroll
    }

    /**
     * Produces the same frame layout as copyFramebuffer, but each word takes two table lookups
     * copied eight bytes at a time, and on an 11M the colour palette comes from paletteReg.
     */
    public void copyFramebufferFast(byte[] buf) {
        int base = (!is11M) || ((paletteReg & 0x8000) != 0) ? 0x2000 : 0xE000;
        int src = scrollPos;
        int dst = 0;
            // get palette base address
        int cmap;
        // On models other than the 11M, the palette entry equals the mode number. On an 11M,
        // one-bit stays entry 0 and any other mode takes entry 2 plus paletteReg bits 8-11.
        if(!is11M)
            cmap = (videoMode * MPM_SIZE) << MPM_PPS_BITS;
        else if(videoMode == VM_1BIT)
            cmap = 0;
        else
            cmap = ((2 + ((paletteReg >> 8) & 15)) * MPM_SIZE) << MPM_PPS_BITS;
        // Counted in words: 64 or 256 lines of 32 words each.
        int stride = (scrollReg & 512) == 0 ? 64*32 : 256*32;
        while(stride-- > 0) {
            int s = memory[base + src++] & 65535; // unsigned word
            // The low byte goes first: its eight pixels form the left half of the 16-pixel word.
            System.arraycopy(modePaletteMaps, cmap + ((s & 255) << 3), buf, dst, 8); dst += 8;
            System.arraycopy(modePaletteMaps, cmap + ((s >> 8) << 3), buf, dst, 8); dst += 8;
            src = src & 0x1fff; // handle possible wraparound
        }
        // In 64-line mode, blanks the rest of the 131072-byte frame.
        if(dst < 256*512)
            Arrays.fill(buf, dst, 256*512, (byte)0);
        scrollPos = ((scrollReg + 40) & 255)*32; // vertical scroll
    }

    /**
     * Written by updateRaster at 16 bytes per screen word, so it needs 8192 * 16 bytes.
     */
    protected byte[] raster;
    /**
     * Beam timing in video words: 48 per line and 15000 per frame, with 40 top lines and 8 left
     * words of blanking before the visible 32-by-256-word area.
     */
    protected static final int RS_WIDTH = 48,
            RS_SIZE = 15000,
            RS_TOPBLANK = 40, RS_LEFTBLANK = 8;
    /**
     * Source of CPU cycle counts for both raster timing and tape reads.
     */
    TimeSource ts;
    /**
     * Cycles per video word, per line and per frame, set by setTimeSource.
     */
    int cpw, cpl, cpf;
    long lastCycles, lastFullFrame;
    /**
     * lastBeamPos is the beam position in words within the frame, lastVidPos the number of visible
     * words already drawn this frame, and lastSubPos the leftover cycles short of one word.
     */
    int lastBeamPos, lastVidPos, lastSubPos;
    /**
     * Word offset of the first displayed line, latched at each frame start from scrollReg.
     */
    int scrollPos;
    /**
     * Resetting lastVidPos makes the next update redraw from the top of the frame.
     */
    public void setRaster(byte[] aRaster) {
        raster = aRaster;
        lastVidPos = 0;
    }

    /**
     * cpw is freq / 750000, so freq must be at least 750000 for cpw to be nonzero, since
     * updateRaster divides by cpw and cpf. Example: 3000000 gives cpw 4, cpl 192 and cpf 60000.
     */
    public void setTimeSource(TimeSource ts, int freq) {
        this.ts = ts;
        cpw = freq/750000; // cycles per video word
        cpl = cpw * RS_WIDTH; // cycles per line
        cpf = cpw * RS_SIZE; // cycles per frame
        lastCycles = lastFullFrame = ts.getCycles();
        lastBeamPos = 0;
        lastSubPos = 0;
        lastVidPos = 0;
        scrollPos = (scrollReg + 40 & 255) * 32;
    }

    /**
     * Moves the emulated beam by the cycles elapsed since the last call and draws the newly
     * scanned visible words into raster, blanking words below the displayed height; it returns
     * false on every path.
     */
    public boolean updateRaster() {
        long cycles = ts.getCycles();
        long step = cycles - lastCycles + lastSubPos; // basically, part of lost cycle
        // Less than one word of time has passed: return without moving lastCycles, so these cycles
        // are counted again next call.
        if(step < cpw)
            return false;
        int newVidPos;
        // A whole frame or more has passed: keep only the remainder for the beam and redraw the
        // entire visible area.
        if(step >= cpf) {
            // full screen update
            step = step % cpf;
            lastSubPos = (int) step % cpw; // note <cpw
            lastBeamPos += (int) step/cpw;
            lastVidPos = 0;
            newVidPos = 8192;
        } else {
            lastSubPos = (int) step % cpw;
            lastBeamPos += (int) step/cpw;
            // Example with cpw 4: beam position 2000 gives y 41 and x 32, which after blanking
            // become y 1 and x 24, so newVidPos is 56.
            int y = lastBeamPos/RS_WIDTH;
            int x = lastBeamPos%RS_WIDTH;
            // skip blanking areas
            y = Math.max(y - RS_TOPBLANK, 0);
            // Positions in the right blanking clamp to word 31, and lines past the bottom cap at
            // 8192.
            x = Math.max(Math.min(x - RS_LEFTBLANK, 31), 0);
            newVidPos = Math.min(x + y * 32, 8192);
        }
        if(newVidPos > lastVidPos) {
            int base = (!is11M) || ((paletteReg & 0x8000) != 0) ? 0x2000 : 0xE000;
            // + binds tighter than &, so the scroll offset is added before wrapping into the
            // 8K-word screen.
            int src = scrollPos + lastVidPos & 0x1fff;
            int dst = lastVidPos * 16;
            int stride = (scrollReg & 512) == 0 ? 64 : 256;
                // get palette base address
            int cmap;
            if(!is11M)
                cmap = (videoMode * MPM_SIZE) << MPM_PPS_BITS;
            else if(videoMode == VM_1BIT)
                cmap = 0;
            else
                cmap = ((2 + ((paletteReg >> 8) & 15)) * MPM_SIZE) << MPM_PPS_BITS;
            // Draws only up to the displayed height, which is 2048 words in 64-line mode; the rest
            // up to newVidPos is zero-filled below.
            stride = Math.min(32*stride, newVidPos) - lastVidPos;
            lastVidPos += stride;
            while(stride-- > 0) {
                int s = memory[base + src++] & 65535; // unsigned word
                System.arraycopy(modePaletteMaps, cmap + ((s & 255) << 3), raster, dst, 8); dst += 8;
                System.arraycopy(modePaletteMaps, cmap + ((s >> 8) << 3), raster, dst, 8); dst += 8;
                src = src & 0x1fff; // handle possible wraparound
            }
            // fill area below beam
            if(lastVidPos < newVidPos)
                Arrays.fill(raster, dst, newVidPos*16, (byte)0);
            lastVidPos = newVidPos;
        }
        lastCycles = cycles;
        // The beam is past the frame end: wrap it, and start the next frame at visible word 0 with
        // a fresh scroll offset.
        if(lastBeamPos >= RS_SIZE) {
            lastBeamPos = lastBeamPos % RS_SIZE;
            lastVidPos = 0;
            scrollPos = (scrollReg + 40 & 255) * 32;
        }
        return false;
    }

        // fills palette map entry ofs: each byte value -> 8 pixels,
        // 2 bits per doubled pixel, colours taken from cmap starting at mapofs
    private static void fillMPMEntry(byte[] arr, int ofs, byte[] cmap, int mapofs) {
        // Entry n starts at n * 256 * 8. Example with the mono map: byte 0x1B gives white, white,
        // light gray, light gray, dark gray, dark gray, black, black.
        ofs = ofs * MPM_SIZE << 3;
        for(int i = 0; i < MPM_SIZE; ++i) {
            for(int j = 0; j < 8; j+=2) {
                byte col =  cmap[((i >> j) & 3) + mapofs];
                modePaletteMaps[ofs++] = col;
                modePaletteMaps[ofs++] = col;
            }
        }
    }
}
