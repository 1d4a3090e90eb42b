package bk2010.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bk2010.Rig;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.FDDController;
import bk2010.hardware.bus.registers.FocalIRPS;
import bk2010.io.FloppyDisk;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The machine with its controllers, as the Emulator constructor joins them, on a test clock. */
public class MachineTest {
	long now;
	BaseBK001x machine;
	QBusReadDTO dto = new QBusReadDTO();

	int read(int address) {
		assertTrue("read " + Integer.toOctalString(address), machine.readWord(address, dto));
		return dto.getInt();
	}

	/** A DISK machine with image in drive A; returns the controller. */
	FDDController disk(File image, boolean readOnly) throws Exception {
		// The clock is the field now. Tests move time by adding to it.
		machine = Rig.machine(() -> now);
		FloppyDisk drive = new FloppyDisk(3000000);
		FDDController fdc = new FDDController(drive, new FloppyDisk(3000000), () -> now);
		machine.attach(fdc);
		drive.mountImage(image, readOnly);
		machine.setFDD10Model();
		return fdc;
	}

	/** Writes 256 words into sector 1 of track 0, head 0, through the controller, then deselects the drive, which saves the track. */
	void writeSector(File image, boolean readOnly) throws Exception {
		disk(image, readOnly);
		machine.writeWord(0177130, (short) 021); // drive A, motor on
		while (read(0177132) != 0120773) // the data marker A1FB of sector 1
			now += 204; // one word passes the head
		for (int i = 0; i < 256; i++) {
			// Word i is 0x1234 + i, so the last one, i = 255, is 0x1333.
			machine.writeWord(0177132, (short) (0x1234 + i));
			now += 204;
		}
		now += 3 * 204; // the CRC, then the write ends
		machine.writeWord(0177130, (short) 0); // deselecting flushes the track
	}

	@Test
	public void sectorWrittenThroughTheControllerReachesTheImage() throws Exception {
		File image = new File("write.img");
		try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
			// Truncating to 0 first zeroes whatever an earlier run left in the file.
			f.setLength(0);
			f.setLength(819200);
		}
		writeSector(image, false);
		byte[] bytes = Files.readAllBytes(image.toPath());
		// the word's low byte is the first byte on the disk
		assertEquals(0x34, bytes[0]);
		assertEquals(0x12, bytes[1]);
		assertEquals(0x33, bytes[510]);
		assertEquals(0x13, bytes[511]);
		// Only the written sector changed, so byte 512 is still 0.
		assertEquals(0, bytes[512]);

