/*
 * Builds and runs an emulated BK machine. main takes a hardware configuration from a launcher
 * dialog and opens a centered window around the display panel. It then hands both to the
 * constructor, which wires the CPU, bus, timer, floppy drives, tape and sound according to
 * substrings of the selected machine name. runEmulator loops one 50 Hz frame at a time: it
 * compares an expected time with the audio stream's clock, or the wall clock when silent, to
 * decide whether to draw or skip the frame, runs the CPU for a frame's worth of cycles, pushes
 * sound, and handles keyboard, joystick and event keys. Screen pixels flow from the machine into
 * frameBuffer and then into the display image, which takeScreenShot saves as PNG; the loop ends on
 * a quit event or a thread interrupt.
 */
package bk2010;

import bk2010.gui.BK2010DisplayPanel;
import bk2010.gui.DiskChangeDialog;
import bk2010.gui.LauncherHWConfigurationDialog;
import bk2010.gui.debugger.DebuggerFrame;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.registers.FDDController;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.io.FakeTape;
import bk2010.io.FloppyDisk;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.PathStrings;
import bk2010.preferences.ScreenSizes;
import bk2010.preferences.types.Disk;
import bk2010.sound.AY8910;
import bk2010.sound.NoSoundException;
import bk2010.sound.SoundRenderer;
import bk2010.sound.StreamOutput;
import bk2010.sound.WaveReader;
import bk2010.sound.WaveWriter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/** The entire emulator
 */
public final class Emulator
{
    /* Settings */
    /** How many frames is emulator allowed to skip when it finds itself behind? */
    static final int maxSkippedFrames = 4;
    /** CPU cycles per emulated 50 Hz frame */
    long cyclesPerFrame;
    /** When set to true, sound is disabled altogether */
    static boolean isSilent = true;
    /** Screenshot number counter */
    static int screenshots = 0;

    /* Emulator components */
    protected DebuggerFrame debugger;
    /**
     * Checked before every executed instruction; it is set by the debug event key and then
     * replaced by whatever invokeDebugger returns.
     */
    protected boolean debuggerOn;
    protected MachineConfiguration hwConf;
    protected BK2010DisplayPanel panel;
    protected BaseBK001x machine;
    protected K1801VM1 cpu;
    protected AY8910 synth;
    /**
     * Derived from the CPU cycle count by a fixed integer ratio so the machine's devices can work
     * in 12 MHz ticks; at the default 3 MHz the ratio is 4, and at 4 MHz it is 3.
     */
    protected TimeSource clock12MHz;
    protected FloppyDisk driveA, driveB;
    /**
     * Holds one byte per pixel for the 512 by 256 screen (131072 bytes), in the same BGR233 index
     * format as display, so each drawn frame is copied in with a single setDataElements call.
     */
    protected byte[] frameBuffer;
    protected byte[] afFrame1, afFrame2, afFrame3;
    protected byte[][] afFrames;
    protected int afToggle = 0;
    protected boolean antiFlicker = false;
    /**
     * Read from the configuration once; when true, the run loop calls FakeTape whenever PC reaches
     * the tape read entry address.
     */
    protected boolean fakeTape;
    /**
     * Selects the 4 MHz clock, the 11M floppy model, the once-per-frame timer interrupt and a
     * different tape entry address.
     */
    protected boolean cfg11M;

    BufferedImage display;
    /**
     * sr and so stay null when sound is disabled or fails to start, and runEmulator touches them
     * only while isSilent is false.
     */
    SoundRenderer sr;
    StreamOutput so;

