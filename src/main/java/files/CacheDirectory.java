package files;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the app's cache folders.
 */
public final class CacheDirectory {
    private CacheDirectory() {
    }

    /**
     * Makes sure the folder exists.
     */
    public static void init(File dir) throws IOException {
        // isDirectory is checked first because mkdirs also returns false when the folder already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
    }

    /**
     * Deletes the folder with everything in it; a folder that does not exist is left alone.
     */
    public static void deleteRecursively(File file) throws IOException {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A failed delete of something already gone is not an error; only a file that remains
        // throws.
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
