package bk2010.io;

import bk2010.ShutdownMonitor;
import bk2010.Shutdownable;
import bk2010.hardware.Timed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * This class simulates a single floppy disk drive backed by a raw disk image
 * file. The current track of both heads is kept in memory in raw form, as a
 * sequence of words with marker and CRC flags.
 */
public final class FloppyDisk implements Timed, Shutdownable {
    /**
     * Rotation speed in Hz. Standard rotation speed of floppy disk drives is
     * 300 rpm.
     */
    protected static final int TF_RPS = 5;

    /**
     * Track layout in words: length of the track of one head, position of the
     * index hole, length of an address marker including its preamble, and the
     * offsets of the first ID address marker, ID, data address marker and data.
     * Each following sector starts TF_SECTORLENGTH words later.
     */
    protected static final int TF_TRACKLENGTH = 3125;
    /**
     * The last 15 words of each track, 3110 to 3124, read as the index hole in getStatus.
     */
    protected static final int TF_INDEXPOS = 3110;
    protected static final int TF_AMLENGTH = 8;
    protected static final int TF_1STIDAM = 21;
    /**
     * First ID word sits at 21 + 8 = 29, right after the six preamble words, the sync word and the
     * marker word.
     */
    protected static final int TF_1STID = TF_1STIDAM + TF_AMLENGTH;
    /**
     * The data marker starts 22 words after the ID marker: 8 marker words, 3 ID words and 11 gap
     * words. First data word is at 43 + 8 = 51.
     */
    protected static final int TF_1STDATAAM = TF_1STIDAM + 22;
    protected static final int TF_1STDATA = TF_1STDATAAM + TF_AMLENGTH;
    /**
     * Ten sectors at 304 words each end at 21 + 9 * 304 + 22 + 8 + 257 = 3044, so the last sector
     * stays clear of the index area starting at 3110.
     */
    protected static final int TF_SECTORLENGTH = 304;

    /**
     * Mask for separating data out of raw track words.
     */
    protected static final int TS_DATAMASK = 0xFFFF;

    /**
     * Word is a marker word.
     */
    protected static final int TS_MARKER = 0x10000;

    /**
     * Word contains CRC checksum.
     */
    protected static final int TS_CRC = 0x20000;

    /**
     * All information about the current track of both heads is contained in
     * this raw track array; the second head starts at TF_TRACKLENGTH.
     */
    protected int[] rawTrack = new int[TF_TRACKLENGTH * 2];

    /**
     * Image data of the current track: 2 heads, 10 sectors of 512 bytes each.
     */
    protected byte[] imageTrack = new byte[5 * 1024 * 2];

    /**
     * Clock cycles per track word. Since the emulation of floppy disk timings
     * is less critical, we work with an approximated value.
     */
    protected final long cyclesPerWord;

    /**
     * Cycles -- modulo words -- until the next tick.
     */
    protected long subWordCycles;

    /**
     * Open image file.
     */
    protected File imageFile;

    /**
     * Image file random access utility.
     */
    protected RandomAccessFile imageAccess;

    /**
     * The size of the image file. This may grow while the drive is running, as
     * writing tracks beyond the end extends the image file.
     */
    protected long imageSize;

    /**
     * True if an image file is mounted.
     */
    protected boolean isMounted;

    /**
     * This is true if the image file is not writable at the floppy level.
     */
    protected boolean readOnly;

    /**
     * Current track number.
     */
    protected int track;

    /**
     * Current position within the track, in words from the index hole.
     * INVARIANT: 0 <= trackPos < TF_TRACKLENGTH.
     */
    protected int trackPos;

    /**
     * Is the current track data modified and not written back to disk yet? This
     * is necessary for batching writes into a single track.
     */
    protected boolean trackDirty;

    /**
     * Set when the drive has advanced to a new word; reset when the CPU reads
     * the data word or writes a word.
     */
    protected boolean wordChanged;

    /**
     * Is a write operation in progress?
     */
    protected boolean isWriting;

    /**
     * Are written words flagged as marker words?
     */
    protected boolean writingMarker;