    public Emulator(long CPUfreq, MachineConfiguration hwc, BK2010DisplayPanel bdp)
        throws IOException
    {
        hwConf = hwc;
        panel = bdp;

        // The machine name's substrings pick the variant: "DISK" adds drives, "DISK" with "BASIC"
        // also gives the controller a memory selector, and "11M" forces drives on and the BASIC
        // selector off.
        String machineConf = hwConf.machine.getSelectedName();

        boolean cfgDisk = machineConf.indexOf("DISK") >= 0;
        boolean cfgDiskBasic = cfgDisk && machineConf.indexOf("BASIC") >= 0;

        if (machineConf.indexOf("11M") >= 0) {
            cfgDisk = true;
            cfgDiskBasic = false;
            cfg11M = true;
        } else {
            cfg11M = false;
        }

        if (cfg11M) {
            CPUfreq = 4000000;
        }

        // Example: 3000000 / 50 = 60000 cycles per frame, or 80000 for the 11M at 4 MHz.
        cyclesPerFrame = CPUfreq / 50;
        machine = new BaseBK001x();
        cpu = new K1801VM1(machine);
        // The timer counts raw CPU cycles, while the rest of the machine gets the scaled 12 MHz
        // clock created next.
        machine.timer.setTimeSource(cpu);
        clock12MHz = new TimeScaler(cpu, (int)(12000000L / CPUfreq));
        machine.setTimeSource(clock12MHz, 12000000);

        if (cfgDisk) {
            driveA = new FloppyDisk(CPUfreq);
            driveB = new FloppyDisk(CPUfreq);

            FDDController fdc = new FDDController(driveA, driveB, cpu);
            machine.attach(fdc);
            
            // Images are mounted before the floppy model is chosen; a drive with doMount off stays
            // empty and can be filled later from the disk change dialog.
            if (hwConf.diskA.doMount.getState())
                                    { driveA.mountImage(hwConf.diskA.imageFile, hwConf.diskA.readOnly.getState()); }
            if (hwConf.diskB.doMount.getState())
                                    { driveB.mountImage(hwConf.diskB.imageFile, hwConf.diskB.readOnly.getState()); }            

            machine.setFDD10Model();

            if (cfgDiskBasic) {
                fdc.setMemorySelector(machine);
            }
            // The 11M model is applied after the FDD10 model and overrides it; other disk setups
            // instead get a two-word stub at octal 0120000 that jumps to octal 0160000.
            if (cfg11M) {
                machine.setFDD11MModel();
            } else {
                machine.writeWord((short)0xa000, (short)0x5f);  // JMP @#
                machine.writeWord((short)0xa002, (short)0xe000);    //  ..... 0160000
            }
        }
        fakeTape = hwc.fakeTape.getState();
        if (hwc.readTape.useTape.getState()) {
            machine.setTapeReader(new WaveReader(hwc.readTape.tapeFile));
        }
        if (!hwc.noSound.getState()) {
            try {
                // The renderer receives CPU cycles per 48 kHz output sample, which is 62.5 at 3
                // MHz.
                sr = new SoundRenderer(so = new StreamOutput(),
                                       cpu, (float)((double)CPUfreq / 48000));
                sr.setFilterEnable(hwc.filterSound.getState());
                // The AY synthesizer is created only for a nonzero AY option and is shared by the
                // machine and the renderer.
                if (hwc.AY.getSelected() != 0) {
                    synth = new AY8910(62.5F);
                    machine.setSynth(synth);
                    sr.setSynth(synth);
                }
                machine.setSoundRenderer(sr);
                machine.setCovoxMode(hwc.Covox.getSelected());
                // Cleared only once the renderer is fully set up; from here on runEmulator times
                // frames by the audio stream's clock instead of the wall clock.
                isSilent = false;
                if (hwc.writeTape.useTape.getState()) {
                    try {
                    so.setWaveWriter(new WaveWriter(hwc.writeTape.tapeFile));
                    } catch (IOException e) {
                    System.out.println("Can't write to the tape file " +
                                       hwc.writeTape.tapeFile.getCanonicalPath());
                    }
                }
            } catch (NoSoundException e) {
                System.out.println("Cannot initialize audio");
                isSilent = true;
            }
        } else {
            isSilent = true;
        }

        display = new BufferedImage(512, 256, BufferedImage.TYPE_BYTE_INDEXED,
                                    BK2010DisplayPanel.getBGR233Model());
        panel.setDisplay(display);
        frameBuffer = new byte[131072];
        if (antiFlicker) {
            afFrame1 = new byte[131072];
            afFrame2 = new byte[131072];
            afFrame3 = new byte[131072];
            afFrames = new byte[3][];
            afFrames[0] = afFrame1;
            afFrames[1] = afFrame2;
            afFrames[2] = afFrame3;
            machine.setRaster(afFrame1);
        } else {
            machine.setRaster(frameBuffer);
        }
        // The CPU reset happens last, after every device, drive, tape and sound path is attached.
        cpu.reset();
        debugger = new DebuggerFrame(cpu);
    }

