/*
 * Maps names to files in the htd folder under the app's files directory and writes byte arrays
 * there.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files the server sends (line plans, logos) under files/htd/, which the FileProvider shares.
 */
public final class FileCache {
    private FileCache() {
    }

    public static File getFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), "htd");
        // Creates the folder on each call so that put() can write into it; a folder that already
        // exists is left as it is.
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Replaces any existing file of that name. The stream is closed even when writing fails, and
     * the IOException reaches the caller.
     */
    static void put(Context context, String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(getFile(context, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
