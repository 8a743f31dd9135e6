/*
 * Builds a cursor with one row per bucket of non-empty images, videos or both, ordered by newest
 * DATE_TAKEN first. Each row holds one item's id, bucket id and name, MIME type, content URI and
 * data path, plus the bucket's item count. Before Android Q, the provider groups and counts the
 * rows. From Q on, a first pass counts the items per bucket in a map, and a second pass writes one
 * row for each bucket's first item. A null provider cursor yields an empty merged cursor, never
 * null. Every value is stored as text.
 */
package media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MediaBucketQuery {
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");

    /**
     * Output columns. Each addRow array below must follow this order. "uri" and "count" are filled
     * in by this class.
     */
    private static final String[] bucketProjection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            "uri",
            MediaStore.MediaColumns.DATA,
            "count",
    };

    /**
     * Used only before Q. COUNT(*) AS count gives each grouped row its bucket size under the name
     * "count".
     */
    private static final String[] bucketCountProjection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA,
            "COUNT(*) AS count",
    };

    private static final String[] itemProjection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA,
    };
    private static final String[] imageAndVideoTypes = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
    };

    /**
     * Reads _ID from the current row and appends it to the type's content URI. For example, id 7
     * with TYPE_VIDEO gives the external video URI ending in /7. A null type uses the files URI.
     */
    public static Uri getItemUri(Cursor itemCursor, MediaType mediaType) {
        long id = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        Uri contentUri;
        if (mediaType == MediaType.TYPE_IMAGE) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mediaType == MediaType.TYPE_VIDEO) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Files.getContentUri("external");
        }
        return ContentUris.withAppendedId(contentUri, id);
    }

    public static Cursor queryBuckets(Context context, MediaType mediaType) {
        boolean legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        String selection;
        String[] selectionArgs;
        if (mediaType == MediaType.TYPE_IMAGE) {
            // SIZE>0 keeps zero-byte files out of both the counts and the chosen representative
            // items.
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " + MediaStore.Files.FileColumns.SIZE + ">0";
            if (legacyStorage) {
                // This relies on the provider wrapping the selection in parentheses. The closing
                // parenthesis ends the WHERE clause, and the provider's own closing parenthesis
                // completes the GROUP BY.
                selection += ") GROUP BY (" + MediaStore.Files.FileColumns.BUCKET_ID;
            }
            selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) };
        } else if (mediaType == MediaType.TYPE_VIDEO) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " + MediaStore.Files.FileColumns.SIZE + ">0";
            if (legacyStorage) {
                selection += ") GROUP BY (" + MediaStore.Files.FileColumns.BUCKET_ID;
            }
            selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) };
        } else {
            selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?) AND "
                    + MediaStore.Files.FileColumns.SIZE + ">0";
            if (legacyStorage) {
                selection += ") GROUP BY (" + MediaStore.Files.FileColumns.BUCKET_ID;
            }
            selectionArgs = imageAndVideoTypes;
        }
        // The DATE_TAKEN DESC order makes the first row met per bucket, in the Q+ path, the one
        // with the newest DATE_TAKEN.
        Cursor itemCursor = context.getContentResolver().query(
                filesUri,
                legacyStorage ? bucketCountProjection : itemProjection,
                selection,
                selectionArgs,
                MediaStore.MediaColumns.DATE_TAKEN + " DESC"
        );
        // This cursor stays empty, so every row of the merged result comes from countCursor.
        MatrixCursor bucketCursor = new MatrixCursor(bucketProjection);
        if (legacyStorage) {
            MatrixCursor countCursor = new MatrixCursor(bucketProjection);
            // With a null cursor, countCursor stays empty and an empty merged cursor is returned.
            if (itemCursor != null) {
                // A fresh cursor sits before its first row, so moveToNext visits every row,
                // starting with the first.
                while (itemCursor.moveToNext()) {
                    long id = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    long bucketId = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                    String bucketName = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
                    String mimeType = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                    String data = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    Uri uri = getItemUri(itemCursor, mediaType);
                    int count = itemCursor.getInt(itemCursor.getColumnIndex("count"));
                    // Every value is stored as a String, including the ids and count, so readers
                    // get them back through the cursor's type conversion.
                    countCursor.addRow(new String[] {
                            Long.toString(id),
                            Long.toString(bucketId),
                            bucketName,
                            mimeType,
                            uri.toString(),
                            data,
                            String.valueOf(count)
                    });
                }
            }
            // The rows are copied into countCursor, so the provider's cursor is done with.
            if (itemCursor != null) itemCursor.close();
            return new MergeCursor(new Cursor[] { bucketCursor, countCursor });
        } else {
            Map<Long, Long> bucketCounts = new HashMap<>();
            if (itemCursor != null) {
                while (itemCursor.moveToNext()) {
                    long bucketId = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                    Long count = bucketCounts.get(bucketId);
                    // The first sighting of a bucket stores 1, and each later one adds 1. For
                    // example, three rows in bucket 5 leave 3.
                    count = count == null ? 1 : ++count;
                    bucketCounts.put(bucketId, count);
                }
            }
            MatrixCursor countCursor = new MatrixCursor(bucketProjection);
            // moveToFirst returns false on an empty cursor, which skips the do-while. Without this
            // check, the loop would read a row that does not exist.
            if (itemCursor != null && itemCursor.moveToFirst()) {
                // Holds the buckets already written, so later items of the same bucket are passed
                // over.
                Set<Long> added = new HashSet<>();
                do {
                    long bucketId = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                    if (!added.contains(bucketId)) {
                        long id = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        String bucketName = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
                        String mimeType = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                        Uri uri = getItemUri(itemCursor, mediaType);
                        String data = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        // The fallback is 0 if no count was stored. The first pass walked the same
                        // rows, so each bucket met here was counted there.
                        long count = Optional.fromNullable(bucketCounts.get(bucketId)).or(0L);
                        countCursor.addRow(new String[] {
                                Long.toString(id),
                                Long.toString(bucketId),
                                bucketName,
                                mimeType,
                                uri.toString(),
                                data,
                                String.valueOf(count)
                        });
                        added.add(bucketId);
                    }
                } while (itemCursor.moveToNext());
            }
            // The rows are copied into countCursor, so the provider's cursor is done with.
            if (itemCursor != null) itemCursor.close();
            return new MergeCursor(new Cursor[] { bucketCursor, countCursor });
        }
    }
}