    public void runEmulator()
    {
        // cycles is the absolute CPU cycle count where the current frame starts; it grows by
        // exactly cyclesPerFrame, so an instruction that overruns a frame shortens the next one
        // instead of shifting every later frame.
        long cycles = 0;
        int skippedFrames = 0;
        // With sound, expectedTime starts 100 ms behind the audio clock, so the first frames see
        // slack near -100 and skip drawing while the CPU still runs them.
        long expectedTime = isSilent ? System.currentTimeMillis() :
                                       so.timeMillis() - 100;
        for (int frame = 0; ; cycles += cyclesPerFrame, expectedTime += 20) {
            if (Thread.interrupted())
                return;

            long slack = expectedTime - (isSilent ? System.currentTimeMillis() :
                                                    so.timeMillis());
            // A frame is drawn when it is at most 30 ms late. Because the test is skippedFrames >
            // 4, five late frames in a row can be skipped and the sixth is drawn regardless.
            if (skippedFrames > maxSkippedFrames || slack >= -30) {
                skippedFrames = 0;
                machine.updateRaster();
                if (antiFlicker) {
                    afToggle = (afToggle + 1) % 3;
                    machine.setRaster(afFrames[afToggle]);
                    
                    byte af1[] = afFrames[afToggle];
                    byte af2[] = afFrames[(afToggle + 1) % 3];
                    byte af3[] = afFrames[(afToggle + 2) % 3];
                    int tmp1, tmp2, tmp3;
                    
                    for (int i = 0; i < 131072; i++) {
                        tmp1 = af1[i];
                        tmp2 = af2[i];
                        tmp3 = af3[i];
                        if (tmp1 != tmp2 && tmp2 != tmp3) {
                            tmp1 &= 0xff;
                            tmp2 &= 0xff;
                            tmp3 &= 0xff;
                            tmp1 |= tmp1 << 9;
                            tmp2 |= tmp2 << 9;
                            tmp3 |= tmp3 << 9;
                            tmp1 &= 0x70c7;
                            tmp2 &= 0x70c7;
                            tmp3 &= 0x70c7;
                            tmp1 = (tmp1 + tmp2 + tmp2 + tmp3) & 0x1c31c;
                            frameBuffer[i] = (byte)(tmp1 >> 2 | tmp1 >> 11);
                        } else {
                            // at least two values agree, and the middle
                            // value is always one of them
                            frameBuffer[i] = (byte)tmp2;
                        }
                    }
                }
                /* Snapshot display raster */
                display.getRaster().setDataElements(0, 0, 512, 256, frameBuffer);
                // Slack is measured again after drawing, since the copy takes time and the stall
                // and sleep checks below need the current figure.
                slack = expectedTime - (isSilent ? System.currentTimeMillis() : so.timeMillis());
            } else {
                skippedFrames++;
                System.out.append('.');
            }
            
            // When more than 100 ms behind, expectedTime jumps forward by the whole lag so timing
            // restarts from now instead of racing to catch up; for example, a slack of -250 adds
            // 250, and the next frame's slack starts near +20.
            if (slack < -100) {
                expectedTime -= slack;
                System.out.printf("\nStalled for %d us", -slack);
            } else if (slack > 20 && isSilent) {
                try {
                    if (!isSilent) {
                        System.out.append('z');
                    }
                    Thread.sleep(slack);
                } catch (InterruptedException e) {
                    return;
                }
            }

            // skippedFrames is zero exactly on frames whose raster was copied, so only those are
            // repainted.
            if (skippedFrames == 0)
                panel.forceUpdate();

            if (cfg11M) {
                // Both branches run instructions until the CPU passes this frame's cycle budget;
                // they differ only in the tape entry address and the flag passed to FakeTape.
                while (cpu.getCycles() - cycles <= cyclesPerFrame) {
                    // While the debugger is on, it gets control before each instruction; when it
                    // returns false, focus goes back to the panel so keystrokes reach the emulated
                    // keyboard.
                    if (debuggerOn) {
                        debuggerOn = debugger.invokeDebugger();
                        if (!debuggerOn) {
                            panel.requestFocus();
                        }
                    }
                    cpu.exec_insn();
                    // Only the low 16 bits of PC are compared against the entry address.
                    if (fakeTape && (cpu.regs[K1801VM1.PC] & 0xffff) == 0xd98c)  // tape read entry
                        FakeTape.fakeTape(machine, cpu.regs, true);
                }
            } else {
                while (cpu.getCycles() - cycles <= cyclesPerFrame) {
                    if (debuggerOn) {
                        debuggerOn = debugger.invokeDebugger();
                        if (!debuggerOn) {
                            panel.requestFocus();
                        }
                    }
                    cpu.exec_insn();
                    if (fakeTape && (cpu.regs[K1801VM1.PC] & 0xffff) == 0x9c3e)  // tape read entry
                        FakeTape.fakeTape(machine, cpu.regs, false);
                }
            }

            if (cfg11M) {
                // On the 11M an interrupt request is raised once per frame, that is at 50 Hz,
                // while the machine reports its timer enabled.
                if (machine.timerEnabled())
                    cpu.irq();
            }

            if (!isSilent)
                sr.push();

            KeyMapper keyMapper = panel.getKeyMapper();
            int key = keyMapper.pollKey();
            // A newly typed key takes priority; the held-key state is refreshed only on frames
            // with no new key.
            if (key > -1) {
                machine.keyboard.punch((byte) key);
            } else {
                machine.keyboard.setKeyDown(keyMapper.pollKeyHold());
            }

            // FIXME: veeery ugly
            key = keyMapper.pollEvents();

            // The polled value is a bit set, so several events can be handled in one frame. The
            // drive dialog appears only when the drive exists; if the result differs, the
            // configuration is replaced and the old image is unmounted before any new one is
            // mounted.
            if ((key & KeyMapper.EVT_LDISK) != 0 && driveA != null) {
                Disk dc = hwConf.diskA;
                Disk ndc = DiskChangeDialog.doIt("Drive A:", dc);
                if (!dc.equals(ndc)) {
                    hwConf.diskA = ndc;
                    driveA.unmountImage();
                    if (ndc.doMount.getState()) {
                        driveA.mountImage(ndc.imageFile, ndc.readOnly.getState());
                    }
                }
            }
            if ((key & KeyMapper.EVT_RDISK) != 0 && driveB != null) {
                Disk dc = hwConf.diskB;
                Disk ndc = DiskChangeDialog.doIt("Drive B:", dc);
                if (!dc.equals(ndc)) {
                    hwConf.diskB = ndc;
                    driveB.unmountImage();
                    if (ndc.doMount.getState()) {
                        driveB.mountImage(ndc.imageFile, ndc.readOnly.getState());
                    }
                }
            }
            if ((key & KeyMapper.EVT_STOP) != 0)
                cpu.nmi();
            if ((key & KeyMapper.EVT_VIDEOMODE) != 0) {
                machine.cycleVideomodes();
            }
            if ((key & KeyMapper.EVT_RESET) != 0) 
                cpu.reset();
            if ((key & KeyMapper.EVT_SCREENSHOT) != 0) 
                takeScreenShot();
            // Trace and debug events are ignored unless the debugger option is on in the
            // configuration.
            if (hwConf.debugger.getState()) {
                if ((key & KeyMapper.EVT_TRACETOGGLE) != 0)
                    cpu.trace = !cpu.trace;
                if ((key & KeyMapper.EVT_DEBUG) != 0) {
                    debuggerOn = true;
                }
            }
            // Quitting prints the count of emulated frames and leaves the loop, after which main
            // exits the process.
            if ((key & KeyMapper.EVT_QUIT) != 0) { 
                System.out.printf("\nRendered %d frames\n", frame);
                break;
            }
            machine.joystick.setState(keyMapper.getJoystickState());
            frame++;
        }
    }

