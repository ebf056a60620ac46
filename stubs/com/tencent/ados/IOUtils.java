/*
 * Stand-in for the virtual-app engine's I/O helper: closes quietly.
 */
package com.tencent.ados;

import java.io.Closeable;

import core.meta.metaapp.common.utils.StringUtils;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        StringUtils.closeQuietly(closeable);
    }
}
