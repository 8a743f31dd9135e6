/*
 * Robolectric tests that drive hiding from the gallery pickers and from shares, unhiding, and the
 * SD-card deletion flow, checking both the dialogs and the files on disk. Providers registered
 * under fixed authorities answer the app's queries: FakeMediaStore from an in-memory SQLite table
 * that media() fills, OtherAppFiles with one shared file, FakeSdDocuments over real paths.
 * Robolectric starts no activity itself, so a test builds each next activity from the intent the
 * last one recorded and passes results back with receiveResult. AsyncTasks run inline, but their
 * posted results need idle() before finishedProgressDialog() can read the outcome.
 */
package app.unhide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvidex.NewImageAlbumActivity;
import com.dalvidex.NewImagePhotoActivity;
import com.lanmelio.NewVidePhotoActivity;
import com.lanmelio.NewVideoAlbumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import app.vault.dialog.AppUtils;
import app.vault.dialog.DialogHelper;
import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.AllItemActivity;
import secret.hide.calculator.AppLockPolicy;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;
import secret.hide.calculator.ShareImportActivity;

/**
 * Hiding from the gallery pickers and other apps' shares, unhiding, and the SD-card grant. The
 * gallery is a MediaStore stand-in over SQLite that answers the app's own queries.
 */
@RunWith(RobolectricTestRunner.class)
public class HideTest {
    /**
     * The Robolectric application, used as the context for intents, strings, preferences and
     * permission grants.
     */
    private Application app;
    /**
     * gallery is DCIM/Camera under external storage, where media() and file() put the files to
     * hide; vault is lockerVault under the app's files directory, the root every hide destination
     * in these tests lies under.
     */
    private File gallery, vault;

    /** The MediaStore "files" table with the columns the app's queries name. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so media() can insert rows directly; each onCreate, run once per test by setUp,
         * replaces it with a new in-memory database, so rows never carry over between tests.
         */
        static SQLiteDatabase db;
        /**
         * Collects every cursor whose projection asks for bucket_display_name, so a test can check
         * afterwards that the app closed it; only the test that reads it clears it.
         */
        static final ArrayList<Cursor> bucketQueries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only the columns the app's queries name exist; a projection or selection naming any
            // other column makes SQLite throw.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored: every media URI reads the same table, and the app's selection,
            // arguments and sort order go to SQLite unchanged, with no grouping.
            Cursor cursor = db.query("files", projection, selection, args, null, null, sort);
            // A null projection is never recorded, since it cannot be checked for the column.
            if (projection != null && Arrays.asList(projection).contains("bucket_display_name")) bucketQueries.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes through the provider change nothing; rows enter only through media() inserting
         * into db.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another app's provider that shares one file by its display name, as a share menu does. */
    public static class OtherAppFiles extends FakeMediaStore {
        /**
         * Set by the test before the provider is built; query and openFile read it on every call.
         */
        static File shared;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // URI and projection are ignored; the single row gives the file's name and byte
            // length, e.g. report.pdf with 6 for the text "report".
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{shared.getName(), shared.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored; the descriptor is always read-only.
            return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** The SD card's documents provider over the real files: document ids are absolute paths. */
    public static class FakeSdDocuments extends FakeMediaStore {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The document id is taken as an absolute filesystem path, so a tree built from a path
            // prefix resolves to real files.
            File file = new File(DocumentsContract.getDocumentId(uri));
            // A children query lists the directory's entries, each row's document id being that
            // child's absolute path, so the app can walk down folder by folder.
            if (uri.getPath().endsWith("/children")) {
                MatrixCursor children = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
                for (File child : file.listFiles()) children.addRow(new Object[]{child.getPath()});
                return children;
            }
            // Any other query returns one row holding only the requested columns: the display name
            // is the file name, the MIME type is the directory type for folders and image/jpeg for
            // every file, and any other requested column stays null.
            MatrixCursor row = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) values[i] = file.getName();
                if (projection[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) values[i] = file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "image/jpeg";
            }
            row.addRow(values);
            return row;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // The method name is not checked: any call deletes the file whose path is the document
            // id of the EXTRA_URI extra, and nothing is returned.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            new File(DocumentsContract.getDocumentId(uri)).delete();
            return null;
        }
    }

