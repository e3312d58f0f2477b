/*
 * Reads whole files or streams into strings decoded as UTF-8.
 */
package com.evdelix.h5microdalanshell.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * The file's text, or null when it can't be read.
     */
    public static String read(File file) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // ends in null.
            return readText(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readText(InputStream inputStream) throws IOException {
        // The resource closes the caller's stream even when a read throws.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multi-byte character intact when it is split across
            // two 8192-byte reads.
            return out.toString("UTF-8");
        }
    }
}
