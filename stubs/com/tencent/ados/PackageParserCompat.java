/*
 * Stand-in for the virtual-app engine's package parser helper, over android's PackageParser.
 */
package com.tencent.ados;

import android.content.pm.PackageParser;

import java.io.File;

public class PackageParserCompat {

    public static PackageParser createParser(File file) {
        return new PackageParser();
    }

    public static PackageParser.Package parsePackage(PackageParser parser, File file, int flags) throws PackageParser.PackageParserException {
        return parser.parsePackage(file, flags);
    }
}
