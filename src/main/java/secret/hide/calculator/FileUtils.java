/*
 * Static helpers for storage-volume discovery, Storage Access Framework navigation, media-type
 * classification, sampled bitmap decoding and preference-to-resource lookups. The storage helpers
 * chain together: getExternalStorageRoots derives volume roots from the app's external files
 * directories, getStorageRootFor matches a file to one of them, and getDocumentFileForFile then
 * walks the tree URI saved under "treeUri" from that root down to the file, creating missing
 * levels. The public static fields are shared mutable state that this class only declares.
 */
package secret.hide.calculator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.documentfile.provider.DocumentFile;
import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import app.unhide.MediaType;

import app.vault.dialog.AppUtils;

public class FileUtils {
    public static String currentPath;
    public static boolean groupByType;
    public static boolean oldestFirst;
    public static boolean copyOnHide;
    public static String rootPath;
    public static String sourcePath;
    public static String extSdCardPath;
    /**
     * Index 0 holds 0 instead of a raw resource id; indices 1 to 10 map to the ten unlock sounds,
     * and getUnlockSound's default index is 0.
     */
    public static int[] unlockSounds = {0, R.raw.unlock1, R.raw.unlock2, R.raw.unlock3, R.raw.unlock4, R.raw.unlock5, R.raw.unlock6, R.raw.unlock7, R.raw.unlock8, R.raw.unlock9, R.raw.unlock10};
    /**
     * Same layout as unlockSounds; getClickSound defaults to index 6, which is click6.
     */
    public static int[] clickSounds = {0, R.raw.click1, R.raw.click2, R.raw.click3, R.raw.click4, R.raw.click5, R.raw.click6, R.raw.click7, R.raw.click8, R.raw.click9, R.raw.click10};
    public static int screenWidth;
    public static int screenHeight;

    public static boolean isPrimaryExternalStorage(Uri uri) {
        // The && stops getTreeDocumentId from running for other authorities; for a non-tree URI of
        // this provider getTreeDocumentId throws IllegalArgumentException.
        return isExternalStorageDocument(uri) && DocumentsContract.getTreeDocumentId(uri).contains("primary");
    }

    private static boolean isExternalStorageRoot(Uri uri) {
        // A trailing colon means the tree names a whole volume with no path after it, as in
        // "primary:" versus "primary:DCIM".
        return DocumentsContract.getTreeDocumentId(uri).endsWith(":");
    }

