/*
 * Lists the items of one media bucket from the shared external files table, newest DATE_TAKEN
 * first. The media type picks both the row filter and, through getTypeUri, the content URI family.
 * The rows must belong to the given bucket and have a size above zero. A null media type falls to
 * the else branches, which accept images and videos alike.
 */
package media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public abstract class MediaBucketContents {
    /**
     * Each query runs against this one files table, whatever the media type. The type is narrowed
     * only by the MEDIA_TYPE test in the selection.
     */
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");

    public static Uri getTypeUri(MediaType mediaType) {
        if (mediaType == MediaType.TYPE_IMAGE) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mediaType == MediaType.TYPE_VIDEO) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            return MediaStore.Files.getContentUri("external");
        }
    }

    public static Cursor queryBucketItems(Context context,
                                         String bucketId,
                                         MediaType mediaType)
    {
        String selection;
        String[] selectionArgs;
        if (mediaType == MediaType.TYPE_IMAGE) {
            // The "?" placeholders are bound in order from selectionArgs: first the media type,
            // then the bucket id. SIZE>0 drops zero-byte entries.
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " + MediaStore.Files.FileColumns.BUCKET_ID + "=?"
                    + " AND " + MediaStore.Files.FileColumns.SIZE + ">0";
            selectionArgs = new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    bucketId
            };
        } else if (mediaType == MediaType.TYPE_VIDEO) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " + MediaStore.Files.FileColumns.BUCKET_ID + "=?"
                    + " AND " + MediaStore.Files.FileColumns.SIZE + ">0";
            selectionArgs = new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                    bucketId
            };
        } else {
            // The OR is parenthesized so that the bucket and size tests apply to both media types,
            // not only the second one.
            selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?) AND "
                    + MediaStore.Files.FileColumns.BUCKET_ID + "=?"
                    + " AND " + MediaStore.Files.FileColumns.SIZE + ">0";
            selectionArgs = new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                    bucketId
            };
        }
        // A null projection returns every column. ContentResolver.query may return null. Otherwise
        // the caller owns the returned cursor and must close it.
        return context.getContentResolver().query(
                filesUri,
                null,
                selection,
                selectionArgs,
                MediaStore.MediaColumns.DATE_TAKEN + " DESC"
        );
    }
}
