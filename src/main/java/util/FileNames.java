/*
 * Both methods cut at the last dot, so only the final suffix counts as the extension; they share
 * no state.
 */
package util;

/** Splits a file name into its base name and its extension. */
public final class FileNames {
    private FileNames() {
    }

    /** "a.b.jpg" gives "a.b"; a name without a dot is returned whole. */
    public static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        // A leading dot counts too: ".env" gives an empty base.
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** "a.b.jpg" gives "jpg"; a name without a dot gives "". */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
