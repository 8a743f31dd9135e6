/*
 * Identity rests on path alone, so title, duration, uri and selection never affect equality or
 * hashing; an item with a null path equals nothing, not even itself.
 */
package app.gallery;

import android.net.Uri;

/**
 * One audio file in SongAdapter; two items are equal when they name the same path.
 */
public class SongItem {
    public String path;
    public String title;
    public long duration;
    public Uri uri;
    public boolean selected;

    @Override
    public boolean equals(Object other) {
        return other instanceof SongItem && path != null && path.equals(((SongItem) other).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
