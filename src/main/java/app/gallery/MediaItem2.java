package app.gallery;

import android.net.Uri;

/**
 * uri stays null until setUri is called, and selected starts false.
 */
public class MediaItem2 {
    public long time;
    public String name;
    public String path;
    public Uri uri;
    public boolean selected;

    public MediaItem2(String path2, String name2, long time2) {

        name = name2;
        path = path2;
        time = time2;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