    /**
     * Resets the shared state before every test, in this order: the media provider under the media
     * authority with a fresh table, AsyncTask work inline, storage permissions granted, the
     * gallery folder, and the vault with its Videos folder.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        // Every AsyncTask now runs its background work on the calling thread, even when started
        // with executeOnExecutor; what it posts to the main thread still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(AppUtils.getStoragePermissions());
        gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        gallery.mkdirs();
        vault = new File(app.getFilesDir(), "lockerVault");
        // Videos is made here so the video test's folder chooser has that entry to pick; the vault
        // itself is created on the way by mkdirs.
        new File(vault, "Videos").mkdirs();
        // These FileUtils paths are static and outlive a test, so each test starts from the vault
        // as current path and no source path; the unhide to Downloads relies on that null.
        FileUtils.currentPath = vault.getPath();
        FileUtils.sourcePath = null;
    }

    /**
     * Creates dir if needed and writes text in the platform charset; for the ASCII texts used here
     * the file length equals the text length.
     */
    private File file(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes());
        }
        return f;
    }

    /**
     * Writes a gallery file and adds its row to the media table, always in bucket 7 named Camera,
     * so all media files form one album. Callers pass media type 1 for the .jpg files and 3 for
     * the .mp4 files, and the picker tests expect the two kinds to be listed apart.
     */
    private File media(String name, int mediaType) throws IOException {
        File f = file(gallery, name, "data of " + name);
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("title", name);
        v.put("bucket_id", 7);
        v.put("bucket_display_name", "Camera");
        v.put("media_type", mediaType);
        v.put("_size", f.length());
        v.put("datetaken", 1000);
        FakeMediaStore.db.insert("files", null, v);
        return f;
    }

    /**
     * Runs every task queued on the paused main looper, including results posted by the inline
     * AsyncTasks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so loads ending on the main thread have set the adapter, then measures and lays
     * out at 900 by 1600; without a layout the RecyclerView has no child views and getChildAt
     * returns null.
     */
    private static RecyclerView grid(Activity activity) {
        idle();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertNotNull("the grid got no items", rv.getAdapter());
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 900, 1600);
        return rv;
    }

    /**
     * A visible tv_finish in the latest dialog marks a task that has ended; the assertion fails
     * while the progress is still running.
     */
    private static Dialog finishedProgressDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_finish).getVisibility());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sends one event to v at 5 pixels inside the top-left corner of at; at's left and top are
     * relative to its parent, so at must be a direct child of v for the point to land on it.
     */
    private static void touch(View v, int action, View at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at.getLeft() + 5, at.getTop() + 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Job 2: the album's "add photos", an image album, select all, Hide into that vault folder. */
    @Test
    public void hidesPhotosFromAnImageAlbumIntoTheVaultFolder() throws Exception {
        // Two images and one video in the same bucket; only the images are expected in the photo
        // grid.
        File a = media("a.jpg", 1), b = media("b.jpg", 1);
        media("clip.mp4", 3);
        File pictures = new File(vault, "Pictures");
        pictures.mkdirs();
        AlbumViewerActivity album = Robolectric.buildActivity(AlbumViewerActivity.class,
                new Intent(app, AlbumViewerActivity.class).putExtra("folderPath", pictures.getPath())).setup().get();
        // The menu only asks for the album picker to be started; the test builds that activity
        // itself from the recorded intent.
        shadowOf(album).clickMenuItem(R.id.action_add_photos);
        Intent start = shadowOf(album).getNextStartedActivityForResult().intent;
        NewImageAlbumActivity albums = Robolectric.buildActivity(NewImageAlbumActivity.class, start).setup().get();
        RecyclerView albumGrid = grid(albums);
        // All three files share bucket 7, so the image picker shows one album.
        assertEquals(1, albumGrid.getAdapter().getItemCount());
        albumGrid.getChildAt(0).performClick();

        ShadowActivity.IntentForResult next = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(NewImagePhotoActivity.class.getName(), next.intent.getComponent().getClassName());
        // The album row passes its bucket id and name on to the photo picker.
        assertEquals("7", next.intent.getStringExtra("bucketId"));
        assertEquals("Camera", next.intent.getStringExtra("albumName"));
        NewImagePhotoActivity photos = Robolectric.buildActivity(NewImagePhotoActivity.class, next.intent).setup().get();
        assertEquals(2, grid(photos).getAdapter().getItemCount());
        View hide = photos.findViewById(R.id.buttonHide);
        // Hide stays disabled until something is selected.
        assertFalse(hide.isEnabled());
        shadowOf(photos).clickMenuItem(R.id.item_selectall);
        assertTrue(hide.isEnabled());
        // No folder chooser is expected here: the files go straight into the album's Pictures
        // folder and the progress dialog counts both.
        hide.performClick();

        Dialog dialog = finishedProgressDialog();
        assertEquals("2 files moved to the vault", text(dialog, R.id.tv_finish));
        dialog.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(photos.isFinishing());
        // Closing the dialog finishes the picker, and the album viewer's list then holds the two
        // moved files.
        assertEquals(2, album.items.size());
        assertTrue(new File(pictures, "a.jpg").exists() && new File(pictures, "b.jpg").exists());
        assertFalse(a.exists() || b.exists());
    }

    /** Job 1: video albums, drag-select in the album, Hide into the folder picked in the chooser. */
    @Test
    public void hidesDragSelectedVideosIntoTheChosenFolder() throws Exception {
        File[] clips = new File[5];
        // Five clips, v0 to v4, in one bucket.
        for (int i = 0; i < 5; i++) clips[i] = media("v" + i + ".mp4", 3);
        NewVideoAlbumActivity albums = Robolectric.buildActivity(NewVideoAlbumActivity.class,
                new Intent(app, NewVideoAlbumActivity.class).putExtra("currentPath", vault.getPath())).setup().get();
        grid(albums).getChildAt(0).performClick();
        Intent open = shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals(NewVidePhotoActivity.class.getName(), open.getComponent().getClassName());
        NewVidePhotoActivity videos = Robolectric.buildActivity(NewVidePhotoActivity.class, open).setup().get();
        RecyclerView rv = grid(videos);
        assertEquals(5, rv.getAdapter().getItemCount());

        // Drag select: press on the second row, long-press it to start selecting, drag to the
        // fourth row and back to the third, then lift. Going back shrinks the range, so only v1
        // and v2 end up selected while v0 and v3 stay in the gallery, as the last assertions
        // check.
        touch(rv, MotionEvent.ACTION_DOWN, rv.getChildAt(1));
        rv.getChildAt(1).performLongClick();
        touch(rv, MotionEvent.ACTION_MOVE, rv.getChildAt(3));
        touch(rv, MotionEvent.ACTION_MOVE, rv.getChildAt(2));
        touch(rv, MotionEvent.ACTION_UP, rv.getChildAt(2));
        assertTrue(videos.findViewById(R.id.buttonHide).isEnabled());
        videos.findViewById(R.id.buttonHide).performClick();

        // Hide opens the folder chooser; the position of Videos is taken from vault.list(), so the
        // chooser is expected to list the vault's folders in that same order.
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        shadowOf(folders).performItemClick(Arrays.asList(new File(vault.getPath()).list()).indexOf("Videos"));
        Dialog progress = finishedProgressDialog();
        assertEquals("2 files moved to the vault", text(progress, R.id.tv_finish));
        progress.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(videos.isFinishing());
        // The picker returns OK with the chosen folder's name.
        assertEquals(Activity.RESULT_OK, shadowOf(videos).getResultCode());
        assertEquals("Videos", shadowOf(videos).getResultIntent().getStringExtra("selectedAlbumName"));
        assertTrue(new File(vault, "Videos/v1.mp4").exists() && new File(vault, "Videos/v2.mp4").exists());
        assertFalse(clips[1].exists() || clips[2].exists());
        assertTrue(clips[0].exists() && clips[3].exists());
    }

    @Test
    public void videoAlbumsAreListedWithoutKeepingTheGalleryCursorOpen() throws Exception {
        // The list is static and may hold cursors from earlier tests, so it is emptied first.
        FakeMediaStore.bucketQueries.clear();
        media("clip.mp4", 3);
        NewVideoAlbumActivity albums = Robolectric.buildActivity(NewVideoAlbumActivity.class,
                new Intent(app, NewVideoAlbumActivity.class).putExtra("currentPath", vault.getPath())).setup().get();
        assertEquals(1, grid(albums).getAdapter().getItemCount());
        // At least one album query must have run, else the loop below would prove nothing.
        assertFalse(FakeMediaStore.bucketQueries.isEmpty());
        for (Cursor cursor : FakeMediaStore.bucketQueries) assertTrue(cursor.isClosed());
    }

    /**
     * The vault home's "add photos": an image album, select all, Hide into a folder made in the
     * chooser; the home then shows that folder with its files.
     */
    @Test
    public void hidesPhotosFromTheVaultHomeIntoANewFolder() throws Exception {
        media("a.jpg", 1);
        media("b.jpg", 1);
        // The home screen reads its root from this static path.
        FileUtils.rootPath = vault.getPath();
        AllItemActivity home = Robolectric.buildActivity(AllItemActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_add_photos);
        Intent start = shadowOf(home).getNextStartedActivityForResult().intent;
        // Started from home, the picker is told it is not adding to an album.
        assertFalse(start.getBooleanExtra("fromAlbum", false));
        NewImageAlbumActivity albums = Robolectric.buildActivity(NewImageAlbumActivity.class, start).setup().get();
        grid(albums).getChildAt(0).performClick();
        Intent open = shadowOf(albums).getNextStartedActivityForResult().intent;
        NewImagePhotoActivity photos = Robolectric.buildActivity(NewImagePhotoActivity.class, open).setup().get();
        grid(photos);
        shadowOf(photos).clickMenuItem(R.id.item_selectall);
        photos.findViewById(R.id.buttonHide).performClick();

        // Hide opens the folder chooser; Create folder opens a name dialog whose confirm creates
        // the folder and hides into it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCreateFolder).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.editText1)).setText("trip");
        name.findViewById(R.id.rlCreate).performClick();
        Dialog progress = finishedProgressDialog();
        progress.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(photos.isFinishing());
        Intent result = shadowOf(photos).getResultIntent();
        // The typed name "trip" is expected back as a folder named Trip, with its first letter
        // capitalised.
        assertEquals(new File(vault, "Trip").getPath(), result.getStringExtra("newDirPath"));
        assertTrue(new File(vault, "Trip/a.jpg").exists() && new File(vault, "Trip/b.jpg").exists());

        // Results are handed back by hand, photos to albums and albums to home; the album picker
        // finishes on receiving its result, and home then shows Trip as its first row with two
        // files.
        shadowOf(albums).receiveResult(open, Activity.RESULT_OK, result);
        assertTrue(albums.isFinishing());
        shadowOf(home).receiveResult(start, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
        View tripRow = grid(home).getChildAt(0);
        assertEquals("Trip", ((TextView) tripRow.findViewById(R.id.tvAlbumName)).getText().toString());
        assertEquals("(2)", ((TextView) tripRow.findViewById(R.id.tvFilesCount)).getText().toString());
    }

    @Test
    public void backIsRefusedWhileAHideRuns() {
        NewVidePhotoActivity videos = Robolectric.buildActivity(NewVidePhotoActivity.class,
                new Intent(app, NewVidePhotoActivity.class).putExtra("bucketId", "7")).setup().get();
        // onStarted from HideCallback marks a hide as running; back is then refused with a
        // please-wait toast instead of finishing.
        videos.onStarted();
        videos.onBackPressed();
        assertFalse(videos.isFinishing());
        assertEquals(app.getString(R.string.text_please_wait), ShadowToast.getTextOfLatestToast());
    }

    /**
     * setup() takes the activity through create, start and resume with the given intent before
     * returning it.
     */
    private ShareImportActivity share(Intent intent) {
        return Robolectric.buildActivity(ShareImportActivity.class, intent).setup().get();
    }

    /** Job 3: a single shared file goes to lockerVault/SharedFiles and leaves the gallery. */
    @Test
    public void sharedFileIsHiddenIntoSharedFiles() throws Exception {
        File shared = file(gallery, "note.pdf", "pdf");
        ShareImportActivity activity = share(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        Dialog dialog = finishedProgressDialog();
        // The activity finishes once its finished progress dialog is closed.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(new File(vault, "SharedFiles/note.pdf").exists());
        assertFalse(shared.exists());
    }

    @Test
    public void fileSharedFromAnotherAppsProviderIsCopiedIntoSharedFiles() throws Exception {
        OtherAppFiles.shared = file(new File(app.getCacheDir(), "other"), "report.pdf", "report");
        // Registered only for this test under its own authority, so the content URI below resolves
        // to OtherAppFiles whatever its path.
        Robolectric.buildContentProvider(OtherAppFiles.class).create("com.example.files");
        share(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/report.pdf")));
        assertEquals("1 file moved to the vault", text(finishedProgressDialog(), R.id.tv_finish));
        // Six bytes, the length of "report", show the content was copied through the provider's
        // descriptor.
        assertEquals(6, new File(vault, "SharedFiles/report.pdf").length());
    }

    @Test
    public void severalSharedFilesAreHiddenIntoSharedFiles() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                Uri.fromFile(file(gallery, "x.jpg", "x")), Uri.fromFile(file(gallery, "y.mp4", "y"))));
        // ACTION_SEND_MULTIPLE carries the URIs as a parcelable list under EXTRA_STREAM; both
        // files land in SharedFiles and the dialog counts 2.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals("2 files moved to the vault", text(finishedProgressDialog(), R.id.tv_finish));
        assertTrue(new File(vault, "SharedFiles/x.jpg").exists() && new File(vault, "SharedFiles/y.mp4").exists());
    }

    /** The in-app path hands file:// strings; a missing one is reported as failed, not moved. */
    @Test
    public void lockFromInstagramReportsFailuresApartFromMovedFiles() throws Exception {
        File pic = file(gallery, "p.jpg", "p");
        share(new Intent("ACTION_LOCK_FROM_INSTAGRAM_ACTIVITY").putExtra("type", "insta_pics")
                .putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        "file://" + pic.getPath(), new File(gallery, "gone.jpg").getPath()))));
        Dialog dialog = finishedProgressDialog();
        assertEquals("1 file moved to the vault\n1 file failed to hide", text(dialog, R.id.tv_finish));
        assertTrue(new File(vault, "InstaSave/p.jpg").exists());
    }

    @Test
    public void lockFromInstagramLeavesTheAppsOwnFiles() throws Exception {
        // Both files already lie inside the vault.
        File own = file(new File(vault, "Pictures"), "own.jpg", "o");
        File clip = file(new File(vault, "Videos"), "own.mp4", "v");
        share(new Intent("ACTION_LOCK_FROM_INSTAGRAM_ACTIVITY").putExtra("type", "insta_pics")
                .putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList("file://" + own.getPath()))));
        // Idles so the first share's posted work has ended before the second share starts.
        idle();
        // The second share uses the video type and a bare path; the activity finishes, both files
        // stay where they were and nothing reaches InstaSave.
        ShareImportActivity videos = share(new Intent("ACTION_LOCK_FROM_INSTAGRAM_ACTIVITY").putExtra("type", "insta_vids")
                .putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(clip.getPath()))));
        idle();
        assertTrue(videos.isFinishing());
        assertTrue(own.exists() && clip.exists());
        assertFalse(new File(vault, "InstaSave/own.jpg").exists() || new File(vault, "InstaSave/own.mp4").exists());
    }

    @Test
    public void shareWithoutAStreamOrOfAVaultFileIsRefused() throws Exception {
        // With no stream the activity finishes at once and shows a toast.
        ShareImportActivity activity = share(new Intent(Intent.ACTION_SEND));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.try_other_gallery_app), ShadowToast.getTextOfLatestToast());

        File own = file(new File(vault, "Pictures"), "own.jpg", "o");
        // A file already in the vault is refused: the activity finishes and nothing is copied into
        // SharedFiles.
        assertTrue(share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))).isFinishing());
        assertTrue(own.exists());
        assertFalse(new File(vault, "SharedFiles/own.jpg").exists());
    }

    @Test
    public void shareFinishesWhenStoragePermissionIsDenied() {
        // Permissions are denied before the activity starts; the test then answers the request
        // itself with every storage permission denied under request code 52456, and the activity
        // must finish.
        shadowOf(app).denyPermissions(AppUtils.getStoragePermissions());
        ShareImportActivity activity = share(new Intent(Intent.ACTION_SEND));
        String[] perms = AppUtils.getStoragePermissions();
        int[] denied = new int[perms.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(52456, perms, denied);
        assertTrue(activity.isFinishing());
    }

    /**
     * Each onComplete appends its result, success count and failure count; JUnit makes a new test
     * instance per test, so the list starts empty each time.
     */
    private final ArrayList<Object[]> completions = new ArrayList<>();

    /**
     * Runs a RestoreTask of paths from the vault's Pictures folder on a plain AppCompatActivity;
     * with the inline executor the work is done by the time finishedProgressDialog idles, and the
     * dialog is closed before it is returned so its texts can be read.
     */
    private Dialog restore(ArrayList<String> paths) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new RestoreTask(activity, paths, false, new HideCallback() {
            public void onCancel() {}

            public void onStarted() {}

            public void onComplete(HideResult r, int ok, int failed, ArrayList<String> p, ArrayList<String> moved) {
                completions.add(new Object[]{r, ok, failed});
            }

            public void onFileHidden(String path) {}
        }, vault.getPath(), "Pictures").executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        Dialog dialog = finishedProgressDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        return dialog;
    }

    /** Cancel during a folder's unhide stops the walk, also from inside a subfolder. */
    @Test
    public void cancelInsideASubfolderStopsTheUnhide() throws Exception {
        // Two files two levels below the folder being unhidden.
        File sub = new File(vault, "Pictures/Trip/Day1");
        file(sub, "a.jpg", "a");
        file(sub, "b.jpg", "b");
        FileUtils.sourcePath = gallery.getPath();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new RestoreTask(activity, new ArrayList<>(Arrays.asList(new File(vault, "Pictures/Trip").getPath())), false, new HideCallback() {
            public void onCancel() {}

            public void onStarted() {}

            public void onComplete(HideResult r, int ok, int failed, ArrayList<String> p, ArrayList<String> moved) {
                completions.add(new Object[]{r, ok, failed});
            }

            // Cancels from inside the walk, right after the first file is moved.
            public void onFileHidden(String path) {
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
            }
        }, vault.getPath(), "Pictures").executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        idle();
        // With two files and a cancel after the first, exactly one remains in Day1 and the task
        // reports CANCELLED.
        assertEquals(1, sub.list().length);
        assertEquals(HideResult.CANCELLED, completions.get(0)[0]);
    }

    /** A preview photo that cannot be copied into the vault stays in the gallery. */
    @Test
    public void previewPhotoThatCannotBeCopiedStaysInTheGallery() throws Exception {
        File photo = media("preview.jpg", 1);
        // notes is a plain file inside the vault, so choosing it as the destination folder must
        // fail.
        file(vault, "notes", "not a folder");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DialogHelper.showFolderChooser(activity, new ArrayList<>(Arrays.asList(photo.getPath())), true, new DialogHelper.FolderCallback() {
            public void onFolderCreated(String path) {}

            public void onFolderChosen(String path) {}
        }, new HideCallback() {
            public void onCancel() {}

            public void onStarted() {}

            public void onComplete(HideResult r, int ok, int failed, ArrayList<String> p, ArrayList<String> moved) {
                completions.add(new Object[]{r, ok, failed});
            }

            public void onFileHidden(String path) {}
        }, true, false);
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        // Picking notes by its index in vault.list() runs the hide; the photo stays in the gallery
        // and the task reports FAIL.
        shadowOf(folders).performItemClick(Arrays.asList(vault.list()).indexOf("notes"));
        assertTrue(photo.exists());
        assertEquals(HideResult.FAIL, completions.get(0)[0]);
    }

    /** Job 4: unhide moves the file back to the folder it came from. */
    @Test
    public void unhideMovesFilesBackToTheSourcePath() throws Exception {
        File hidden = file(new File(vault, "Pictures"), "a.jpg", "a");
        // Unhide sends files back to this static source folder.
        FileUtils.sourcePath = gallery.getPath();
        Dialog dialog = restore(new ArrayList<>(Arrays.asList(hidden.getPath())));
        // The task_complete title, the file back in the gallery and a success count of 1 show the
        // move.
        assertEquals(app.getString(R.string.task_complete), text(dialog, R.id.tvTitle));
        assertTrue(new File(gallery, "a.jpg").exists());
        assertFalse(hidden.exists());
        assertEquals(1, completions.get(0)[1]);
    }

    @Test
    public void unhideWithoutSourcePathGoesToDownloadsCalculator() throws Exception {
        File hidden = file(new File(vault, "Pictures"), "b.jpg", "b");
        // sourcePath is still null from setUp, so the file goes to a folder under the public
        // Downloads directory.
        restore(new ArrayList<>(Arrays.asList(hidden.getPath())));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(downloads, "Calculator/b.jpg").exists());
    }

    @Test
    public void failingUnhideIsReportedInTheDialog() throws Exception {
        File hidden = file(new File(vault, "Pictures"), "c.jpg", "c");
        // The source path names a plain file, so no folder can exist there and the restore fails.
        FileUtils.sourcePath = file(gallery, "plain-file", "x").getPath();
        Dialog dialog = restore(new ArrayList<>(Arrays.asList(hidden.getPath())));
        assertEquals(app.getString(R.string.descr_unsuccessfull), text(dialog, R.id.tvTitle));
        // The failure line starts with the count, 1, directly followed by the resource text; the
        // hidden file stays in the vault and the failure count is 1.
        assertTrue(text(dialog, R.id.tv_finish).startsWith("1" + app.getString(R.string.files_failed_to_restore)));
        assertTrue(hidden.exists());
        assertEquals(1, completions.get(0)[2]);
    }

    /**
     * Reports a successful hide whose source file is still on disk while no SD grant is stored,
     * and expects external activities to be allowed at that point; callers then act on the dialog
     * this leaves showing.
     */
    private NewImagePhotoActivity photosWithPendingOriginals(File original) {
        NewImagePhotoActivity photos = Robolectric.buildActivity(NewImagePhotoActivity.class,
                new Intent(app, NewImagePhotoActivity.class).putExtra("bucketId", "7")).setup().get();
        photos.onComplete(HideResult.SUCCESS, 1, 0, new ArrayList<>(Arrays.asList(original.getPath())), new ArrayList<>());
        assertTrue(AppLockPolicy.isExternalActivityAllowed());
        return photos;
    }

    /** Job 5: with the SD grant, each original left behind is deleted from its own folder. */
    @Test
    public void originalsOnTheSdCardAreDeletedFromTheirOwnFolders() throws Exception {
        // Registered under the external storage documents authority, so the stored tree URI
        // resolves to FakeSdDocuments.
        Robolectric.buildContentProvider(FakeSdDocuments.class).create("com.android.externalstorage.documents");
        // Two folders each hold an a.jpg and a b.jpg with different contents; only gallery/a.jpg
        // and Other/b.jpg are reported as left behind.
        File other = new File(gallery.getParentFile(), "Other");
        File first = file(gallery, "a.jpg", "1");
        File keptHere = file(gallery, "b.jpg", "2");
        File keptThere = file(other, "a.jpg", "3");
        File second = file(other, "b.jpg", "4");
        // The tree's document id is the first two path segments; the leading slash makes parts[0]
        // empty, so a path /x/y/DCIM/Camera gives the id /x/y, a parent of both folders.
        String[] parts = gallery.getPath().split("/");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("treeUri", DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "/" + parts[1] + "/" + parts[2]).toString()).commit();
        NewImagePhotoActivity photos = Robolectric.buildActivity(NewImagePhotoActivity.class,
                new Intent(app, NewImagePhotoActivity.class).putExtra("bucketId", "7")).setup().get();
        photos.onComplete(HideResult.SUCCESS, 2, 0, new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())), new ArrayList<>());
        idle();
        // Each file is deleted from its own folder: the same names in the other folder survive.
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(keptHere.exists() && keptThere.exists());
    }

    /** Job 5: originals left behind ask for the SD card root; only the root grant is kept. */
    @Test
    public void sdCardRootGrantIsStoredAndOtherFoldersAreRefused() throws Exception {
        NewImagePhotoActivity photos = photosWithPendingOriginals(file(gallery, "sd.jpg", "s"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSet).performClick();
        // Set starts the picker with request code 42.
        ShadowActivity.IntentForResult picker = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(42, picker.requestCode);

        Uri primary = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        // The primary storage tree is refused: a toast asks for the SD card root, nothing is
        // stored and external activities are no longer allowed.
        shadowOf(photos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(primary));
        assertEquals(app.getString(R.string.grant_failed_please_choose_the_root_directory_of_sd_card),
                ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("treeUri", null));
        assertFalse(AppLockPolicy.isExternalActivityAllowed());

        // The dialog is expected to be showing again, so Set is pressed a second time.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSet).performClick();
        picker = shadowOf(photos).getNextStartedActivityForResult();
        Uri sdRoot = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // This tree, returned with read and write grant flags, is stored as treeUri and the photo
        // picker finishes.
        shadowOf(photos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(sdRoot)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        assertEquals(sdRoot.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("treeUri", null));
        assertTrue(photos.isFinishing());
    }

    @Test
    public void manualDeleteInsteadOfSdGrantFinishesWithRefresh() throws Exception {
        NewImagePhotoActivity photos = photosWithPendingOriginals(file(gallery, "m.jpg", "m"));
        // Delete manually opens another dialog; its how-to link opens a further dialog without
        // finishing, and Got it finishes with doRefresh set and a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDeleteManually).performClick();
        Dialog manual = ShadowDialog.getLatestDialog();
        manual.findViewById(R.id.tvHowToDelete).performClick();
        assertNotSame(manual, ShadowDialog.getLatestDialog());
        assertFalse(photos.isFinishing());
        manual.findViewById(R.id.tvGotIt).performClick();
        assertTrue(photos.isFinishing());
        assertTrue(shadowOf(photos).getResultIntent().getBooleanExtra("doRefresh", false));
        assertEquals(app.getString(R.string.descr_delete_files_manually_toast), ShadowToast.getTextOfLatestToast());
    }
}