    void takeScreenShot()
    {
        System.out.println("\nSaving screenshot");
        File shot, shotdir = new File(PathStrings.screenshotsPath);
        // Screenshots are saved only into an existing directory or one created now; if neither
        // works, nothing is written and no message is printed.
        if (shotdir.exists() && shotdir.isDirectory() || shotdir.mkdir()) {
            do {
                // Numbering continues from the static counter and skips existing files: with
                // shot0000.png and shot0001.png present and the counter at 0, shot0002.png is used
                // and the counter ends at 3. Past 9999, every screenshot goes to shot.png,
                // replacing the previous one.
                if (screenshots > 9999) {
                    System.out.println("Maximum screenshot count (10000) exceeded");
                    shot = new File(PathStrings.screenshotsPath + "shot.png");
                    break;
                }
                shot = new File(String.format(PathStrings.screenshotsPath + "shot%04d.png",
                                              screenshots++));
            } while (shot.exists());

            try {
                // display holds the last drawn frame, so a shot taken after skipped frames shows
                // the most recent frame that was drawn.
                ImageIO.write(display, "png", shot);
            } catch (IOException e) {
                System.out.println("Error saving screenshot");
            }
        }
    }

    public static void main(String args[]) throws IOException
    {
        MachineConfiguration hwConf = LauncherHWConfigurationDialog.doIt();
        // Anything other than a launch choice in the launcher ends the program before a window is
        // created.
        if (!hwConf.doLaunch) {
            System.exit(0);
        }

        JoystickMapper joyMapper = new JoystickMapper();
        KeyMapper keyMapper = new KeyMapper(joyMapper);

        int screenSizeIndex = hwConf.screenSize.getSelected();
        BK2010DisplayPanel panel = new BK2010DisplayPanel(keyMapper,
                ScreenSizes.sizes[screenSizeIndex][0],
                ScreenSizes.sizes[screenSizeIndex][1]);
        boolean interpolated = false;
        // Option 1 never interpolates, 2 only for size indexes below 3, 3 below 5, 4 for every
        // size except index 5, and any other value always does.
        switch (hwConf.interpolateWhen.getSelected()) {
        case 1: break;
        case 2: interpolated = screenSizeIndex < 3; break;
        case 3: interpolated = screenSizeIndex < 5; break;
        case 4: interpolated = screenSizeIndex != 5; break;
        default: interpolated = true; break;
        }
        panel.setInterpolate(interpolated);
        JFrame jframe = new BK2010DisplayPanel.SimpleFrame(panel) ;
        jframe.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        Dimension winsize = jframe.getSize();
        Dimension scrsize = jframe.getToolkit().getScreenSize();
        // Centers the window; for example, a 1920 pixel wide screen and a 1040 pixel wide window
        // give x = 440.
        jframe.setLocation(
                (scrsize.width - winsize.width) / 2,
                (scrsize.height - winsize.height) / 2);
        jframe.setTitle(hwConf.machine.getSelectedName());
        jframe.setIconImage(ImageIO.read(Emulator.class.getResource("/resources/icon_filled.bmp")));
        jframe.setVisible (true);

        // 3 MHz is the default CPU clock; the constructor raises it to 4 MHz for 11M machines.
        Emulator emu = new Emulator(3000000, hwConf, panel);
        emu.runEmulator();

        System.exit(0);
    }

}