		// a read-only image keeps what it had
		try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
			// Zeroing the first 512 bytes lets the read-only write be told apart from the earlier
			// one.
			f.write(new byte[512]);
		}
		writeSector(image, true);
		assertArrayEquals(new byte[512], Arrays.copyOf(Files.readAllBytes(image.toPath()), 512));
	}

	@Test
	public void diskBasicReadsTheRomUnderTheControllerRegisters() throws Exception {
		FDDController fdc = disk(new File("none.img"), true);
		fdc.setMemorySelector(machine);
		machine.writeWord(0177130, (short) 014); // BASIC model
		// In the BASIC model 0177130 no longer answers as the controller. It must read the same as
		// its neighbour 0177126.
		assertEquals(read(0177126), read(0177130));
		machine.writeWord(0177130, (short) 021); // back to the FDD model: the controller answers
		assertEquals(1, read(0177130) & 1); // track 0
	}

	@Test
	public void diskBasicResetSelectsTheFddModelAgain() throws Exception {
		FDDController fdc = disk(new File("none.img"), true);
		fdc.setMemorySelector(machine);
		machine.writeWord(0120000, (short) 0x5f); // the Emulator's JMP
		machine.writeWord(0177130, (short) 010); // monitor only: 0120000 is a bus error
		// Reset must bring back the FDD model, which makes 0120000 readable again.
		machine.reset();
		assertEquals(0x5f, read(0120000));
		machine.writeWord(0177130, (short) 021); // drive A, the FDD model kept
		assertEquals(0x5f, read(0120000));
		assertEquals(1, read(0177130) & 1);
	}

	@Test
	public void rasterFollowsTheVideoModeWhileTheCpuIdles() throws Exception {
		machine = Rig.machine(() -> now);
		byte[] raster = new byte[131072];
		machine.setRaster(raster);
		for (int a = 040000; a < 0100000; a += 2)
			machine.writeWord(a, (short) 1);
		now += 60000; // BR . : every frame is exactly one frame of cycles
		machine.updateRaster();
		byte before = raster[0];
		machine.cycleVideomodes();
		now += 60000;
		machine.updateRaster();
		assertTrue(raster[0] != before);
	}

	@Test
	public void bk11mPagesAndScreenSelect() throws Exception {
		machine = Rig.machine(() -> now);
		machine.setFDD11MModel();
		machine.writeWord(040000, (short) 0xBEEF);
		// pages 4-5 (0100000) onto the bank shown at 040000 (field 7)
		machine.writeWord(0177716, (short) (0x0800 | 7 << 12 | 7 << 8));
		assertEquals(0xBEEF, read(0100000));

		// pages 4-5 onto the bank of the second screen (field 1): fill it, clear the first
		machine.writeWord(0177716, (short) (0x0800 | 7 << 12 | 1 << 8));
		for (int a = 0100000; a < 0140000; a += 2)
			machine.writeWord(a, (short) -1);
		for (int a = 040000; a < 0100000; a += 2)
			machine.writeWord(a, (short) 0);
		byte[] frame = new byte[131072];
		machine.writeWord(0177662, (short) 0); // bit 15 clear: the second screen
		machine.copyFramebuffer(frame);
		assertTrue(frame[0] != 0);
		machine.writeWord(0177662, (short) 0100000);
		machine.copyFramebuffer(frame);
		assertEquals(0, frame[0]);
		assertTrue(machine.timerEnabled());
		machine.writeWord(0177662, (short) 040000); // bit 14 stops the 50 Hz timer
		assertTrue(!machine.timerEnabled());
	}

	@Test
	public void timerCountsDownReloadsAndStops() throws Exception {
		machine = Rig.machine(() -> now);
		machine.writeWord(0177706, (short) 1000);
		machine.writeWord(0177712, (short) 020); // run, 128 cycles a tick
		now += 10 * 128;
		// 1000 - 10 ticks = 990.
		assertEquals(990, read(0177710));

		machine.writeWord(0177706, (short) 0xF000);
		machine.writeWord(0177712, (short) 020);
		// Reaching the underflow takes 0xF000 ticks, then the counter reloads 0xF000, and 10 more
		// ticks leave 0xEFF6.
		now += 0xF00A * 128; // 10 ticks past the underflow
		assertEquals(0xEFF6, read(0177710));

		machine.writeWord(0177706, (short) 100);
		machine.writeWord(0177712, (short) 030); // single pass
		now += 200 * 128;
		// In single-pass mode the counter must end at the reload value 100, with the run bit 020
		// cleared.
		assertEquals(100, read(0177710));
		assertEquals(0, read(0177712) & 020);
	}

	@Test
	public void serialPortAttachedToTheBusSendsAByte() throws Exception {
		machine = Rig.machine(() -> now);
		FocalIRPS irps = new FocalIRPS();
		machine.attach(irps);
		// Bit 0200 of the status must be set while the port can take a byte and clear after a
		// write until the byte is polled.
		assertEquals(0200, read(0177564) & 0200);
		machine.writeWord(0177566, (short) 'A');
		assertEquals(0, read(0177564) & 0200);
		assertEquals('A', irps.pollTx());
		// -1 once nothing is left to send.
		assertEquals(-1, irps.pollTx());
	}
}