    /**
     * A deferred write is pending for the next word; writeData holds the word
     * and lastHead the head to write to.
     */
    protected boolean gotWrite;
    /**
     * writeData is already byte-swapped and holds no flag bits; the marker flag is added when the
     * word is stored.
     */
    protected int writeData;
    protected int lastHead;

    /**
     * Print diagnostic output about all interactions with the disk.
     */
    protected boolean verbose = false;

    /**
     * Configure us as a Timed object issuing word ticks.
     * 
     * @param clockFrequency
     *            frequency to prepare for
     */
    public FloppyDisk(long clockFrequency) {
        /* We let us be clocked by word ticks */
        long tmp = clockFrequency / TF_RPS / TF_TRACKLENGTH;
        // Adds one sixteenth, so each word ticks a little later and a revolution runs slightly
        // longer than 1/TF_RPS. Example: 3 MHz gives 3000000 / 5 / 3125 = 192, plus 12 makes 204
        // cycles per word. A clock below 15625 Hz gives zero here.
        cyclesPerWord = tmp + (tmp >> 4); // generate slightly more words
    }

    /**
     * CRC hooks. No CRC is calculated; getCRC returns a word flagged as CRC.
     */
    protected void initCRC() {
    }

    /**
     * Left empty, so the calls from convertImageTrackToRaw, deferredWrite and setMarker have no
     * effect.
     */
    protected void updateCRC(int data) {
    }

    protected int getCRC() {
        // TS_CRC with data 0xFFFF. convertRawTrackToImage only tests the flag, so any word written
        // here passes its CRC check.
        return TS_CRC | TS_DATAMASK;
    }

    /**
     * Write a preamble, a sync word and an address marker into the raw track
     * data.
     * 
     * @param offset
     *            track array index where AM will be written
     * @param type
     *            lower 8 bits will go into physical disk
     * @return track array index after the address marker
     */
    protected int writeAM(int offset, int type) {
        /* write preamble, sync word and address mark */
        for (int i = 0; i < 6; i++) {
            // The words between rawTrack[offset] and rawTrack[offset + 7] must lie inside one
            // head's half, or they run into the other head.
            rawTrack[offset++] = 0;
        }
        rawTrack[offset++] = TS_MARKER | 0xA1A1;
        rawTrack[offset++] = TS_MARKER | 0xA100 | (type & 0xFF);

        return offset;
    }

    /**
     * Create an in-memory raw track from data within imageTrack.
     */
    protected void convertImageTrackToRaw() {
        /*
         * Formats the track; see TF_* comments for the layout.
         */
        Arrays.fill(rawTrack, 0x4E4E);

        // Sector numbers on the disk run from 1 to 10. Here they are 0 to 9, and the ID word below
        // adds one.
        for (int sector = 0; sector < 10; sector++) {
            for (int head = 0; head < 2; head++) {
                /*
                 * This is the location of the sector address identifiers on each
                 * track. We first write the marker, then the identifier and the
                 * CRC of the IDAM to the track.
                 */
                int ofs = TF_1STIDAM + sector * TF_SECTORLENGTH + head * TF_TRACKLENGTH;
                // writeAM returns the index after the marker, which is the first ID word.
                ofs = writeAM(ofs, 0xFE);

                /* Write IDAM */
                initCRC();

                // High byte is the track, low byte the head. convertRawTrackToImage expects
                // exactly this form for the word.
                int tmp = head + (track << 8);
                rawTrack[ofs++] = tmp;
                updateCRC(tmp);

                // Low byte 2 is the size code for 512-byte sectors; convertRawTrackToImage turns
                // away any other value.
                tmp = ((sector + 1) << 8) | 2;
                rawTrack[ofs++] = tmp;
                updateCRC(tmp);

                rawTrack[ofs++] = getCRC();

                /*
                 * Write Data; sectors of the first head come first in the image,
                 * followed by the sectors of the second head.
                 */
                int dataofs = (sector + head * 10) * 512;

                ofs = (TF_1STDATAAM + sector * TF_SECTORLENGTH) + head * TF_TRACKLENGTH;
                ofs = writeAM(ofs, 0xFB);

                /*
                 * Each raw word holds two image bytes, the first one in the
                 * high byte
                 */
                initCRC();
                // 256 words hold 512 bytes, which is exactly one sector.
                for (int i = 0; i < 256; i++) {
                    tmp = imageTrack[dataofs++] & 0xFF;
                    tmp <<= 8;
                    tmp |= imageTrack[dataofs++] & 0xFF;
                    rawTrack[ofs++] = tmp;
                    updateCRC(tmp);
                }

                rawTrack[ofs++] = getCRC();
            }
        }
    }

