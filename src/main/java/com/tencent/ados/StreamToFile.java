/*
 * Writes a stream or a UTF-8 string to a file and reads a file back as text, creating missing
 * parent folders before any write. readFile and writeFile turn any failure into a logged null or
 * false, while copy lets I/O errors reach its caller.
 */
package com.tencent.ados;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StreamToFile {

    // writes the stream to target; an I/O failure is thrown to the caller
    public static void copy(File target, InputStream in) throws IOException {
        // Parent folders are made first so the FileOutputStream below can open the file.
        FilePreparer.prepare(target);
        // Only the output stream is closed here; in stays open and belongs to the caller.
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    // the file's text, or null where it can't be read
    public static String readFile(File file) {
        try {
            // The whole file is read into memory and decoded as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            DebugLog.warn("readFile failed", file, e);
            return null;
        }
    }

    public static boolean writeFile(File file, String text) {
        try {
            FilePreparer.prepare(file);
            // Existing content is replaced; a null text throws inside the try and gives false.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable e) {
            DebugLog.warn("writeFile failed", file, e);
            return false;
        }
    }
}
