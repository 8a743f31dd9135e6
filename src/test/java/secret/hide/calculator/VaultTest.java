/*
 * Drives the vault's home list of folders and one folder's grid under Robolectric against real
 * files in the app's files directory. setUp builds a root holding three folders and points the
 * static FileUtils paths and screen size at it, so every test starts from the same tree. Helpers
 * write files with chosen modification times, lay out a RecyclerView so its rows exist, open
 * either screen with its intent extras, and fill in the name dialog. Tests click rows, menus and
 * dialog buttons, then check both the files on disk and the adapter counts. AsyncTask bodies run
 * inline and the main looper is idled so file work has finished before each assertion.
 */
package secret.hide.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import com.dalvidex.NewImageAlbumActivity;

import app.files.FileMover;
import app.gallery.MediaItem;
import app.vault.dialog.DialogHelper;

/**
 * The vault home (AllItemActivity) and one folder's grid (AlbumViewerActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private Application app;
    /**
     * Vault root for the current test, rebuilt in setUp before every test.
     */
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask bodies on the calling thread, so loads, moves and deletes finish before
        // the next line; otherwise assertions would race the background work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The three fixed folders: the home list orders them by name, so Files is row 0, Pictures
        // row 1 and Videos row 2.
        root = new File(app.getFilesDir(), "lockerVault");
        for (String name : new String[]{"Pictures", "Videos", "Files"}) {
            new File(root, name).mkdirs();
        }
        // These statics are shared by every screen and stay set between tests (the decoy test
        // moves currentPath elsewhere), so they are reset here before any activity is built.
        FileUtils.rootPath = FileUtils.currentPath = root.getPath();
        FileUtils.screenWidth = 1080;
        FileUtils.screenHeight = 1920;
    }

    /**
     * Writes the file's own name as its content, so each file is non-empty and distinct, and then
     * sets its modification time, which the grid uses for ordering (newest first by default).
     */
    private static File file(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        // Set only after the stream is closed, because writing would move the timestamp again.
        f.setLastModified(modified);
        return f;
    }

    /**
     * Runs every task already queued on the paused main looper, such as posted dialog shows and
     * list refreshes after file work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A RecyclerView creates view holders only after measure and layout; an exact 20000-pixel
     * height is tall enough to bind every row used here, so the holder lookup is not null.
     * Re-measuring on each call picks up adapter changes made since the last call.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * fromFake selects which vault the home opens; with true the test below expects a root
     * separate from root.
     */
    private AllItemActivity home(boolean fromFake) {
        Intent intent = new Intent(app, AllItemActivity.class).putExtra("fromFake", fromFake);
        return Robolectric.buildActivity(AllItemActivity.class, intent).setup().get();
    }

    /**
     * Create, rename and the chooser's new-folder action all reuse one dialog layout, so filling
     * editText1 and clicking rlCreate on the latest dialog serves all three.
     */
    private static void typeAndCreate(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(name);
        dialog.findViewById(R.id.rlCreate).performClick();
    }

    /**
     * Tile text as "name (count)", for example "Pictures (2)".
     */
    private static String folderText(RecyclerView list, int position) {
        View row = row(list, position);
        return ((TextView) row.findViewById(R.id.tvAlbumName)).getText() + " " + ((TextView) row.findViewById(R.id.tvFilesCount)).getText();
    }

    @Test
    public void homeListsFoldersWithCountsThenTiles() throws IOException {
        file(new File(root, "Pictures"), "a.jpg", 1000);
        file(new File(root, "Pictures"), "b.jpg", 2000);
        AllItemActivity activity = home(false);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // The item count is the number of folders plus three fixed tiles: 3 folders give 6.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Files (0)", folderText(list, 0));
        assertEquals("Pictures (2)", folderText(list, 1));
        // Position 3, after the three folders, is the new-folder tile.
        assertEquals(app.getString(R.string.new_folder), ((TextView) row(list, 3).findViewById(R.id.tvAlbumName)).getText());
        // Opening the home sets currentPath back to the vault root.
        assertEquals(root.getPath(), FileUtils.currentPath);

        row(list, 1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(root, "Pictures").getPath(), next.getStringExtra("folderPath"));

        // Tile 4 starts the app lock list, checked by class name only.
        row(list, 4).performClick();
        assertEquals("secret.applock.ListApplicationActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createFolderChecksTheName() {
        AllItemActivity activity = home(false);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        row(list, 3).performClick();
        // The typed name is stored with a capital first letter: "holiday" becomes Holiday.
        typeAndCreate("holiday");
        assertTrue(new File(root, "Holiday").isDirectory());
        // One more folder: 4 folders plus 3 tiles gives 7.
        assertEquals(7, list.getAdapter().getItemCount());

        // Rejected names: blank, one containing a dot, and one equal to an existing folder apart
        // from case; each leaves the dialog open.
        for (String bad : new String[]{"   ", "a.b", "holiday"}) {
            activity.showCreateFolderDialog();
            typeAndCreate(bad);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(new File(root, "A.b").exists());
        // Only the three initial folders and Holiday exist.
        assertEquals(4, root.list().length);
    }

    @Test
    public void longPressRenamesAndDeletesAFolder() throws IOException {
        file(new File(root, "Files"), "x.pdf", 1000);
        AllItemActivity activity = home(false);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // Long-pressing a folder opens a list menu in which item 0 renames and item 1 deletes.
        row(list, 0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        // Lets the rename dialog appear before it is filled in.
        idle();
        typeAndCreate("docs");
        // Renaming moves the folder's contents: Files becomes Docs and still holds x.pdf.
        assertTrue(new File(root, "Docs/x.pdf").exists());
        assertFalse(new File(root, "Files").exists());
        // Docs still sorts first among Docs, Pictures and Videos.
        assertEquals("Docs (1)", folderText(list, 0));

        row(list, 0).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(root, "Docs").exists());
        // Two folders remain: 2 plus 3 tiles gives 5.
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void folderOfManyFilesWithSharedTimesShowsItsCount() throws IOException {
        File pictures = new File(root, "Pictures");
        for (int i = 0; i < 200; i++) {
            // Only three distinct times occur, because i % 3 cycles 0, 1, 2: i = 0 gives 1000000,
            // i = 1 gives 2000000, i = 3 gives 1000000 again. Files sharing a time must still each
            // be counted.
            file(pictures, i + ".jpg", 1000000L * (1 + i % 3));
        }
        RecyclerView list = home(false).findViewById(R.id.recyclerView);
        assertEquals("Pictures (200)", folderText(list, 1));
    }

    @Test
    public void holdingAFolderOpensOnlyItsMenu() {
        AllItemActivity activity = home(false);
        View tile = row(activity.findViewById(R.id.recyclerView), 0);
        // A long press: down, then looper time past the long-press timeout plus 200 ms, then up;
        // the menu must open and the release must not also count as a tap that opens the folder.
        long down = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        tile.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void decoyVaultIsASeparateRoot() {
        // Created under the real root, so the decoy home must not list it.
        new File(root, "Secret").mkdirs();
        AllItemActivity activity = home(true);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // The decoy root also shows three folders plus three tiles.
        assertEquals(6, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertFalse(folderText(list, i).contains("Secret"));
        }
        // In the decoy vault, currentPath lies outside the real root, and new folders are created
        // there.
        assertFalse(FileUtils.currentPath.startsWith(root.getPath()));
        activity.showCreateFolderDialog();
        typeAndCreate("decoy");
        assertTrue(new File(FileUtils.currentPath, "Decoy").isDirectory());
        assertFalse(new File(root, "Decoy").exists());
    }

    @Test
    public void folderChooserListsTheVaultFolders() {
        AllItemActivity activity = home(false);
        // Array slots let the anonymous callbacks record results: index 0 is the chosen path and
        // index 1 is the created one.
        String[] chosen = new String[2];
        DialogHelper.showFolderChooser(activity, new ArrayList(), false, new DialogHelper.FolderCallback() {
            @Override
            public void onFolderCreated(String path) {
                chosen[1] = path;
            }

            @Override
            public void onFolderChosen(String path) {
                chosen[0] = path;
            }
        }, null, false, false);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView folders = chooser.findViewById(R.id.lvDirs);
        // One entry for each of the three vault folders.
        assertEquals(3, folders.getAdapter().getCount());

        chooser.findViewById(R.id.btnCreateFolder).performClick();
        typeAndCreate("trips");
        // Creating a folder from the chooser reports its absolute path and closes the chooser.
        assertEquals(new File(root, "Trips").getAbsolutePath(), chosen[1]);
        assertFalse(chooser.isShowing());

        DialogHelper.showFolderChooser(activity, new ArrayList(), false, new DialogHelper.FolderCallback() {
            @Override
            public void onFolderCreated(String path) {
            }

            @Override
            public void onFolderChosen(String path) {
                chosen[0] = path;
            }
        }, null, false, false);
        folders = ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        String name = (String) folders.getAdapter().getItem(0);
        shadowOf(folders).performItemClick(0);
        // Picking an entry reports the root path joined with the listed name.
        assertEquals(root.getPath() + "/" + name, chosen[0]);
    }

    /**
     * Opens one folder's grid the same way the home does, through the folderPath extra.
     */
    private AlbumViewerActivity album(File dir) {
        Intent intent = new Intent(app, AlbumViewerActivity.class).putExtra("folderPath", dir.getPath());
        return Robolectric.buildActivity(AlbumViewerActivity.class, intent).setup().get();
    }

    @Test
    public void albumListsFilesAndOpensTheRightViewer() throws IOException {
        File dir = new File(root, "Files");
        file(dir, "a.jpg", 4000);
        file(dir, "b.mp4", 3000);
        file(dir, "c.mp3", 2000);
        file(dir, "d.txt", 1000);
        AlbumViewerActivity activity = album(dir);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The four files are ordered newest first: a.jpg (4000), b.mp4, c.mp3, d.txt (1000).
        assertEquals(4, grid.getAdapter().getItemCount());
        // Opening a folder makes it currentPath.
        assertEquals(dir.getPath(), FileUtils.currentPath);

        row(grid, 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("position", -1));
        assertEquals(dir.getPath(), next.getStringExtra("currentPath"));
        // The viewer's static image list holds only the pictures in the folder, here just a.jpg.
        assertEquals(1, ImageViewerActivity.images.size());

        row(grid, 1).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewNEWActivity.class.getName(), next.getComponent().getClassName());
        // The index extra carries the grid position of the tapped video, 1.
        assertEquals(1, next.getIntExtra("index", -1));

        row(grid, 2).performClick();
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Music is handed over through the static song list rather than the intent.
        assertEquals(new File(dir, "c.mp3").getPath(), MusicPlayerActivity.songPaths.get(0));

        row(grid, 3).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewNoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(dir, "d.txt").getPath(), next.getStringExtra("filePath"));

        shadowOf(activity).clickMenuItem(R.id.action_add_photos);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewImageAlbumActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(dir.getPath(), next.getStringExtra("currentPath"));
        assertTrue(next.getBooleanExtra("fromAlbum", false));
    }

    @Test
    public void selectionIsDeletedMovedOrUnhidden() throws IOException {
        File dir = new File(root, "Pictures");
        file(dir, "a.jpg", 4000);
        file(dir, "b.jpg", 3000);
        file(dir, "c.jpg", 2000);
        File out = new File(app.getFilesDir(), "restored");
        // Unhide restores files to FileUtils.sourcePath, so it is set before the screen opens.
        FileUtils.sourcePath = out.getPath();
        AlbumViewerActivity activity = album(dir);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);

        // Long press selects row 0, the newest file a.jpg; the menu actions then act on the
        // selection.
        row(grid, 0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_move);
        // Entry 0 of the move list is Files, the first folder by name.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        assertTrue(new File(root, "Files/a.jpg").exists());
        assertEquals(2, grid.getAdapter().getItemCount());

        // After the move, row 0 is b.jpg.
        row(grid, 0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(dir, "b.jpg").exists());
        assertEquals(1, grid.getAdapter().getItemCount());

        // Select all covers the only remaining file, c.jpg, which unhide moves out of the vault.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_unhide);
        idle();
        assertTrue(new File(out, "c.jpg").exists());
        assertFalse(new File(dir, "c.jpg").exists());
    }

    /** A move keeps a file of the same name in the target, and a failed move is not reported done. */
    @Test
    public void moveThatCannotBeDoneIsNotReportedDone() throws IOException {
        File dir = new File(root, "Pictures");
        file(dir, "a.jpg", 4000);
        // A file of the same name already in the target, with different content.
        File kept = new File(root, "Files/a.jpg");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write("other photo".getBytes());
        }
        AlbumViewerActivity activity = album(dir);
        row(activity.findViewById(R.id.recyclerView), 0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_move);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        // The target's file keeps its content and the source stays, so nothing is overwritten.
        assertEquals("other photo", new String(java.nio.file.Files.readAllBytes(kept.toPath())));
        assertTrue(new File(dir, "a.jpg").exists());

        String[] told = new String[1];
        ArrayList<String> paths = new ArrayList<>();
        paths.add(new File(dir, "a.jpg").getPath());
        // The target folder does not exist: the file must stay, the done callback must not run,
        // and an error toast is shown.
        new FileMover(activity, "Gone", new File(root, "Gone").getPath(), paths).moveFiles(d -> told[0] = d);
        idle();
        assertTrue(new File(dir, "a.jpg").exists());
        assertEquals(null, told[0]);
        assertEquals(activity.getString(R.string.something_went_wrong_please_try_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenLayoutIsAppliedAndKept() throws IOException {
        File dir = new File(root, "Files");
        file(dir, "a.jpg", 1000);
        AlbumViewerActivity activity = album(dir);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The default grid layout hides the per-item info row.
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.layoutInfo).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_layout);
        // Layout entry 1 gives one column and shows the info row.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.layoutInfo).getVisibility());
        // A fresh grid screen reads the choice back from the static itemType.
        album(dir);
        assertEquals(1, AlbumViewerActivity.itemType);
    }

    @Test
    public void importedFilesAreAddedToTheGrid() throws IOException {
        File dir = new File(root, "Videos");
        AlbumViewerActivity activity = album(dir);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // An empty folder shows the empty-state text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());

        activity.addImportedFile(file(dir, "v.mp4", 1000).getPath());
        // A path from another folder is ignored, so only v.mp4 is added.
        activity.addImportedFile(file(new File(root, "Files"), "elsewhere.mp4", 1000).getPath());
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());

        // A file written straight to disk appears only after the reload runs on the main looper.
        file(dir, "w.mp4", 2000);
        activity.reloadOnUiThread();
        idle();
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void menuOpensSettingsAndSortsOldestFirst() throws IOException {
        File dir = new File(root, "Pictures");
        file(dir, "old.jpg", 1000);
        file(dir, "new.jpg", 2000);
        AllItemActivity activity = home(false);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_sort_oldest);
        // The sort chosen on the home applies to grid screens opened afterwards: oldest puts
        // old.jpg (1000) first, newest puts new.jpg (2000) first.
        assertTrue(((MediaItem) album(dir).items.get(0)).path.endsWith("old.jpg"));
        shadowOf(activity).clickMenuItem(R.id.action_sort_newest);
        assertTrue(((MediaItem) album(dir).items.get(0)).path.endsWith("new.jpg"));
    }

    @Test
    public void leavingTheVaultClosesItUnlessAnotherAppWasAllowed() throws Exception {
        ActivityController<AllItemActivity> left = Robolectric.buildActivity(AllItemActivity.class).setup();
        left.pause().stop();
        // Lets 1.5 s of wall-clock time pass after stop before checking that the vault closed
        // itself.
        Thread.sleep(1500);
        assertTrue(left.get().isFinishing());
        ActivityController<AlbumViewerActivity> picking = Robolectric.buildActivity(AlbumViewerActivity.class,
                new Intent(app, AlbumViewerActivity.class).putExtra("folderPath", new File(root, "Files").getPath())).setup();
        picking.pause();
        // Allowing an external activity between pause and stop keeps the screen open.
        AppLockPolicy.allowExternalActivity();
        picking.stop();
        Thread.sleep(1500);
        assertFalse(picking.get().isFinishing());
        // The allowance is static, so it is cleared here so later tests start without it.
        AppLockPolicy.resetExternalActivity();
    }
}
