/*
 * Downloads only chosen parts of a remote ZIP archive over HTTP range requests, writing each part
 * into one local file at the same byte offset it has on the server. fetchCentralDirectoryRange
 * learns the remote length, sizes the local file to it, pulls the archive's tail and asks
 * ZipEntryReader where the central directory lies. readEntriesInRange then downloads that range
 * and parses the entry list from the local copy. downloadEntries fetches the byte ranges of the
 * entries a filter accepts. Because every write goes to its remote offset, the local file stays
 * aligned with the remote archive, so the calls must share one file and run in that order.
 */
package com.tencent.ados;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.List;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.StringUtils;
import okhttp3.Request;
import okhttp3.Response;

public class RangedZipDownloader {

    /**
     * Decides per entry whether downloadEntries fetches it; true means download.
     */
    public interface EntryFilter {
        boolean on(ZipEntryInfo entry);
    }

    /**
     * Chains the two steps; a null range from the first step fails inside readEntriesInRange's try
     * block and ends as null.
     */
    public static List<ZipEntryInfo> readEntries(String url, File file) {
        ByteRange fileEndRange = fetchCentralDirectoryRange(url, file);
        return readEntriesInRange(url, file, fileEndRange);
    }

    /**
     * Writes the response at the range's start offset, so ZipEntryReader can parse the entries
     * from the local file at their real positions. Any reply other than 206 with a body, or any
     * exception, gives null. The file should already be sized by fetchCentralDirectoryRange.
     */
    public static List<ZipEntryInfo> readEntriesInRange(String url, File file, ByteRange fileEndRange) {
        Response response = null;
        InputStream inputStream = null;
        RandomAccessFile raf = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header("RANGE", fileEndRange.toRangeHeader())
                    .build();
            response = HttpClientHolder.INSTANCE.execute(request);

            if (response.body() != null && response.code() == HttpURLConnection.HTTP_PARTIAL) {
                raf = new RandomAccessFile(file, "rw");
                raf.seek(fileEndRange.getStart());

                inputStream = response.body().byteStream();
                byte buffer[] = new byte[16 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    raf.write(buffer, 0, read);
                }
            } else {
                return null;
            }
            return ZipEntryReader.readEntries(file, fileEndRange);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early null return, so the file, stream and
            // response are always released.
            StringUtils.closeQuietly(raf, inputStream, response);
        }
    }

    /**
     * Fetches each entry the filter accepts into its own start offset of targetFile. If list is
     * null, it reads the listing first, which also sizes the file. Returns false at the first
     * failing entry and leaves entries already written in place. Returns true when every chosen
     * entry succeeded, including when the filter accepts none. filter must not be null.
     */
    public static boolean downloadEntries(String url, List<ZipEntryInfo> list, File targetFile, EntryFilter filter) {
        if (list == null) {
            DebugLog.log("downloadZipLocalFileWithZipLocalFileList list is null");
            list = readEntries(url, targetFile);
            if (list == null) {
                DebugLog.warn("getInfo return list is null");
                return false;
            }
        }
        RandomAccessFile raf = null;
        Response response = null;
        try {
            raf = new RandomAccessFile(targetFile, "rw");
            for (ZipEntryInfo entry : list) {
                if (filter.on(entry)) {
                    try {
                        Request request = new Request.Builder()
                                .header("RANGE", entry.toRangeHeader())
                                .url(url)
                                .build();

                        response = HttpClientHolder.INSTANCE.execute(request);
                        DebugLog.log("download", entry.getName(), response.code());
                        // Only 206 is accepted: a server that ignores Range answers 200 with the
                        // whole archive, and writing that at the entry's start would overwrite the
                        // bytes of later entries.
                        if (response.body() == null || response.code() != HttpURLConnection.HTTP_PARTIAL) {
                            return false;
                        }
                        raf.seek(entry.getStart());

                        byte buffer[] = new byte[16 * 1024];
                        InputStream inputStream = response.body().byteStream();
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            raf.write(buffer, 0, read);
                        }
                        // Closed and nulled here so the finally block does not close the same
                        // response again, and the next entry starts with no leftover response.
                        response.close();
                        response = null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        StringUtils.closeQuietly(response);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            StringUtils.closeQuietly(raf);
        }
        return true;
    }

    /**
     * The first request is a plain GET used only for the body's content length; its body is never
     * read and is closed in the finally block. Returns the central directory range, or null on a
     * non-success reply, a non-206 tail reply or any exception.
     */
    public static ByteRange fetchCentralDirectoryRange(String url, File file) {
        Response response0 = null;
        Response response1 = null;
        RandomAccessFile raf = null;
        InputStream body = null;
        try {
            if (file.getParentFile().exists()) {
                DebugLog.log("getInfo", url);
            }
            Request request0 = new Request.Builder()
                    .url(url)
                    .build();
            response0 = HttpClientHolder.INSTANCE.execute(request0);
            if (response0.body() == null || !response0.isSuccessful()) {
                return null;
            }
            final long contentLength = response0.body().contentLength();
            DebugLog.log("file length", contentLength);

            FilePreparer.prepare(file);
            raf = new RandomAccessFile(file, "rw");
            // Sizing the file to the remote length lets every later range write land at its remote
            // offset.
            raf.setLength(contentLength);
            // the last 4 KB of the archive (or all of a smaller one) hold the end of central directory record
            ByteRange testSeg = new ByteRange(Math.max(0, contentLength - 4096), contentLength);
            DebugLog.log("testSeg", testSeg.toRangeHeader());
            // Example: a 10000-byte archive gives a tail range from 5904 to 10000, and a 3000-byte
            // archive gives the range 0 to 3000.
            Request request1 = new Request.Builder()
                    .url(url)
                    .header("RANGE", testSeg.toRangeHeader())
                    .build();
            response1 = HttpClientHolder.INSTANCE.execute(request1);
            if (response1.body() != null && response1.code() == HttpURLConnection.HTTP_PARTIAL) {
                raf.seek(testSeg.getStart());
                body = response1.body().byteStream();
                byte buffer[] = new byte[16 * 1024];
                int read;

                while ((read = body.read(buffer)) != -1) {
                    raf.write(buffer, 0, read);
                }
            } else {
                return null;
            }
            // Parses only the tail just written to find where the central directory starts and
            // ends.
            ByteRange centralDirectory = ZipEntryReader.readCentralDirectoryRange(file, testSeg);
            DebugLog.log("centralDirectory seg", centralDirectory);
            return centralDirectory;
        } catch (Throwable e0) {
            e0.printStackTrace();
        } finally {
            StringUtils.closeQuietly(raf, response0, response1, body);
        }
        return null;
    }

}
