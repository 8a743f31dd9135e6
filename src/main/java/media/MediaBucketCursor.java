/*
 * Builds a cursor with one row per bucket of images, videos or both. Each row carries one item's
 * id, bucket id and name, MIME type, content URI and data path, plus the bucket's item count.
 * Before Android Q, the provider groups and counts the rows through a GROUP BY spliced into the
 * selection. From Q on, every item is read, counted per bucket, and the first item met in each
 * bucket represents it. The result merges an empty MatrixCursor with the built rows. When the
 * provider returns null or no rows, that provider result is returned as is, and an empty one keeps
 * the query's own projection rather than bucketProjection.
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

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.HashSet;
import java.util.Set;

import util.CursorUtils;

public abstract class MediaBucketCursor {
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");

    /**
     * Columns of the rows built here. "uri" and "count" are computed in this class, and each
     * addRow array must list its values in exactly this order.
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
     * Used only before Q. Together with the GROUP BY selection, COUNT(*) AS count yields one row
     * per bucket, with its size in a column named "count".
     */
    private static final String[] bucketCountProjection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA,
            "COUNT(*) AS count",
    };

    /**
     * Used from Q on. It returns plain item rows, which are counted in Java instead.
     */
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
     * Reads _ID from the cursor's current row and appends it to the URI chosen by type. For
     * example, id 42 with TYPE_IMAGE gives the external images URI ending in /42. A null type uses
     * the files URI.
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

    public static Cursor queryBucketCursor(Context context,
                                           MediaType mediaType)
    {
        final boolean legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        String selection;
        String[] selectionArgs;
        if (mediaType == MediaType.TYPE_IMAGE) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            if (legacyStorage) {
                // These unbalanced parentheses form valid SQL only if the provider wraps the
                // selection in parentheses, giving (media_type=?) GROUP BY (bucket_id).
                selection += ") GROUP BY (" + MediaStore.Files.FileColumns.BUCKET_ID;
            }
            selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) };
        } else if (mediaType == MediaType.TYPE_VIDEO) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            if (legacyStorage) {
                selection += ") GROUP BY (" + MediaStore.Files.FileColumns.BUCKET_ID;
            }
            selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) };
        } else {
            selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)";
            if (legacyStorage) {
                selection += ") GROUP BY (" + MediaStore.Files.FileColumns.BUCKET_ID;
            }
            selectionArgs = imageAndVideoTypes;
        }
        // The _ID DESC order means that, in the Q+ path, the first row met for each bucket is its
        // item with the largest _ID.
        Cursor itemCursor = context.getContentResolver().query(
                filesUri,
                legacyStorage ? bucketCountProjection : itemProjection,
                selection,
                selectionArgs,
                MediaStore.MediaColumns._ID + " DESC"
        );
        if (itemCursor == null) {
            return null;
        }
        // An empty result is returned unconverted, so callers cannot rely on the "uri" column
        // being present.
        if (itemCursor.getCount() <= 0) {
            return itemCursor;
        }
        // This cursor is never filled, so every row of the merged result comes from countCursor.
        final MatrixCursor bucketCursor = new MatrixCursor(bucketProjection);
        if (legacyStorage) {
            MatrixCursor countCursor = new MatrixCursor(bucketProjection);
            final int idIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            final int bucketIdIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
            final int bucketNameIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
            final int mimeTypeIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            final int dataIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            final int countIndex = itemCursor.getColumnIndex("count");
            // The getCount check above guarantees at least one row, so this loop starts on real
            // data.
            itemCursor.moveToFirst();
            while (!itemCursor.isAfterLast()) {
                long id = itemCursor.getLong(idIndex);
                long bucketId = itemCursor.getLong(bucketIdIndex);
                String bucketName = itemCursor.getString(bucketNameIndex);
                String mimeType = itemCursor.getString(mimeTypeIndex);
                String data = itemCursor.getString(dataIndex);
                // getItemUri looks up _ID again by itself, so it needs the cursor still positioned
                // on this row.
                Uri uri = getItemUri(itemCursor, mediaType);
                int count = itemCursor.getInt(countIndex);
                countCursor.addRow(new Object[] {
                        id,
                        bucketId,
                        bucketName,
                        mimeType,
                        uri.toString(),
                        data,
                        count
                });
                itemCursor.moveToNext();
            }
            // Every row has been copied into countCursor by now, so itemCursor is not read after
            // this point.
            CursorUtils.close(itemCursor);
            return new MergeCursor(new Cursor[] { bucketCursor, countCursor });
        } else {
            // First pass: the multiset counts the items in each bucket. Its counts must be
            // complete before the second pass emits rows.
            Multiset<Long> bucketCounts = HashMultiset.create();

            int bucketIdIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
            itemCursor.moveToFirst();
            while (!itemCursor.isAfterLast()) {
                long bucketId = itemCursor.getLong(bucketIdIndex);
                bucketCounts.add(bucketId);
                itemCursor.moveToNext();
            }
            MatrixCursor countCursor = new MatrixCursor(bucketProjection);
            int idIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            bucketIdIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
            final int bucketNameIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
            final int mimeTypeIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            final int dataIndex = itemCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

            // Each bucket is emitted once, at its first row. For example, ids 9 in b1, 7 in b2 and
            // 5 in b1 give two rows: (9, b1, count 2) and (7, b2, count 1).
            final Set<Long> added = new HashSet<>();
            itemCursor.moveToFirst();
            // A do-while is safe here because the cursor holds at least one row and moveToFirst
            // has just run.
            do {
                long bucketId = itemCursor.getLong(bucketIdIndex);
                if (!added.contains(bucketId)) {
                    long id = itemCursor.getLong(idIndex);
                    String bucketName = itemCursor.getString(bucketNameIndex);
                    String mimeType = itemCursor.getString(mimeTypeIndex);
                    Uri uri = getItemUri(itemCursor, mediaType);
                    String data = itemCursor.getString(dataIndex);
                    long count = bucketCounts.count(bucketId);

                    countCursor.addRow(new Object[] {
                            id,
                            bucketId,
                            bucketName,
                            mimeType,
                            uri.toString(),
                            data,
                            count
                    });
                    added.add(bucketId);
                }
            } while (itemCursor.moveToNext());
            CursorUtils.close(itemCursor);
            return new MergeCursor(new Cursor[] { bucketCursor, countCursor });
        }
    }
}