    /**
     * Scan the in-memory raw track for sectors and write a new imageTrack.
     */
    protected void convertRawTrackToImage() {
        /*
         * This simple state machine detects data sections in the raw track and
         * converts the data back into an image data array.
         */
        int sector = 0;
        // word and sector carry over from state to state. sector is kept from the ID field until
        // its data marker appears.
        int word = 0;
        int state = 0;
        boolean reported = false;

        if (verbose) {
            System.out.println();
        }

        if (verbose) {
            System.out.println("\nFDD: Analyzing raw track " + track);
        }

        /*
         * Analyze the raw track of the first head and then of the second head.
         */
        for (int head = 0; head < 2; head++) {
            if (verbose) {
                System.out.println("Head " + head);
            }

            state = 0;

            // The scan starts at position 0 and does not wrap. A sector cut by the end of the
            // track is lost.
            for (int ofs = 0; ofs < TF_TRACKLENGTH; ofs++) {
                int data = rawTrack[ofs + head * TF_TRACKLENGTH];
                switch (state) {
                case 0:
                    /*
                     * Looking for an sector address marker word of the form
                     * 0xA1FE. All other marker words will be ignored.
                     */
                    if ((data & TS_MARKER) != 0 && (data & TS_DATAMASK) == 0xA1FE) {
                        state = 1;
                        word = 0;
                        if (verbose) {
                            System.out.println("Found sector address marker");
                        }
                    }
                    break;
                case 1:
                    /*
                     * Reading three address words: cylinder/head word, sector
                     * number and size word, CRC.
                     */
                    switch (++word) {
                    case 1:
                        // Sectors with a different track or head in their ID are skipped, and
                        // imageTrack keeps the data that was loaded for them.
                        if ((data & TS_DATAMASK) != (track << 8 | head)) {
                            if (verbose) {
                                System.out.println("Invalid cylinder/head");
                            } else if (!reported) {
                                reported = true;
                                System.out.println("\nBroken write at track " + track);
                            }
                            state = 0;
                        }
                        break;
                    case 2: {
                        /* check sector size and read sector number */
                        if ((data & 0xFF) != 2) {
                            if (verbose) {
                                System.out.println("Invalid sector size");
                            } else if (!reported) {
                                reported = true;
                                System.out.println("\nBroken write at track " + track);
                            }
                            state = 0;
                            break;
                        }
                        // Bits 8 to 15 hold the sector number; the check below keeps the image
                        // offset within 0 to 9 for each head.
                        sector = (data & TS_DATAMASK) >> 8;
                        if (sector < 1 || sector > 10) {
                            if (verbose) {
                                System.out.println("Invalid sector number");
                            } else if (!reported) {
                                reported = true;
                                System.out.println("\nBroken write at track " + track);
                            }
                            state = 0;
                            break;
                        }
                        break;
                    }
                    case 3:
                        // Only the CRC flag is tested, not the checksum value.
                        if ((data & TS_CRC) != 0) {
                            if (verbose) {
                                System.out.println("Found sector " + sector);
                            }
                            state = 2;
                        } else {
                            state = 0;
                        }
                        break;
                    default:
                        state = 0;
                    }
                    break;
                // Gap filler and non-marker words are ignored here; only a marker can change the
                // state.
                case 2:
                    /*
                     * Waiting for a data marker among the gap filling. Address
                     * marker like in state 0 will automatically switch to state
                     * 1. If we receive something else, stay in state 2.
                     */
                    if ((data & TS_MARKER) != 0) {
                        data &= TS_DATAMASK;
                        if (data == 0xA1FE) {
                            state = 1;
                            word = 0;
                            if (verbose) {
                                System.out.println("Found sector address marker");
                            }
                        } else if (data == 0xA1FB || data == 0xA1F8) {
                            state = 3;
                            word = 0;
                            if (verbose) {
                                System.out.println("Found sector data marker");
                            }
                        }
                    }
                    break;
                case 3:
                    /*
                     * Reading 256 data words and one CRC word.
                     */
                    if (word++ < 256) {
                        break;
                    }
                    if ((data & TS_CRC) == 0) {
                        state = 0;
                        if (verbose) {
                            System.out.println("No CRC");
                        }
                        break;
                    }
                    /* Found sector data, copy to image buffer */
                    int imageOfs = 512 * (sector - 1 + head * 10);
                    // ofs is the CRC word, so the data begins 256 words earlier.
                    int rawOfs = ofs - 256 + head * TF_TRACKLENGTH;
                    for (int i = 0; i < 256; i++) {
                        int tmp = rawTrack[rawOfs++] & 0xFFFF;
                        imageTrack[imageOfs++] = (byte) (tmp >> 8);
                        imageTrack[imageOfs++] = (byte) tmp;
                    }
                    state = 0;
                    if (verbose) {
                        System.out.println("Sector converted");
                    }
                    break;
                default:
                    state = 0;
                }
            }
        }
    }

