/*
 * Unpacks a zip archive by streaming its entries through one ZipInputStream, writing each file
 * entry under the target folder and creating folders as it goes.
 */
package com.lanteTec.android.lanteTec.utils;

import com.lanteTec.android.lanteTec.utils.AppUtils.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips every entry of a zip file into a folder.
 */
public class ZipExtractor {
    private final String zipPath;
    private final String dir;

    public ZipExtractor(String zipPath, String dir) {
        this.zipPath = zipPath;
        this.dir = dir;
    }

    public void extract() {
        File target = new File(dir);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry names are resolved against the target folder, so "img/q1.png" lands in
                // dir/img/q1.png.
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creating the parent first lets a file entry arrive before its folder entry, or
                // with none at all.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // zip.read returns -1 at the end of the current entry, not of the archive, so
                    // each inner loop copies exactly one entry.
                    for (int n; (n = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the extraction and is only logged; files already written stay,
            // and the caller is not told.
            AppUtils.log(LogLevel.ERROR, "ZipExtractor", zipPath + ": " + e);
        }
    }
}
