/*
 * Builds a smaller ZIP that holds only chosen entries, and extracts entries with java.util.zip.
 * buildChunks parses the central directory into ZipChunkRebuild records, sorts them by offset and
 * sizes each chunk as the gap to the next entry, or to the central directory for the last one.
 * rebuildZip copies the chosen chunks back to back into a new file, rewrites each header's offset
 * to the new position, then writes the headers and an end record. rebuildZip changes the header
 * bytes in place, so a chunk list can't be reused for a second rebuild of the original file.
 */
package com.tencent.ados;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.ByteUtils;
import core.meta.metaapp.common.utils.StringUtils;

public class ZipRebuilder {
    /**
     * Serializes the map and force calls across all threads using this class.
     */
    private static final Object LOCK = new Object();

    /**
     * header is a raw copy of one central-directory record, including its name, extra field and
     * comment; chunkSize is the span of the entry's bytes in the archive and stays -1 until
     * buildChunks sets it.
     */
    public static class ZipChunkRebuild {
        byte[] header = null;
        long chunkSize = -1;
        String name = null;

        @Override
        public String toString() {
            return "ZipChunkRebuild{offset=" + getOffset() + ", chunkSize=" + this.chunkSize + ", name='" + this.name + '\'' + '}';
        }

        /**
         * Reads the 32-bit field at byte 42 of the header, which buildChunks sorts on; setOffset
         * rewrites the same bytes, so the header later written by rebuildZip points at the new
         * position.
         */
        long getOffset() {
            return ByteUtils.readUInt32(this.header, 42);
        }

        void setOffset(long u32) {
            ByteUtils.writeUInt32(u32, this.header, 42);
        }

        /**
         * Reads the name length at byte 28 and the name bytes after the 46-byte fixed part, then
         * decodes them with the platform default charset.
         */
        String readName() {
            int HEADER_SIZE = 46;
            int nameSize = ByteUtils.readUInt16(this.header, 28);
            byte[] nameBuffer = new byte[nameSize];
            System.arraycopy(this.header, HEADER_SIZE, nameBuffer, 0, nameSize);
            return new String(nameBuffer);
        }
    }

    /**
     * Returns an empty list when no central directory is found, and whatever was parsed so far if
     * an exception occurs.
     */
    public static List<ZipChunkRebuild> buildChunks(File file) {
        List<ZipChunkRebuild> rebuildList = new ArrayList<>();
        ByteRange centralDirectory = ZipEntryReader.readCentralDirectory(file);
        if (centralDirectory == null) {
            DebugLog.warn("ZIP", "central directory is null when get rebuilds");
            return rebuildList;
        }
        ZipChunkRebuild lastEntry = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            final long centralDirectoryOffset = centralDirectory.getStart();
            final long centralDirectorySize = centralDirectory.getEnd() - centralDirectoryOffset;
            byte[] data = new byte[(int) centralDirectorySize];
            raf.seek(centralDirectoryOffset);
            raf.read(data, 0, (int) centralDirectorySize);
            final int CDFH_LENGTH = 46;
            final int CDFH_OFFSET_FILE_NAME_LENGTH = 28;
            final int CDFH_OFFSET_EXTRA_FIELD_LENGTH = 30;
            final int CDFH_OFFSET_FILE_COMMENT_LENGTH = 32;
            final long HEADER_MAGIC = 0x02014b50L;
            int offset = 0;
            // Walks records back to back and stops at the end of the data or at the first bytes
            // not equal to HEADER_MAGIC. Example: a record with a 10-byte name, no extra field and
            // no comment is 46 + 10 = 56 bytes long, so the next record starts 56 bytes later.
            while (offset + 4 <= data.length && ByteUtils.readUInt32(data, offset) == HEADER_MAGIC) {
                int fileNameLength = ByteUtils.readUInt16(data, offset + CDFH_OFFSET_FILE_NAME_LENGTH);
                int extraFieldLength = ByteUtils.readUInt16(data, offset + CDFH_OFFSET_EXTRA_FIELD_LENGTH);
                int commentLength = ByteUtils.readUInt16(data, offset + CDFH_OFFSET_FILE_COMMENT_LENGTH);
                byte[] fileName = new byte[fileNameLength];
                System.arraycopy(data, offset + CDFH_LENGTH, fileName, 0, fileNameLength);
                String name = new String(fileName);
                final int total = CDFH_LENGTH + fileNameLength + extraFieldLength + commentLength;
                ZipChunkRebuild rebuild = new ZipChunkRebuild();
                rebuild.name = name;
                rebuild.header = new byte[total];
                System.arraycopy(data, offset, rebuild.header, 0, total);
                rebuildList.add(rebuild);
                offset += total;
            }

            // Example: entries at offsets 0, 500 and 1200, with the central directory at 2000, get
            // chunk sizes 500, 700 and 800; the last chunk runs up to the central directory.
            Collections.sort(rebuildList, (o1, o2) -> Long.compare(o1.getOffset(), o2.getOffset()));
            for (ZipChunkRebuild rebuild : rebuildList) {
                if (lastEntry != null) {
                    lastEntry.chunkSize = rebuild.getOffset() - lastEntry.getOffset();
                }
                lastEntry = rebuild;
            }

            if (lastEntry != null) {
                lastEntry.chunkSize = centralDirectoryOffset - lastEntry.getOffset();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            StringUtils.closeQuietly(raf);
        }
        return rebuildList;
    }