    public static boolean isWebUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Returns false in two cases: the package has no launch intent, which is silent, or starting
     * the activity fails, which also shows a toast.
     */
    public static boolean launchApp(Context context, PackageManager packageManager, String packageName) {
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                context.startActivity(launchIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getResources().getString(R.string.text_app_not_found), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return false;
    }

    public static void openExternalStorageTree(Activity activity, int requestCode) {
        try {
            // This runs before either intent is started, so the generic fallback in the catch
            // block is also preceded by it.
            AppLockPolicy.allowExternalActivity();
            StorageManager storageManager = ContextCompat.getSystemService(activity, StorageManager.class);
            if (storageManager == null) {
                throw new NullPointerException();
            }
            // The NullPointerExceptions here act as jumps to the generic picker: no
            // StorageManager, an API level below Q (createOpenDocumentTreeIntent needs API 29), or
            // no removable volume.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw new NullPointerException();
            }
            // The first removable volume in getStorageVolumes order is offered.
            for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
                if (storageVolume.isRemovable()) {
                    activity.startActivityForResult(storageVolume.createOpenDocumentTreeIntent(), requestCode);
                    return;
                }
            }
            throw new NullPointerException();
        } catch (Exception e) {
            // Falls back to the generic tree picker when no removable volume can be offered
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
        }
    }

    /**
     * mediaType is ignored; the file is scanned with a null MIME type and no completion callback,
     * the same as scanFileForMedia.
     */
    public static void scanFileToMediaStore(Context context, File file, MediaType mediaType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void scanFileForMedia(Context context, File file, MediaType mediaType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void showToast(Context context, String message) {
        // Concatenating with "" turns a null message into the text "null" instead of failing.
        Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
    }

    public static String getDecodedKey() {
        return AppUtils.removeCharM("msmemcmrmemtmm.mhmimdmemm.mcmamlmcmumlmamtmomrm");
    }

    public static DocumentFile getDocumentFileForPath(Context context, File file, Uri uri) {
        DocumentFile treeRoot = DocumentFile.fromTreeUri(context, uri);
        // For a path like "/storage/sdcard1/Vault/x" the split gives ["", "storage", "sdcard1",
        // "Vault", "x"], and the three removals below leave ["Vault", "x"]. The path must
        // therefore have at least three segments.
        List segments = new ArrayList(Arrays.asList(file.getAbsolutePath().split("/")));
        if (segments.isEmpty() || segments.size() <= 1) {
            return treeRoot;
        }
        // Drops the leading empty segment and the two storage root segments
        segments.remove(0);
        segments.remove(0);
        segments.remove(0);
        Iterator it = segments.iterator();
        DocumentFile documentFile = treeRoot;
        // Every remaining segment, including the last, is either found or created as a directory,
        // so the result is always a folder.
        while (it.hasNext()) {
            String name = (String) it.next();
            DocumentFile found = documentFile.findFile(name);
            if (found == null) {
                documentFile = documentFile.createDirectory(name);
            } else {
                documentFile = found;
            }
        }
        return documentFile;
    }

    /**
     * Finds the largest power of two that still leaves both decoded sides at or above the request.
     * For example, with a 4000x3000 image and a 1000x750 request, the halves are 2000 and 1500: at
     * size 1 both are larger, so the size doubles to 2; then 1500/2 = 750 is not above 750, so 2
     * is returned and the result is 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            int inSampleSize = 1;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }
        return 1;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    public static boolean isSdCardRoot(Uri uri) {
        // Matches an external-storage tree whose id is a bare volume (ending in ":") other than
        // the primary one.
        return isExternalStorageDocument(uri) && isExternalStorageRoot(uri) && !isPrimaryExternalStorage(uri);
    }

    public static Bitmap decodeSampledBitmapFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass returns no bitmap; it only fills outWidth and outHeight for
        // calculateInSampleSize. An unreadable file makes the second decode return null.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapAsset(Context context, String assetName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        // Two streams are opened because the bounds pass consumes the first one;
        // try-with-resources closes both.
        try (InputStream bounds = context.getAssets().open(assetName); InputStream pixels = context.getAssets().open(assetName)) {
            bitmap = BitmapFactory.decodeStream(bounds, new Rect(), options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(pixels, new Rect(), options);
        } catch (IOException e) {
            // The bounds-only decode never yields a bitmap, so any open or read failure returns
            // null.
            return bitmap;
        }
    }

    public static int getAppLockLayout(SharedPreferences sharedPreferences) {
        // Maps the stored theme thumbnail name to a layout; a missing or unrecognized name falls
        // back to the circle layout.
        String themeName = sharedPreferences.getString("applockThemeName", "circle_thumb.png");
        if (themeName.equals("circle_thumb.png")) {
            return R.layout.applock_theme_circle;
        }
        if (themeName.equals("square_thumb.png")) {
            return R.layout.applock_theme_square;
        }
        if (themeName.equals("star_thumb.png")) {
            return R.layout.applock_theme_star;
        }
        if (themeName.equals("heart_bubble_thumb.png")) {
            return R.layout.applock_theme_heart_buble;
        }
        if (themeName.equals("heart_thumb.png")) {
            return R.layout.applock_theme_heart;
        }
        if (themeName.equals("bubble_thumb.png")) {
            return R.layout.applock_theme_water;
        }
        return R.layout.applock_theme_circle;
    }

    public static int getClickSound(SharedPreferences sharedPreferences) {
        // The stored index must lie between 0 and 10, or the array lookup throws
        // ArrayIndexOutOfBoundsException.
        return clickSounds[sharedPreferences.getInt("currentClick", 6)];
    }

    public static int getUnlockSound(SharedPreferences sharedPreferences) {
        return unlockSounds[sharedPreferences.getInt("currentSound", 0)];
    }

    public static int getCurrentStyle(SharedPreferences sharedPreferences) {
        // The stored index must be valid for MyApplication.themeResIds; it defaults to 0.
        return MyApplication.themeResIds[sharedPreferences.getInt("currentStyleNew", 0)];
    }

    /**
     * Example: with root "/storage/sdcard1" and the file "/storage/sdcard1/Vault/a.jpg", the
     * relative path is "Vault/a.jpg". "Vault" is found or created as a folder, and "a.jpg" is
     * found or, when isDirectory is false, created as a file. The method returns null if no root
     * matches, canonicalization fails, or no tree URI is saved.
     */
    public static DocumentFile getDocumentFileForFile(File file, boolean isDirectory, Context context) {
        String storageRoot = getStorageRootFor(file, context);
        if (storageRoot == null) {
            return null;
        }
        String relativePath;
        boolean isRoot;
        try {
            String canonicalPath = file.getCanonicalPath();
            if (!storageRoot.equals(canonicalPath)) {
                // The +1 skips the separator that follows the root.
                relativePath = canonicalPath.substring(storageRoot.length() + 1);
                isRoot = false;
            } else {
                relativePath = null;
                isRoot = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            // Any other exception falls back to treating the file as the tree root itself.
            relativePath = null;
            isRoot = true;
        }
        // The saved tree is not compared with storageRoot; the relative path is resolved from
        // whatever tree was stored.
        String treeUriText = PreferenceManager.getDefaultSharedPreferences(context).getString("treeUri", null);
        Uri treeUri = treeUriText != null ? Uri.parse(treeUriText) : null;
        if (treeUri == null) {
            return null;
        }
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
        if (isRoot) {
            return documentFile;
        }
        String[] parts = relativePath.split("\\/");
        for (int i = 0; i < parts.length; i++) {
            DocumentFile found = documentFile.findFile(parts[i]);
            if (found == null) {
                // Missing segments become folders, except the last one when a file is wanted
                if (i >= parts.length - 1 && !isDirectory) {
                    // "image" is passed as the MIME type of the new document.
                    documentFile = documentFile.createFile("image", parts[i]);
                } else {
                    documentFile = documentFile.createDirectory(parts[i]);
                }
            } else {
                documentFile = found;
            }
        }
        return documentFile;
    }

    public static DocumentFile getParentDocumentFile(Context context, File file, Uri uri) {
        DocumentFile treeRoot = DocumentFile.fromTreeUri(context, uri);
        // Strips the same three leading segments as getDocumentFileForPath, but from the parent
        // directory's path.
        List segments = new ArrayList(Arrays.asList(file.getParentFile().getAbsolutePath().split("/")));
        if (segments.isEmpty() || segments.size() <= 1) {
            return treeRoot;
        }
        segments.remove(0);
        segments.remove(0);
        segments.remove(0);
        Iterator it = segments.iterator();
        DocumentFile documentFile = treeRoot;
        while (it.hasNext()) {
            // Nothing is created here: a missing level makes findFile return null, and any
            // following step then runs on null.
            documentFile = documentFile.findFile((String) it.next());
        }
        return documentFile;
    }

    public static String getStorageRootFor(File file, Context context) {
        try {
            String[] roots = getExternalStorageRoots(context);
            for (int i = 0; i < roots.length; i++) {
                // The first root that is a plain string prefix of the canonical path wins; the
                // method returns null if none matches or canonicalization throws.
                if (file.getCanonicalPath().startsWith(roots[i])) {
                    return roots[i];
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String[] getExternalStorageRoots(Context context) {
        ArrayList roots = new ArrayList();
        for (File file : context.getExternalFilesDirs("external")) {
            // Skips the primary external files dir, so only secondary volumes count. Each root is
            // the path before "/Android/data"; for example,
            // "/storage/sdcard1/Android/data/…/files/external" gives "/storage/sdcard1".
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                int dataIndex = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (dataIndex < 0) {
                    Log.w("AmazeFileUtils", "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String root = file.getAbsolutePath().substring(0, dataIndex);
                    try {
                        // If canonicalization fails, the uncanonicalized path is kept.
                        root = new File(root).getCanonicalPath();
                    } catch (IOException e) {
                    }
                    roots.add(root);
                }
            }
        }
        if (roots.isEmpty()) {
            // When no secondary volume is found, this fixed path is returned as the only root.
            roots.add("/storage/sdcard1");
        }
        return (String[]) roots.toArray(new String[0]);
    }

    private static String[] getStorageRootsWithLog(Context context) {
        ArrayList roots = new ArrayList();
        // Unlike getExternalStorageRoots, this also includes the primary external files dir, and
        // it logs through Logger.
        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null) {
                int dataIndex = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (dataIndex < 0) {
                    Logger.debug("Unexpected external file dir: %s", file.getAbsolutePath());
                } else {
                    String root = file.getAbsolutePath().substring(0, dataIndex);
                    try {
                        root = new File(root).getCanonicalPath();
                    } catch (IOException e) {
                    }
                    roots.add(root);
                }
            }
        }
        if (roots.isEmpty()) {
            roots.add("/storage/sdcard1");
        }
        return (String[]) roots.toArray(new String[0]);
    }

    public static MediaType getFileType(Context context, String fileName) {
        // The extension is the text after the last dot, in lower case, so "Photo.JPG" gives "jpg".
        // A name with no dot is used whole, because lastIndexOf returns -1.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        MediaType mediaType = MediaType.UNKNOWN;
        // Checks run in order, so an extension listed in several arrays gets the first match;
        // "txt" is tested before doc_types and "pdf" before app_types.
        if (new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.image_types))).contains(extension)) {
            return MediaType.PHOTO;
        }
        if (new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.video_types))).contains(extension)) {
            return MediaType.VIDEO;
        }
        if (new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.audio_types))).contains(extension)) {
            return MediaType.AUDIO;
        }
        if (extension.equals("txt")) {
            return MediaType.TEXT;
        }
        if (new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.doc_types))).contains(extension)) {
            return MediaType.DOC;
        }
        if (new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.contact_types))).contains(extension)) {
            return MediaType.CONTACTS;
        }
        ArrayList appTypes = new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.app_types)));
        if (extension.equals("pdf")) {
            return MediaType.PDF;
        }
        if (appTypes.contains(extension)) {
            return MediaType.APP;
        }
        if (extension.equals("xlsx") || extension.equals("xls")) {
            return MediaType.EXCEL;
        }
        return mediaType;
    }

    /**
     * Gives each type a fixed rank from 1 to 10, with VIDEO first; UNKNOWN and any type not listed
     * get 10.
     */
    public static int getFileTypeIndex(MediaType mediaType) {
        if (mediaType == MediaType.VIDEO) {
            return 1;
        }
        if (mediaType == MediaType.PHOTO) {
            return 2;
        }
        if (mediaType == MediaType.AUDIO) {
            return 3;
        }
        if (mediaType == MediaType.TEXT) {
            return 4;
        }
        if (mediaType == MediaType.DOC) {
            return 5;
        }
        if (mediaType == MediaType.APP) {
            return 6;
        }
        if (mediaType == MediaType.CONTACTS) {
            return 7;
        }
        if (mediaType == MediaType.PDF) {
            return 8;
        }
        if (mediaType == MediaType.EXCEL) {
            return 9;
        }
        return 10;
    }

    public static int getFileIcon(MediaType mediaType) {
        if (mediaType == MediaType.PHOTO) {
            return R.drawable.error_image;
        }
        if (mediaType == MediaType.VIDEO) {
            return R.drawable.error_video;
        }
        if (mediaType == MediaType.AUDIO) {
            return R.drawable.music_file;
        }
        if (mediaType == MediaType.TEXT) {
            return R.drawable.text_file;
        }
        if (mediaType == MediaType.DOC) {
            return R.drawable.word_file;
        }
        if (mediaType == MediaType.CONTACTS) {
            return R.drawable.contacts;
        }
        if (mediaType == MediaType.APP) {
            return R.drawable.apk_file;
        }
        if (mediaType == MediaType.PDF) {
            return R.drawable.pdf_file;
        }
        if (mediaType == MediaType.EXCEL) {
            return R.drawable.exel;
        }
        return R.drawable.unreadable_file;
    }

    public static int getFolderIcon(MediaType mediaType) {
        if (mediaType == MediaType.PHOTO) {
            return R.drawable.image_folder;
        }
        if (mediaType == MediaType.VIDEO) {
            return R.drawable.video_folder;
        }
        if (mediaType == MediaType.AUDIO) {
            return R.drawable.music_folder;
        }
        if (mediaType == MediaType.TEXT) {
            return R.drawable.text_folder;
        }
        if (mediaType == MediaType.DOC) {
            return R.drawable.doc_folder;
        }
        if (mediaType == MediaType.CONTACTS) {
            return R.drawable.contact_folder;
        }
        if (mediaType == MediaType.APP) {
            return R.drawable.apk_folder;
        }
        if (mediaType == MediaType.PDF) {
            return R.drawable.pdf_folder;
        }
        if (mediaType == MediaType.EXCEL) {
            return R.drawable.excel_folder;
        }
        return R.drawable.unreadable_folder;
    }

    public static ArrayList getStorageDirectories(Context context) {
        ArrayList directories = new ArrayList();
        String externalStorage = System.getenv("EXTERNAL_STORAGE");
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(emulatedStorageTarget)) {
            if (!TextUtils.isEmpty(externalStorage)) {
                emulatedStorageTarget = externalStorage;
            } else if (!new File("/storage/sdcard0").exists()) {
                emulatedStorageTarget = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                emulatedStorageTarget = "/storage/sdcard0";
            }
            directories.add(emulatedStorageTarget);
        } else {
            // The last segment of the external storage path is appended as a user id only if it
            // parses as an integer; for example, "/storage/emulated/0" adds "/0".
            String[] split = Pattern.compile("/").split(Environment.getExternalStorageDirectory().getAbsolutePath());
            String lastSegment = split[split.length - 1];
            String userId = "";
            try {
                Integer.valueOf(lastSegment);
                userId = lastSegment;
            } catch (NumberFormatException e) {
            }
            if (!TextUtils.isEmpty(userId)) {
                emulatedStorageTarget = emulatedStorageTarget + File.separator + userId;
            }
            directories.add(emulatedStorageTarget);
        }
        if (!TextUtils.isEmpty(secondaryStorage)) {
            Collections.addAll(directories, secondaryStorage.split(File.pathSeparator));
        }
        // Only readable roots derived from the app's external files dirs are returned
        directories.clear();
        for (String root : getStorageRootsWithLog(context)) {
            File file = new File(root);
            // Keeps each root once, and only if it is a readable directory.
            if (!directories.contains(root) && file.canRead() && file.isDirectory()) {
                directories.add(root);
            }
        }
        return directories;
    }

    public static Uri getMediaUriForPath(Context context, String path) {
        try {
            String[] projection = {"_id"};
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(uri, projection, "_data=?", new String[]{path}, null);
            // Builds a content URI by appending the matched row's _id, for example
            // ".../images/media/42"; the result is null if no image row has this _data path or if
            // any exception is thrown.
            Uri mediaUri = (cursor == null || !cursor.moveToFirst()) ? null : Uri.withAppendedPath(uri, "" + cursor.getLong(cursor.getColumnIndex("_id")));
            if (cursor != null) {
                cursor.close();
                return mediaUri;
            }
            return mediaUri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isActivityFinished(Activity activity) {
        // Checks isDestroyed, giving the same result as isActivityDestroyed.
        return activity.isDestroyed();
    }

    public static boolean isAudioFile(Context context, String fileName) {
        return new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.audio_types))).contains(fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isImageFile(Context context, String fileName) {
        return new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.image_types))).contains(fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase());
    }

    public String formatDuration(long millis) {
        // Example: 3,725,000 ms gives 1 hour, a remainder of 125,000, 2 minutes and 5 seconds,
        // producing "1:2:05". Minutes are not zero-padded, and the hours part is left out when it
        // is zero.
        int hours = (int) (millis / 3600000);
        long remainder = millis % 3600000;
        int minutes = (int) remainder / 60000;
        int seconds = (int) ((remainder % 60000) / 1000);
        String hoursText = hours > 0 ? "" + hours + ":" : "";
        String secondsText = seconds < 10 ? "0" + seconds : "" + seconds;
        return hoursText + minutes + ":" + secondsText;
    }

    public int getPercentValue(int percent, int total) {
        // total is truncated to whole thousands before scaling. For example, 50 percent of 12345
        // becomes 50% of 12, which is 6.0, then 6, and finally 6000.
        return ((int) ((percent / 100.0d) * (total / 1000))) * 1000;
    }

    public int getProgressPercent(long current, long total) {
        // Both values are truncated to whole seconds first: 30500 of 61000 becomes 30/61·100 = 49.
        // If total is under 1000 the divisor is 0, which gives Integer.MAX_VALUE when current is
        // at least 1000 and 0 when both are under 1000 (NaN).
        return Double.valueOf(((double) (long) (int) (current / 1000) / (long) (int) (total / 1000)) * 100.0d).intValue();
    }
}
