/*
 * Copies a file through a buffer and deletes files or whole folder trees; forceDelete turns the
 * boolean result of delete into an exception for callers that must stop on failure.
 */
package files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies and deletes files for the vault's move, save and cache screens. */
public final class FileCopier {
    private FileCopier() {
    }

    /** Copies source to target, creating target's folder; throws when either side fails. */
    public static void copy(File source, File target) throws IOException {
        File parent = target.getParentFile();
        // Fails early when the target's folder is missing and cannot be created, before any stream
        // is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // Opening the output stream truncates an existing target, so an earlier file with that
        // name is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KB chunks, writing only the bytes each read returned.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Deletes a file or a folder with all it holds; null or a missing file is nothing to do. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles returns null for a plain file, so only folders recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // A child's failure is not returned on its own, but the folder's delete then fails
                // because the folder is not empty, so the result still shows it.
                delete(child);
            }
        }
        return file.delete();
    }

    /** Deletes like {@link #delete(File)}, but throws when the file is still there afterwards. */
    public static void forceDelete(File file) throws IOException {
        if (!delete(file)) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
