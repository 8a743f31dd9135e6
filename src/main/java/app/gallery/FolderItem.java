/*
 * Plain mutable record; the constructor sets only name and path, so count stays 0 and the three
 * shortcut flags stay false until the caller sets them.
 */
package app.gallery;

/**
 * One tile of the vault home: a folder with its path and cached file count, or one of the
 * shortcut tiles (new folder, app lock, browser).
 */
public class FolderItem {
    public String name;
    public String path;
    public int count;
    public boolean isAddFolder;
    public boolean isAppLock;
    public boolean isBrowser;

    public FolderItem(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