    /**
     * Convert the raw track back into image data and write it to the image
     * file, if the track has been modified and the image is writable.
     */
    protected void saveTrack() {
        // trackDirty is cleared even when nothing was written, such as for read-only or unmounted
        // images. A write to a read-only image is dropped on the next step.
        if (isMounted && !readOnly && trackDirty) {
            /* Save data to floppy disk image file */
            convertRawTrackToImage();

            /* Write out per track image file data */
            long ofs = track * 512 * 10 * 2;
            // Writing past the end makes the file grow, so imageSize is read again afterwards.
            boolean ext = ofs + imageTrack.length > imageSize;
            try {
                imageAccess.seek(ofs);
                imageAccess.write(imageTrack);
                if (ext) {
                    imageSize = imageAccess.length();
                }
            } catch (IOException e) {
                // On failure the track still counts as clean, and its changes are lost.
                System.out.println("\nCannot write to disk image");
            }
        }
        trackDirty = false;
    }

    /**
     * Load the image data of the current track into imageTrack, then convert
     * it into raw track data.
     */
    protected void loadTrack() {
        /* Clear image buffer */
        Arrays.fill(imageTrack, (byte) 0);

        /* File portions for this track */
        if (isMounted) {
            long ofs = track * 512 * 10 * 2;
            // Past the end of the file this is zero or less and nothing is read, so the track
            // appears all zeros. A single short read can also leave the tail at zero.
            long len = Math.min(imageTrack.length, imageSize - ofs);

            /* Smaller files result in partially filled buffers */
            if (len > 0) {
                try {
                    imageAccess.seek(ofs);
                    imageAccess.read(imageTrack, 0, (int) len);
                } catch (IOException e) {
                    System.out.println("\nError reading disk image file");
                }
            }
        }

        /* Convert into in-memory raw track representation */
        convertImageTrackToRaw();

        /* At this point rawTrack represents the unmodified track. */
        trackDirty = false;

        if (verbose) {
            System.out.printf("\nFDD: selected track %d\n", track);
        }
    }

