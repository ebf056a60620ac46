/*
 * Makes sure a file's folder exists before something writes the file.
 */
package com.tencent.ados;

import java.io.File;

public class FilePreparer {

    // creates the file's missing parent folders
    public static void prepare(File file) {
        // getAbsoluteFile gives a bare name such as app.zip its working-folder parent, so the
        // check isn't skipped on a null parent.
        File parent = file.getAbsoluteFile().getParentFile();
        // A failure is only logged; the write that follows then fails on its own.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            DebugLog.warn("Unable to create the directory:", parent);
        }
    }
}