    /**
     * Keeps the chunks whose names are in using and copies them in list order, starting at offset
     * 0 of the output. Returns false if rebuilds is empty, if none are selected, if a chunk still
     * has size -1 (the exception is caught) or on any I/O error.
     */
    public static boolean rebuildZip(File inputZip, List<ZipChunkRebuild> rebuilds, Set<String> using, File outputZip) {
        if (rebuilds.size() == 0) {
            DebugLog.warn("ZIP", "rebuilds.size() == 0");
            return false;
        }

        RandomAccessFile src = StringUtils.openRandomAccessFile(inputZip, "r");
        RandomAccessFile dst = StringUtils.openRandomAccessFile(outputZip, "rw");

        try {
            if (src == null) {
                throw new Throwable("src raf create failed");
            }
            if (dst == null) {
                throw new Throwable("dst raf create failed");
            }
            // Truncating first keeps older output content from trailing after the new end record.
            dst.setLength(0);
            long offset = 0;
            List<ZipChunkRebuild> cullList = new ArrayList<>();
            for (ZipChunkRebuild rebuild : rebuilds) {
                if (using.contains(rebuild.name)) {
                    cullList.add(rebuild);
                }
            }
            if (cullList.size() == 0) {
                DebugLog.warn("ZIP", "using.size() == 0");
                return false;
            }
            for (ZipChunkRebuild rebuild : cullList) {
                if (rebuild.chunkSize == -1) {
                    throw new RuntimeException(rebuild.readName() + "has chunk size -1");
                }

                MappedByteBuffer mbSrc;
                MappedByteBuffer mbDst;
                synchronized (LOCK) {
                    // A READ_WRITE mapping past the end of dst grows the file, so the output is
                    // extended chunk by chunk.
                    mbSrc = src.getChannel().map(FileChannel.MapMode.READ_ONLY, rebuild.getOffset(), rebuild.chunkSize);
                    mbDst = dst.getChannel().map(FileChannel.MapMode.READ_WRITE, offset, rebuild.chunkSize);
                }
                mbDst.put(mbSrc);
                synchronized (LOCK) {
                    mbDst.force();
                }
                mbSrc.clear();
                mbDst.clear();

                // Example: keeping chunks of 500 and 800 bytes gives new offsets 0 and 500, and
                // the central directory then starts at 1300.
                rebuild.setOffset(offset);
                offset += rebuild.chunkSize;
            }
            dst.seek(offset);

            for (ZipChunkRebuild rebuild : cullList) {
                dst.write(rebuild.header);
            }

            // The distance from offset to this pointer is the length of the central directory just
            // written.
            final long centralDirectoryEndOffset = dst.getFilePointer();

            // write end of central directory
            byte[] signature = new byte[]{80, 75, 5, 6};
            dst.write(signature);
            // disk number
            dst.write(new byte[]{0, 0, 0, 0});
            // entry count on this disk and in total
            byte[] cdSize = new byte[2];
            // The count of kept entries goes into both two-byte count fields.
            ByteUtils.writeUInt16(cullList.size(), cdSize, 0);
            dst.write(cdSize);
            dst.write(cdSize);
            // centralDirectory size
            cdSize = new byte[4];
            ByteUtils.writeUInt32(centralDirectoryEndOffset - offset, cdSize, 0);
            dst.write(cdSize);
            // centralDirectory offset
            cdSize = new byte[4];
            ByteUtils.writeUInt32(offset, cdSize, 0);
            dst.write(cdSize);
            // comment w/ 0
            cdSize = new byte[2];
            dst.write(cdSize);
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            StringUtils.closeQuietly(src, dst);
        }
        return false;
    }

    public static boolean rebuildZip(File inputZip, Set<String> using, File outputZip) {
        List<ZipChunkRebuild> rebuilds = buildChunks(inputZip);
        return rebuildZip(inputZip, rebuilds, using, outputZip);
    }


    /**
     * Extracts every entry under outDir. Any entry whose canonical path falls outside outDir
     * throws, which ends extraction with false and leaves files already written. Directory entries
     * only create directories.
     */
    public static boolean extractAll(File file, File outDir) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            final String basePath = outDir.getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String fileName = entry.getName();
                File target = new File(outDir, fileName);
                String targetPath = target.getCanonicalPath();
                // Appending the separator keeps a sibling such as /out2 from passing a prefix
                // check against /out.
                if (!targetPath.equals(basePath)
                        && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                    throw new IOException("entry is outside of the target dir: " + fileName);
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                InputStream inputStream = zipFile.getInputStream(entry);
                StreamToFile.copy(target, inputStream);
                StringUtils.closeQuietly(inputStream);
            }
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            StringUtils.closeQuietly(zipFile);
        }
        return false;
    }

    /**
     * Extracts only entries whose names are keys of the map, each to its mapped file. Map keys not
     * found in the archive are skipped and the result is still true.
     */
    public static boolean extractEntries(File zip, Map<String, File> entries) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entryList = zipFile.entries();
            while (entryList.hasMoreElements()) {
                ZipEntry e = entryList.nextElement();
                String name = e.getName();
                if (!entries.containsKey(name)) {
                    continue;
                }
                InputStream inputStream = zipFile.getInputStream(e);
                File target = entries.get(name);
                StreamToFile.copy(target, inputStream);
                StringUtils.closeQuietly(inputStream);

            }
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            StringUtils.closeQuietly(zipFile);
        }
        return false;
    }
}
