/*
 * Holds one gallery entry; the constructor fixes the public fields, while the bucket id and the
 * storage flag are set afterwards through setters.
 */
package common;

import android.net.Uri;

/**
 * One gallery entry: a media file, or an album (one media bucket) with its bucket id, item count
 * and storage location.
 */
public class FileItem {
    public final String path;
    public final boolean isFile;
    public final String name;
    public final boolean isMedia;
    public final Uri uri;
    public final int count;
    /**
     * Null until setBucketId is called; nothing in the constructor fills it.
     */
    private String bucketId;
    /**
     * False until setOnSdCard marks the entry as stored on the SD card.
     */
    private boolean onSdCard;

    public FileItem(String path, boolean isFile, String name, boolean isMedia, Uri uri, int count) {
        this.path = path;
        this.isFile = isFile;
        this.name = name;
        this.isMedia = isMedia;
        this.uri = uri;
        this.count = count;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public boolean isOnSdCard() {
        return onSdCard;
    }

    public void setOnSdCard(boolean onSdCard) {
        this.onSdCard = onSdCard;
    }
}
