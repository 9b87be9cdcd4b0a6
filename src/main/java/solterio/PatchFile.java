/*
 * Checks a disc image, rebuilds its file table and writes a patched copy beside it. open checks
 * fixed identifiers, sizes and counts, then reads the header area, the entry table and its
 * NUL-separated name table. It also loads the index.bin record table into static state shared by
 * every instance and links entries to those records. applyPatch must follow a successful open: it
 * copies the leading bytes, writes the patched header, lays files out from 0x286000 in a fixed
 * pass order while decoding, patching, verifying and re-encoding the chosen ones, and then
 * rewrites the entry table. writeTable comes last, rewriting the record table at index.bin's new
 * offset and closing the output.
 */
package solterio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class PatchFile {
    private final String path;
    private final String outputPath;
    private int version = 0;
    /**
     * Read by open from 0x420 and from the entry table. entryCount ends one lower than the stored
     * count, because the stored count includes the table's leading 12-byte row.
     */
    private int headerSize, entryTableOffset, tableSize, entryCount;
    private byte[] header;
    RandomAccessFile input;
    private RandomAccessFile extraFile, output;
    /**
     * Position and size of index.bin. applyPatch moves indexOffset to the rewritten copy so that
     * writeTable writes there.
     */
    private int indexOffset, indexSize;
    private FileEntry[] entries;
    /**
     * Shared by all instances: the first loadTable parses the record table, and later calls only
     * check that their bytes are the same.
     */
    private static boolean loaded = false;
    private static byte[] tableBytes;
    private static DiscImage[] fileRecords;
    private byte[] nameTable;

    /**
     * Inserts _patched before the last dot of the absolute path, so /d/image.iso becomes
     * /d/image_patched.iso; a path with no dot gets the suffix at the end.
     */
    PatchFile(
            final File file) {
        path = file.getAbsolutePath();
        if (path.contains(".")) {
            final int dotIndex = path.lastIndexOf('.');
            outputPath = path.substring(0, dotIndex) + "_patched" +
                    path.substring(dotIndex);
        } else {
            outputPath = path + "_patched";
        }
    }

    /**
     * Linear search by gameId over the shared records, returning the first match or null. It needs
     * a successful open first, since that is what fills fileRecords.
     */
    static final DiscImage findRecord(
            final int targetId) {
        for (final DiscImage entry : fileRecords) {
            if (entry.gameId == targetId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Each 16-byte record is four big-endian ints read in order, so the fixed index.bin size of
     * 115648 gives 7228 records. Returns false only when a later table differs from the first in
     * length or in any byte.
     */
    private final boolean loadTable(
            final byte[] rawData) throws IOException {
        if (!loaded) {
            tableBytes = rawData;
            fileRecords = new DiscImage[rawData.length / 16];
            final DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(rawData));
            for (int index = 0; index < rawData.length / 16; index++) {
                final int entryId = dis.readInt();
                final int entrySize = dis.readInt();
                final int encMode = dis.readInt();
                final int compMode = dis.readInt();
                fileRecords[index] = new DiscImage(this, entryId, entrySize, 
                        encMode, compMode);

            }
            loaded = true;
            return true;
        } else {
            if (rawData.length != tableBytes.length) {
                return false;
            } else {
                for (int index = 0; index < rawData.length; index++) {
                    if (rawData[index] != tableBytes[index]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    final void attachImages(
            final int imgType) {
        linkEntries(entries, imgType);
    }

    /**
     * For each entry named FILE_ followed by eight hex digits, parses those digits and links the
     * entry to the first record with that gameId, in the slot chosen by imgType. Parsing as long
     * and then casting lets ids from hex 80000000 upward become negative ints, so 80000001 gives
     * -2147483647. An unknown imgType only prints a message, and the owner link is still set.
     */
    private static void linkEntries(final FileEntry[] tableEntries, final int imgType) {
        for (final FileEntry fileEntry : tableEntries) {
            if (!fileEntry.name.startsWith("FILE_")) {
                continue;
            }
            final int matchId = (int) Long.parseLong(fileEntry.name.substring(5,
                    5 + 8), 16);
            for (final DiscImage rec : fileRecords) {
                if (matchId != rec.gameId) {
                    continue;
                }
                switch (imgType) {
                    case 1 -> rec.fileOne = fileEntry;
                    case 2 -> rec.fileTwo = fileEntry;
                    case 3 -> rec.fileThree = fileEntry;
                    default -> System.out.println("invalid imgType in Connect" + imgType);
                }
                fileEntry.owner = rec;
                break;
            }
        }
    }

    /**
     * Needs a successful applyPatch first: it writes through that call's open output at the
     * index.bin offset it updated, and then closes the output. Each record becomes 16 bytes:
     * gameId, decodedLength, the slot number in the top byte, and extra.
     */
    final void writeTable()
            throws IOException {
        output.seek(indexOffset);
        for (final DiscImage file : fileRecords) {
            output.writeInt(file.gameId);
            output.writeInt(file.decodedLength);
            switch (file.tableSlot) {
                case 1 -> output.writeInt(0x01000000);
                case 2 -> output.writeInt(0x02000000);
                case 3 -> output.writeInt(0x03000000);
                default -> output.writeInt(0);
            }
            output.writeInt(file.extra);
        }
        output.close();
    }

    /**
     * Entries of records that isCompatible accepts are marked inactive, and only those are decoded,
     * patched and re-encoded. Active entries are copied unchanged. Returns 1, a verify code, or
     * -1002.
     */
    final int applyPatch(
            final Patcher patcher) {
        for (final DiscImage file : fileRecords) {
            if (file.entryAt(patcher.discNumber) == null) {
                continue;
            }
            if (patcher.isCompatible(file)) {
                file.entryAt(patcher.discNumber).active = false;
            } else {
                file.entryAt(patcher.discNumber).active = true;
            }
        }

        try {
            output = new RandomAccessFile(outputPath, "rw");
            input.seek(0);
            output.seek(0);
            // Truncating drops any earlier output, so nothing left from a previous run remains
            // past the rewritten data.
            output.setLength(0L);
            // Bytes before headerSize are copied unchanged; the 2473504-byte header area read in
            // open follows them, patched under id -1.
            final byte[] tmp = new byte[this.headerSize];
            input.read(tmp);
            output.write(tmp);
            output.write(patcher.patch(-1, this.header));
            if (extraFile != null) {
                // 0x428 is the table size field read in open; the int after it is overwritten too.
                output.seek(0x428);
                output.writeInt(0x00_00_ce_4d);
                output.writeInt(0x00_00_ce_4d);
            }
            // Next write position for file data. Each pass below appends here, so files come out
            // in pass order rather than table order.
            long virtualFileOffset = 0x28_60_00L;
            // o - iteration number
            int o;
            // Forty passes, one per name rule, and each pass scans every entry. The && ! terms in
            // the broad rules skip names already placed by a narrower earlier pass. Entries that
            // no rule matches are not copied at all.
            for (o = 1; o < 0x29; o++) {
                for (final FileEntry tableEntry : entries) {
                    final String name = tableEntry.name;
                    boolean assignmentOf = false;
                    String curName = name;
                    switch (o) {
                        case 0x01 -> {
                            assignmentOf = curName.contains(
                                    "opening.bnr");
                        }
                        case 0x02 -> {
                            assignmentOf = curName.contains(
                                    "debug_font");
                        }
                        case 0x03 -> {
                            assignmentOf = curName.contains(
                                    "index.bin");
                        }
                        case 0x04 -> {
                            assignmentOf = containsCode(name, 60001001);
                        }

                        case 0x05 -> {
                            assignmentOf = containsCode(name, 60003102);
                        }
                        case 0x06 -> {
                            assignmentOf = containsCode(name, 60003103);
                        }
                        case 0x07 -> {
                            assignmentOf = containsCode(name, 60001002);
                        }
                        case 0x08 -> {
                            assignmentOf = containsCode(name, 60003000);
                        }
                        case 0x09 -> {
                            assignmentOf = containsCode(name, 60003001);
                        }
                        case 0x0a -> {
                            assignmentOf = containsCode(name, 60003006);
                        }
                        case 0x0b -> {

                            assignmentOf = containsCode(name, 60006009);
                        }
                        case 0x0c -> {

                            assignmentOf = containsCode(name, 70004000);
                        }

                        case 0x0d -> {
                            assignmentOf = containsCode(name, 70004002);
                        }
                        case 0x0e -> {
                            assignmentOf = containsCode(name, 70004011);
                        }
                        case 0x0f -> {
                            assignmentOf = containsCode(name, 70004020);
                        }
                        case 0x10 -> {
                            // containsCode(name, 600060) would also match 60006009, which pass
                            // 0x0b has already placed.
                            assignmentOf = containsCode(name, 600060)
                                    && !containsCode(name, 60006009);
                        }
                        case 0x11 -> {
                            assignmentOf = containsCode(name, 600062);
                        }
                        case 0x12 -> {
                            assignmentOf = containsCode(name, 500061);

                        }
                        case 0x13 -> {
                            assignmentOf = containsCode(name, 300061);
                        }
                        case 0x14 -> {
                            assignmentOf = containsCode(name, 500010);
                        }
                        case 0x15 -> {
                            assignmentOf = containsCode(name, 300010);
                        }
                        case 0x16 -> {
                            assignmentOf = curName.contains("E0008");
                        }
                        case 0x17 -> {
                            assignmentOf = curName.contains("C0008");
                        }
                        case 0x18 -> {
                            assignmentOf = curName.contains("A0008");
                        }
                        case 0x19 -> {
                            // Leaves out the four codes placed by passes 0x0c to 0x0f.
                            assignmentOf = containsCode(name, 700040)
                                    && !containsCode(name, 70004000)
                                    && !containsCode(name, 70004002)
                                    && !containsCode(name, 70004011)
                                    && !containsCode(name, 70004020);
                        }
                        case 0x1a -> {
                            assignmentOf = containsCode(name, 700041);
                        }
                        case 0x1b -> {
                            assignmentOf = containsCode(name, 500040);
                        }
                        case 0x1c -> {
                            assignmentOf = containsCode(name, 500041);
                        }
                        case 0x1d -> {
                            assignmentOf = containsCode(name, 300040);
                        }
                        case 0x1e -> {
                            assignmentOf = containsCode(name, 300041);
                        }
                        case 0x1f -> {
                            assignmentOf = curName.contains("E00020");
                        }

                        case 0x20 -> {
                            assignmentOf = curName.contains("C00020");
                        }
                        case 0x21 -> {
                            assignmentOf = curName.contains("A00020");
                        }
                        case 0x22 -> {
                            assignmentOf = curName.contains("E000A000");
                        }
                        case 0x23 -> {
                            // Leaves out the two codes placed by passes 0x04 and 0x07.
                            assignmentOf = containsCode(name, 600010)
                                    && !containsCode(name, 60001001)
                                    && !containsCode(name, 60001002);
                        }
                        case 0x24 -> {
                            assignmentOf = curName.contains("A0007");
                        }
                        case 0x25 -> {
                            assignmentOf = curName.contains("E0007");
                        }
                        case 0x26 -> {
                            assignmentOf = curName.contains("60002");
                        }
                        case 0x27 -> {
                            assignmentOf = curName.contains("70004F");
                        }
                        case 0x28 -> {
                            // Leaves out the five codes placed by passes 0x05, 0x06, 0x08, 0x09
                            // and 0x0a.
                            assignmentOf = containsCode(name, 60003)
                                    && !containsCode(name, 60003000)
                                    && !containsCode(name, 60003001)
                                    && !containsCode(name, 60003006)
                                    && !containsCode(name, 60003102)
                                    && !containsCode(name, 60003103);
                        }
                        default -> assignmentOf = false;
                    }
                    if (assignmentOf) {
                        // newOffset takes the write position before anything is written, so the
                        // entry table written later points at this copy.
                        input.seek(tableEntry.offset);
                        tableEntry.newOffset = (int) virtualFileOffset;
                        output.seek(virtualFileOffset);
                        final byte[] rawData = new byte[tableEntry.size];
                        input.read(rawData);
                        // Active entries are copied byte for byte and keep their original size.
                        if (tableEntry.active) {
                            Main.reportFile(tableEntry.name, true);
                            output.write(rawData);
                            tableEntry.newSize = tableEntry.size;
                            virtualFileOffset += tableEntry.size;
                        } else {
                            Main.reportFile(tableEntry.name, false);
                            // Decoding follows the owner's slot, not tableSlot, and patching uses
                            // the owner's gameId.
                            final byte[] decompressedData = Codec.decode(rawData,
                                    tableEntry.owner.slot);
                            final byte[] patchedData = patcher.patch(
                                    tableEntry.owner.gameId, decompressedData);
                            // Any non-zero slot becomes 1, so writeTable stores 0x01000000 and the
                            // data is LZSS-encoded whatever its original slot was.
                            if (tableEntry.owner.tableSlot != 0)
                                tableEntry.owner.tableSlot = 1;
                            // decodedLength holds the patched size before any encoding, and
                            // writeTable stores it for the record.
                            tableEntry.owner.decodedLength = patchedData.length;
                            byte[] data;
                            final int val = patcher.verify(
                                    tableEntry.owner.gameId, patchedData);
                            // The message is chosen from verify's code; only the patched code
                            // prints a plain status line.
                            switch (val) {
                                case Patcher.OUTPUT_REGION_INVALID
                                -> Main.printFormatted(Resources.messages[45], new Object[]{
                                        tableEntry.name
                                });
                                case Patcher.OUTPUT_INVALID_CRC
                                -> Main.printFormatted(Resources.messages[70], new Object[]{
                                        tableEntry.name
                                });
                                case Patcher.OUTPUT_INVALID_SIZE
                                -> Main.printFormatted(Resources.messages[71], new Object[]{
                                        tableEntry.name
                                });
                                case Patcher.OUTPUT_PATCHED
                                -> Main.printStatus(tableEntry.name + " ✓ ");
                                default
                                -> Main.printFormatted(Resources.messages[72], new Object[]{
                                        tableEntry.name
                                });
                            }

                            // -3007 only warns and the file is still written. Any other code
                            // except 1 stops here, closes the output only partly written and
                            // returns that code.
                            if (!(val == Patcher.OUTPUT_PATCHED || val == Patcher.OUTPUT_REGION_INVALID)) {
                                output.close();
                                return val;
                            }
                            // Only non-zero slots are re-encoded, while a slot-0 file is written
                            // as patched. Either way, newSize is the length actually stored.
                            if (tableEntry.owner.tableSlot != 0) {
                                tableEntry.owner.tableSlot = 1;
                                data = Codec.encode(patchedData);
                            } else {
                                data = patchedData;
                            }
                            this.output.write(data);
                            tableEntry.newSize = data.length;
                            virtualFileOffset += tableEntry.newSize;
                        }
                        // Rounds the next write position up to a multiple of 4, so 0x286003
                        // becomes 0x286004; nothing is written into the gap.
                        while (virtualFileOffset % 4 != 0) {
                            virtualFileOffset++;
                        }
                    }
                }
            }

            Main.reportFile(null, true);
            // Rewrites the entry table: the leading byte 1, the count restored so it again
            // includes that leading row, then id, new offset and new size for each entry in table
            // order.
            output.seek(this.entryTableOffset);
            output.writeByte(1);
            output.skipBytes(7);
            output.writeInt(this.entryCount + 1);
            for (final FileEntry tableEntry : entries) {
                output.writeInt(tableEntry.id);
                output.writeInt(tableEntry.newOffset);
                output.writeInt(tableEntry.newSize);
                if (tableEntry.name.equals("index.bin")) {
                    // Records where index.bin now lives, for writeTable.
                    this.indexOffset = tableEntry.newOffset;
                }
            }
            // The name table follows the entries unchanged, since no names or their order change.
            output.write(nameTable);
            // The final length is rounded up to a multiple of 0x800, so 0x286004 becomes 0x286800.
            while (virtualFileOffset % 0x800 != 0) {
                virtualFileOffset += 1;
            }
            output.setLength(virtualFileOffset);
            return 1;
        } catch (final Exception e) {
            e.printStackTrace();
            if (output != null) {
                try {
                    output.close();
                } catch (final IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return -1002;
        }
    }

    /**
     * A substring test on the decimal digits, so a short code also matches every longer code that
     * contains it.
     */
    private static boolean containsCode(
            final String curName,
            final int targetCode) {
        return curName.contains(String.valueOf(targetCode));
    }

    /**
     * Returns 1 when the image is accepted, -2000 for an unknown identifier or disc byte, and
     * -2001 for the other recognised identifier. Size or count mismatches give -2002, a missing or
     * wrongly sized index.bin gives -2003, and a record table that differs from one already loaded
     * gives -2005. It returns -1000 if the file cannot be opened and -1001 on other I/O errors.
     */
    final int open() {
        try {
            input = new RandomAccessFile(path, "r");
            byte[] tmp;
            switch (input.readInt()) {
                case 0x47_4b_34_45 -> {
                    final short makerCode = input.readShort();
                    final byte discByte = input.readByte();
                    if ((makerCode == 0x30_31) && (discByte >= 0x0000) &&
                            (discByte <= 0x0001)) {
                        // Version 1 or 2 chooses the expected table size, entry count and name
                        // table length, and also the image slot used in linkEntries.
                        this.version = discByte + 1;
                    } else {
                        return -2000;
                    }
                    // Four ints at 0x420: header size, entry table offset, table size, and one
                    // that open skips.
                    input.seek(0x420);
                    headerSize = input.readInt();
                    entryTableOffset = input.readInt();
                    tableSize = input.readInt();
                    input.readInt();
                    if ((this.version == 1 && tableSize != 0xa5c7) ||
                            (this.version == 2 && tableSize != 0xa663)) {
                        return -2002;
                    }
                    input.seek(headerSize);
                    this.header = new byte[2473504];
                    input.read(this.header);
                    input.seek(entryTableOffset);
                    // The entry table's first byte must be 1. The count read after seven skipped
                    // bytes includes that leading 12-byte row.
                    entryCount = input.readByte();
                    if (entryCount != 1) {
                        return -2002;
                    }
                    input.skipBytes(7);
                    entryCount = input.readInt();
                    if ((this.version == 1 && entryCount != 0x661) ||
                            (this.version == 2 && entryCount != 0x667)) {
                        return -2002;
                    }
                    this.nameTable = (this.version == 1) ? new byte[22842] :
                            new byte[22926];
                    // The name table comes right after the stored count of 12-byte rows; for
                    // version 1, 0x661 rows put it 19596 bytes past the table start.
                    input.seek(entryTableOffset + (entryCount * 12));
                    input.read(this.nameTable);
                    final String names = new String(this.nameTable,
                            StandardCharsets.UTF_8);
                    // split drops trailing empty strings, so a NUL after the last name adds no
                    // name; the check below needs exactly one name per entry.
                    final String[] nameSplit = names.split("\0");
                    input.seek(entryTableOffset + 12);
                    // Entries begin after the leading row, so the count is lowered to the number
                    // of real entries.
                    this.entries = new FileEntry[--entryCount];
                    if (nameSplit.length != entryCount) {
                        return -2002;
                    }
                    for (int i = 0; i < entryCount; i++) {
                        final int tmpId = input.readInt();
                        final int tmpOffset = input.readInt();
                        final int tmpSize = input.readInt();
                        this.entries[i] = new FileEntry(this, nameSplit[i],
                                tmpId, tmpOffset, tmpSize);
                        if (nameSplit[i].equals("index.bin")) {
                            this.indexOffset = tmpOffset;
                            this.indexSize = tmpSize;
                        }
                    }
                    // indexOffset still 0 here means no entry was named index.bin.
                    if (this.indexOffset == 0 || this.indexSize != 115648) {
                        return -2003;
                    }
                    tmp = new byte[this.indexSize];
                    input.seek(this.indexOffset);
                    input.read(tmp);
                    if (!loadTable(tmp)) {
                        return -2005;
                    }
                    // Links entries in the slot matching this image's version, 1 or 2.
                    linkEntries(entries, version);
                }
                case 0x47_4b_34_4a -> {
                    return -2001;
                }
                default -> {
                    return -2000;
                }
            }
        } catch (final FileNotFoundException e) {
            return -1000;
        } catch (final IOException e) {
            return -1001;
        }
        return 1;
    }

    final int getVersion() {
        return this.version;
    }
}
