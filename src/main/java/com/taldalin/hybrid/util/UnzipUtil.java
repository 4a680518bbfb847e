/*
 * Streams each entry of a zip archive into files under the target folder, creating folders as
 * needed. Entries are read in archive order through one ZipInputStream and copied with one shared
 * 8 KB buffer.
 */
package com.taldalin.hybrid.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder. The zip file itself is kept.
 */
public class UnzipUtil {

    public static void UnzipToFolder(String zipFile, String targetDir) throws Exception {
        File target = new File(targetDir);
        // The result of mkdirs is not checked. If the folder cannot be made, the failure shows up
        // later as an exception from FileOutputStream.
        if (!target.exists()) {
            target.mkdirs();
        }

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Backslashes become '/', so entries stored with Windows separators unpack into
                // nested folders instead of files with '\' in their names.
                String name = entry.getName().replace('\\', '/');
                File out = new File(target, name);
                if (entry.isDirectory()) {
                    out.mkdirs();
                }
                else {
                    // The parent is created here because an archive may list a file before its
                    // folder entry, or without one.
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // An existing file at this path is overwritten.
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        int len;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }
}