    /**
     * Save pending changes and close the current mounted disk image file.
     */
    public void unmountImage() {
        /* Finish write operations */
        if (isMounted) {
            // This must run before close so that a dirty track is written to the file it came
            // from.
            saveTrack();
            try {
                imageAccess.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* Reset state */
        imageAccess = null;
        imageFile = null;
        imageSize = 0;
        isMounted = false;

        /* Leave monitor */
        ShutdownMonitor.remove(this);
    }

    /**
     * Open disk image file either read-only or with write permissions depending
     * on the actual permissions.
     * 
     * @param file
     *            path to opened file
     * @param readOnly
     *            try to open image file in read-only mode
     * @return true if the image has been mounted
     */
    public boolean mountImage(File file, boolean readOnly) {
        /* Remember new image state */
        unmountImage();
        try {
            imageFile = file;

            /* Only open for writing if permissions configured suitably */
            if (readOnly || !imageFile.canWrite()) {
                this.readOnly = true;
                imageAccess = new RandomAccessFile(file, "r");
            } else {
                this.readOnly = false;
                imageAccess = new RandomAccessFile(file, "rw");
            }
            // imageSize has to be set before loadTrack, because loadTrack uses it to limit reads.
            imageSize = imageAccess.length();

            System.out.printf("\nFDD: Mounted image %s\n", file.getCanonicalFile());

            isMounted = true;
            loadTrack();
        } catch (IOException e) {
            // The image could not be opened, so we won't load it.
            imageAccess = null;
            imageFile = null;
            imageSize = 0;
            isMounted = false;
            return false;
        }

        /* Join monitor */
        if (isMounted) {
            ShutdownMonitor.add(this);
        }

        return isMounted;
    }

    /**
     * Track step inwards (away from the index hole).
     */
    public void stepPlus() {
        /* Check for maximum track */
        if (track < 82) {
            saveTrack();
            track++;
            loadTrack();
        }
    }

    /**
     * Track step outwards (towards the index hole).
     */
    public void stepMinus() {
        /* Check for minimum track */
        if (track > 0) {
            saveTrack();
            track--;
            loadTrack();
        }
    }

    /**
     * Build the drive status word: write protection, track 0, index hole,
     * word ready and CRC flags.
     * 
     * @return the status word
     * @param head
     *            head to simulate
     */
    public int getStatus(int head) {
        int tmp = 0;

        /* Write protection */
        if (readOnly) {
            // Status bits: 1 is track 0, 4 is write protect, 0x80 is word ready, 0x4000 is CRC,
            // and 0x8000 is index.
            tmp |= 4;
        }

        /* Track 0 */
        tmp |= (track == 0) ? 1 : 0;

        /* Index hole */
        if (isMounted && trackPos >= TF_INDEXPOS) {
            tmp |= 0x8000;
        }

        /* Word ready and CRC flags */
        if (isWriting) {
            // During a write, 0x80 means the drive can take another word. 0x4000 shows that
            // updateWriteState has written the CRC itself.
            if (!gotWrite) {
                tmp |= 0x80;
            }
            if (wordChanged && !gotWrite) {
                tmp |= 0x4000;
            }
        } else {
            if (wordChanged) {
                tmp |= 0x80;
            }

            // When not writing, bit 0x4000 follows the CRC flag of the word under the head.
            if ((rawTrack[trackPos + head * TF_TRACKLENGTH] & TS_CRC) != 0) {
                tmp |= 0x4000;
            }
        }

        if (verbose) {
            System.out.printf("\nFDD: reading status word %08o at track position %d\n", tmp, trackPos);
        }

        return tmp;
    }

    /**
     * Note that this resets the wordChanged flag.
     * 
     * @return the raw word at the current track position
     * @param head
     *            head to simulate
     */
    public int getData(int head) {
        // This is cleared even when no image is mounted, so polling for ready still works without
        // one.
        wordChanged = false;

        if (!isMounted) {
            return 0;
        }

        if (verbose) {
            System.out.printf("\nFDD: reading data word %05x at track position %d\n",
                    rawTrack[trackPos + head * TF_TRACKLENGTH], trackPos);
        }

        // The value is returned with its TS_MARKER and TS_CRC flags in bits 16 and 17.
        return rawTrack[trackPos + head * TF_TRACKLENGTH];
    }

    /**
     * @return true if the word at the current track position is a marker word
     * @param head
     *            head to simulate
     */
    public boolean isMarker(int head) {
        if (!isMounted) {
            return false;
        }

        if (verbose) {
            System.out.printf("\nFDD: Scanning for marker at track position %d\n", trackPos);
        }

        if ((rawTrack[trackPos + head * TF_TRACKLENGTH] & TS_MARKER) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Set whether the following written words are marker words.
     * 
     * @param isMarker
     *            true if writing marker words, false if writing data words
     */
    public void setMarker(boolean isMarker) {
        /* Restart the CRC after the marker has been written */
        if (writingMarker && !isMarker) {
            initCRC();
        }

        writingMarker = isMarker;

        if (verbose) {
            System.out.println("\nFDD: writing marker mode set to " + isMarker);
        }
    }

    /**
     * Remember a word written by the CPU. The bytes are swapped and the word is
     * stored into the raw track at the next word tick.
     * 
     * @param head
     *            head to simulate
     * @param data
     *            the data written by the CPU
     */
    public void deferredWrite(int head, int data) {
        data &= 0xFFFF;

        isWriting = true;
        gotWrite = true;

        /* Swap bytes */
        writeData = ((data & 0xFF) << 8) | (data >> 8 & 0xFF);
        updateCRC(data);

        // Clearing wordChanged means that, if no new word arrives before the second tick,
        // updateWriteState writes a CRC.
        wordChanged = false;
        lastHead = head;
        trackDirty = true;

        if (verbose) {
            System.out.printf("\nFDD: writing data word %05x\n", data);
        }
    }

    /**
     * Called on each word tick while writing: stores a pending word, writes
     * the CRC if no word was supplied, and ends the write operation after
     * that.
     */
    protected void updateWriteState() {
        // Tick order: first store the pending word. If none arrived, write a CRC on the next tick.
        // If still nothing arrives, end writing on the tick after that.
        if (gotWrite) {
            if (!readOnly) {
                if (verbose) {
                    System.out.printf("\nFDD: physically writing data word %05x at track position %d\n", writeData,
                            trackPos);
                }
                rawTrack[trackPos + lastHead * TF_TRACKLENGTH] = writeData | (writingMarker ? TS_MARKER : 0);
            }

            gotWrite = false;
            wordChanged = false;
        } else if (!wordChanged) {
            if (!readOnly) {
                if (verbose) {
                    System.out.printf("\nFDD: physically writing CRC at track position %d\n", trackPos);
                }
                // A CRC written while in marker mode also carries the marker flag.
                rawTrack[trackPos + lastHead * TF_TRACKLENGTH] = getCRC() | (writingMarker ? TS_MARKER : 0);
            }

            // wordChanged now marks that the CRC is done, so the next tick without a write stops
            // writing.
            wordChanged = true;
        } else {
            isWriting = false;
        }
    }

    @Override
    public void cycles(long howMany) {
        subWordCycles += howMany;

        if (subWordCycles < cyclesPerWord) {
            return;
        }

        // One word passes per cyclesPerWord cycles. The rest carries over to the next call.
        subWordCycles -= cyclesPerWord;
        trackPos++;

        if (trackPos >= TF_TRACKLENGTH) {
            trackPos = 0;
        }

        /* Use word signals to take actions */
        if (isWriting) {
            updateWriteState();
        } else {
            wordChanged = true;
        }

        /*
         * Cycles might accumulate. If so, we pretend that the disk rotated
         * faster as needed and skip the remaining words.
         */
        if (subWordCycles < cyclesPerWord) {
            return;
        }

        // A second word is handled the same way, so a pending write or CRC is not lost. Any
        // further words are skipped with no write handling.
        trackPos++;
        if (trackPos >= TF_TRACKLENGTH) {
            trackPos = 0;
        }

        /* Use word signals to take actions */
        if (isWriting) {
            updateWriteState();
        }

        // trackPos has already moved past two words, and the quotient still counts the second one,
        // hence the -1. Example: 5.5 words in the backlog leave 4.5 before this line, so 3 more
        // are skipped, and 2 + 3 = 5 words pass in all.
        trackPos = (int) ((trackPos + subWordCycles / cyclesPerWord - 1) % TF_TRACKLENGTH);
        subWordCycles %= cyclesPerWord;
    }

    public void flush() {
        // saveTrack checks the same condition; it is repeated here so that nothing happens to a
        // clean or read-only image.
        if (isMounted && !readOnly && trackDirty) {
            saveTrack();
        }
    }

    /**
     * Unmount the image on garbage collection.
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs unmountImage again even if the image was already unmounted; with nothing mounted it
        // only clears state.
        unmountImage();
    }

    @Override
    public void shutdown() {
        unmountImage();
    }
}
