/*
 * Extracts a zip archive entry by entry into a target folder, creating folders as it goes.
 */
package com.garbevex.ibsclient.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    private static final String TAG = "sl-ZipUtils";

    /** Unpacks every entry of the archive under dirPath, making folders as needed. */
    public static void unzip(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry whose resolved path is not strictly inside dirPath, such as ../x, ends
                // the unzip with an IOException; entries already written stay on disk.
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) throw new IOException("bad entry " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Needed for archives that have no separate directory entries.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    // Reads to the end of the current entry only; getNextEntry moves on to the
                    // next one.
                    while ((len = zis.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                }
            }
        }
    }
}
