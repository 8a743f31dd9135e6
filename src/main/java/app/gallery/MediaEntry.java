/*
 * Holds one media file's path, display name and modification time; the constructor takes them in
 * the order path, name, time.
 */
package app.gallery;

import android.net.Uri;

/**
 * uri stays null until setUri is called, and selected starts false.
 */
public class MediaEntry {
    public long time;
    public String name;
    public String path;
    public Uri uri;
    public boolean selected;

    public MediaEntry(String filePath, String fileName, long modifiedTime) {

        name = fileName;
        path = filePath;
        time = modifiedTime;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
