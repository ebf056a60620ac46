/*
 * Locates a zip archive's central directory through its end record, then turns each central
 * directory header into a ZipEntryInfo with its byte range. The file may hold only some of the
 * archive's bytes, but every range read must sit at its archive offset. So
 * readCentralDirectoryRange runs first over the tail, and readEntries then runs over the range it
 * returns. All multi-byte fields are read little-endian through ByteUtils.
 */
package com.tencent.ados;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.ByteUtils;

/**
 * Reads the central directory of a zip archive, whole or fetched in part into a file of its size.
 */
public class ZipEntryReader {
    private static final long END_MAGIC = 0x06054b50L;     // PK 5 6
    private static final long HEADER_MAGIC = 0x02014b50L;  // PK 1 2
    private static final int END_LENGTH = 22;
    private static final int CDFH_LENGTH = 46;

    /**
     * Finds the end of central directory record in the tail bytes already written into file, and
     * returns the central directory's range; null where there is none.
     */
    public static ByteRange readCentralDirectoryRange(File file, ByteRange tail) {
        try {
            byte[] data = read(file, tail);
            // Scans backward, starting 22 bytes before the end so a whole record fits, and takes
            // the record nearest the end; tail data under 22 bytes finds nothing and gives null.
            for (int i = data.length - END_LENGTH; i >= 0; i--) {
                if (ByteUtils.readUInt32(data, i) == END_MAGIC) {
                    // Bytes 12 and 16 of the end record hold the directory's size and offset: a
                    // 200-byte directory at offset 778 gives [778, 978).
                    long size = ByteUtils.readUInt32(data, i + 12);
                    long offset = ByteUtils.readUInt32(data, i + 16);
                    return new ByteRange(offset, offset + size);
                }
            }
        } catch (IOException e) {
            DebugLog.warn("ZIP", "read central directory failed", file, e);
        }
        return null;
    }

    // the same for a whole local archive, over its last 4 KB
    public static ByteRange readCentralDirectory(File file) {
        long length = file.length();
        // A 10,000-byte file is searched over [5904, 10000); a file under 4 KB is searched whole.
        return readCentralDirectoryRange(file, new ByteRange(Math.max(0, length - 4096), length));
    }

    /**
     * One entry per central directory header, in directory order. Each entry's range runs from its
     * local header to the next entry in file order, the last one to the central directory.
     */
    public static List<ZipEntryInfo> readEntries(File file, ByteRange centralDirectory) throws IOException {
        byte[] data = read(file, centralDirectory);
        List<ZipEntryInfo> entries = new ArrayList<>();
        int offset = 0;
        // Stops at the first record that isn't a central header, or when fewer than 46 bytes
        // remain.
        while (offset + CDFH_LENGTH <= data.length && ByteUtils.readUInt32(data, offset) == HEADER_MAGIC) {
            // The name, extra and comment lengths at bytes 28, 30 and 32 give the header's full
            // size, which steps the loop to the next header.
            int nameLength = ByteUtils.readUInt16(data, offset + 28);
            int extraLength = ByteUtils.readUInt16(data, offset + 30);
            int commentLength = ByteUtils.readUInt16(data, offset + 32);
            ZipEntryInfo entry = new ZipEntryInfo();
            entry.setFlags(ByteUtils.readUInt16(data, offset + 8));
            entry.setCompressedSize(ByteUtils.readUInt32(data, offset + 20));
            // Byte 42 holds the archive offset of the entry's local header.
            entry.setStart(ByteUtils.readUInt32(data, offset + 42));
            entry.setName(new String(data, offset + CDFH_LENGTH, nameLength, StandardCharsets.UTF_8));
            // index is the entry's place in directory order.
            entry.setIndex(entries.size());
            entries.add(entry);
            offset += CDFH_LENGTH + nameLength + extraLength + commentLength;
        }
        // The sorted copy shares the entry objects, so setting ends on it changes the returned
        // list. Entries starting at 0, 60 and 130, with the directory at 200, get ends 60, 130 and
        // 200.
        List<ZipEntryInfo> inFileOrder = new ArrayList<>(entries);
        inFileOrder.sort(Comparator.comparingLong(ZipEntryInfo::getStart));
        for (int i = 0; i < inFileOrder.size(); i++) {
            boolean last = i == inFileOrder.size() - 1;
            inFileOrder.get(i).setEnd(last ? centralDirectory.getStart() : inFileOrder.get(i + 1).getStart());
        }
        return entries;
    }

    private static byte[] read(File file, ByteRange range) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) (range.getEnd() - range.getStart())];
            // readFully throws EOFException where the file is shorter than the range's end.
            raf.seek(range.getStart());
            raf.readFully(data);
            return data;
        }
    }
}
