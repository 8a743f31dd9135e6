/*
 * Turns a content or file Uri into a file system path where it can. getPath picks a route by
 * provider. External storage document IDs split into a volume and a relative path. Downloads IDs
 * are either raw paths or row numbers in the public downloads table. Media IDs select the image,
 * video or audio table, and other content Uris are asked for their _data column. Unhandled cases
 * go to getFallbackPath, and any exception returns the Uri text, so the result may be a path, the
 * Uri text or null.
 */
package app.files;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.Iterator;

import secret.hide.calculator.FileUtils;

public abstract class FilePathResolver {
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the _data value of the first matching row, or null when there is no cursor or no
     * row. The cursor is closed on every exit, and exceptions are rethrown to getPath.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String path;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            cursor.close();
            return path;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }
    }

    public static String getPath(Context context, Uri uri) {
        Uri contentUri = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    // IDs have the form volume:relative, so primary:DCIM/a.jpg gives the volume
                    // primary and the relative path DCIM/a.jpg.
                    String[] volumeAndPath = DocumentsContract.getDocumentId(uri).split(":");
                    if ("primary".equalsIgnoreCase(volumeAndPath[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + volumeAndPath[1];
                    }
                    // For other volumes, the relative part is tried under each storage root and
                    // the first existing file wins; if none exists, control falls through to
                    // getFallbackPath.
                    Iterator it = FileUtils.getStorageDirectories(context).iterator();
                    while (it.hasNext()) {
                        File file = new File((String) it.next(), volumeAndPath[1]);
                        if (file.exists())
                            return file.getPath();
                    }
                } else if (isDownloadsDocument(uri)) {
                    try {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // IDs prefixed with raw: already hold a path. Others are parsed as row
                        // numbers, so 42 becomes row 42 of public downloads.
                        if (TextUtils.isEmpty(documentId) || !documentId.startsWith("raw:")) {
                            contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                        } else {
                            return documentId.replaceFirst("raw:","");
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric ID is queried against the original Uri instead.
                        contentUri = uri;
                    }
                    return queryDataColumn(context, contentUri, null, null);
                } else if (isMediaDocument(uri)) {
                    String[] typeAndId = DocumentsContract.getDocumentId(uri).split(":");
                    String type = typeAndId[0];
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // Media IDs have the form type:number, such as image:17, and the number
                    // selects the row by _id.
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{typeAndId[1]});
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                return queryDataColumn(context, uri, null, null);
            } else {
                if("file".equalsIgnoreCase(uri.getScheme()))
                    return uri.getPath();
            }
            return getFallbackPath(context, uri);
        } catch (Exception e) {
            // Any failure, including an ID without a colon, returns the Uri text instead of a
            // path.
            return uri.toString();
        }
    }

    private static String getFallbackPath(Context context, Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String path;
        if (cursor == null) {
            // With no cursor, the Uri's own path part is used.
            path = uri.getPath();
        } else {
            cursor.moveToFirst();
            try {
                path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            } finally {
                cursor.close();
            }
        }
        // A null or empty column value falls back to the Uri text.
        return (path == null || "".equals(path)) ? uri!=null?uri.toString():null : path;
    }
}
