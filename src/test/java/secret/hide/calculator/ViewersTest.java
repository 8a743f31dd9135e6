/*
 * Opens each viewer the way the album screen does: builds an album over files in
 * lockerVault/Pictures in a fixed order, taps an item or menu action, then builds whichever
 * activity the album's next intent names, with that intent. Tests cover image paging, sharing and
 * two-step deletion, unhiding with and without storage permission, video gestures and playlists,
 * slideshow timing, music stepping with shuffle and repeat, and note saving. AsyncTask bodies run
 * inline; where the player or slideshow advances with wall-clock time, tests poll with short
 * sleeps between looper idles and a 10-second limit.
 */
package secret.hide.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.billy.android.swipe.SmartSwipeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import app.gallery.MediaItem;
import app.vault.dialog.AppUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The four viewers: pictures, videos, music and notes, opened from the album.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The only folder these tests use; albums reach it through the folderPath extra.
        dir = new File(app.getFilesDir(), "lockerVault/Pictures");
        dir.mkdirs();
    }

    private File file(String name, String text) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes());
        }
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The album screen over the given files (listed in this order), as the vault opens it. */
    private AlbumViewerActivity album(String... names) throws IOException {
        // Each name gets a time 10 s older than the one before it (now − 10000, now − 20000, ...),
        // so the newest-first grid lists files in argument order. An existing file keeps its
        // content and only gets a new time; no names gives an empty album.
        long time = System.currentTimeMillis();
        for (String name : names) {
            File f = new File(dir, name);
            if (!f.exists()) {
                file(name, name);
            }
            f.setLastModified(time -= 10000);
        }
        Intent intent = new Intent(app, AlbumViewerActivity.class).putExtra("folderPath", dir.getPath());
        return Robolectric.buildActivity(AlbumViewerActivity.class, intent).setup().get();
    }

    /** Taps the named item in the album and starts the viewer it asks for. */
    private <T extends Activity> T open(AlbumViewerActivity album, String name) throws Exception {
        // Matches on "/" plus the name so that, say, "b.jpg" does not match "ab.jpg"; onItemClick
        // is called directly with no view.
        for (int i = 0; i < album.items.size(); i++) {
            if (((MediaItem) album.items.get(i)).path.endsWith("/" + name)) {
                album.onItemClick(null, i);
            }
        }
        return started(album);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private ImageViewerActivity images(int position, boolean play) throws Exception {
        // A song sits among the pictures, so the picture viewer must skip it; position counts only
        // the three images.
        AlbumViewerActivity album = album("a.jpg", "b.jpg", "song.mp3", "c.jpg");
        if (play) {
            album.onOptionsItemSelected(new RoboMenuItem(R.id.action_slideshow));
            return started(album);
        }
        return open(album, new String[]{"a.jpg", "b.jpg", "c.jpg"}[position]);
    }

    /**
     * The viewer's "page/total" label.
     */
    private static String counter(ImageViewerActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_imagename)).getText().toString();
    }

    private static Button positive(Dialog dialog) {
        return ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void imagePagerCountsPagesFromPosition() throws Exception {
        ImageViewerActivity activity = images(1, false);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        // The label is one-based and counts only images: page index 1 of 3 reads "2/3".
        assertEquals("2/3", counter(activity));
        pager.setCurrentItem(2);
        assertEquals("3/3", counter(activity));
        activity.findViewById(R.id.flShare).performClick();
        // Sharing starts a chooser whose wrapped intent carries the content URI.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://secret.hide.calculator.provider/vault/lockerVault/Pictures/c.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void deleteNeedsTwoConfirmationsAndWaitsSixSeconds() throws Exception {
        ImageViewerActivity activity = images(2, false);
        activity.findViewById(R.id.delete).performClick();
        // The first dialog's confirm only opens a second confirmation.
        positive(ShadowDialog.getLatestDialog()).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(positive(confirm).isEnabled());
        // The second confirm stays disabled until six seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(positive(confirm).isEnabled());
        positive(confirm).performClick();
        idle();
        assertFalse(new File(dir, "c.jpg").exists());
        // Only the shown picture, c.jpg, is deleted, and the viewer closes.
        assertTrue(new File(dir, "b.jpg").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unhideRestoresToTheChosenFolderOnceStorageIsGranted() throws Exception {
        // Storage denied: picking a folder must not move the file yet.
        shadowOf(app).denyPermissions(AppUtils.getStoragePermissions());
        ImageViewerActivity activity = images(1, false);
        activity.findViewById(R.id.unlock).performClick();
        positive(ShadowDialog.getLatestDialog()).performClick();
        idle();
        ListView dirs = ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        dirs.performItemClick(null, 0, 0);
        assertTrue(new File(dir, "b.jpg").exists());

        shadowOf(app).grantPermissions(AppUtils.getStoragePermissions());
        String[] perms = AppUtils.getStoragePermissions();
        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so this
        // reports every permission granted for request code 124.
        int[] granted = new int[perms.length];
        activity.onRequestPermissionsResult(124, perms, granted);
        idle();
        // The restore ends with a dialog that is closed here before checking the file in
        // Downloads/Calculator.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Calculator/b.jpg");
        assertTrue(restored.exists());
        assertFalse(new File(dir, "b.jpg").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoPlayerPlaysTheAlbumVideosFromTheTappedOne() throws Exception {
        AlbumViewerActivity album = album("a.jpg", "b.mp4", "c.jpg", "d.mp4");
        VideoViewNEWActivity activity = open(album, "d.mp4");
        PlayerView view = activity.findViewById(R.id.playerView);
        Player player = view.getPlayer();
        // The player queues only the album's videos, b.mp4 and d.mp4, so tapping d.mp4 starts at
        // index 1 of 2.
        assertEquals(2, player.getMediaItemCount());
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertEquals("d.mp4", String.valueOf(player.getCurrentMediaItem().mediaMetadata.title));
        assertTrue(player.getPlayWhenReady());
        boolean shown = view.isControllerVisible();
        view.getOverlayFrameLayout().performClick();
        // Tapping the overlay toggles the controller.
        assertEquals(!shown, view.isControllerVisible());
    }

    /** The viewer on a clip that is gone when the player opens it, so that no decoding starts. */
    private VideoViewNEWActivity videoWithoutDecoding(String name) throws Exception {
        AlbumViewerActivity album = album("a.jpg", name);
        new File(dir, name).delete();
        VideoViewNEWActivity activity = open(album, name);
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        long limit = System.currentTimeMillis() + 10000;
        while (player.getPlayerError() == null && System.currentTimeMillis() < limit) {
            Thread.sleep(20);
            idle();
        }
        return activity;
    }

    @Test
    public void videoDragSetsVolumeAndLockHidesTheControls() throws Exception {
        VideoViewNEWActivity activity = videoWithoutDecoding("b.mp4");
        PlayerView view = activity.findViewById(R.id.playerView);
        View overlay = view.getOverlayFrameLayout();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts from zero so any rise is the drag's effect.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Dragging at 90 % of the width, from 90 % to 10 % of the height, is an upward drag on the
        // right side, which raises the volume.
        float x = overlay.getWidth() * 0.9f, h = overlay.getHeight();
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.9f, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, h * 0.6f, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, h * 0.1f, 0));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.volumeLayout).getVisibility());
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, h * 0.1f, 0));
        // The volume panel shows only while the finger is down.
        assertEquals(View.GONE, activity.findViewById(R.id.volumeLayout).getVisibility());

        activity.findViewById(R.id.ivLock).performClick();
        // Locking turns the controller off; unlocking turns it back on.
        assertFalse(view.getUseController());
        activity.findViewById(R.id.ivUnlock).performClick();
        assertTrue(view.getUseController());
    }

    @Test
    public void videoUnhideRestoresThroughTheChooserAndCloses() throws Exception {
        shadowOf(app).grantPermissions(AppUtils.getStoragePermissions());
        VideoViewNEWActivity activity = videoWithoutDecoding("b.mp4");
        // Writes the clip again, since videoWithoutDecoding deleted it, so unhide has a file to
        // move.
        file("b.mp4", "b.mp4");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.btnUnhide, 0);
        positive(ShadowDialog.getLatestDialog()).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((ListView) chooser.findViewById(R.id.lvDirs)).performItemClick(null, 0, 0);
        idle();
        assertFalse(chooser.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Calculator/b.mp4");
        assertTrue(restored.exists());
        assertFalse(new File(dir, "b.mp4").exists());
        assertTrue(activity.isFinishing());
    }

    /**
     * Polls for up to 10 s of real time and returns the moment the page was reached, so gaps
     * between advances can be measured.
     */
    private static long waitForPage(ViewPager pager, int page) throws InterruptedException {
        long limit = System.currentTimeMillis() + 10000;
        while (pager.getCurrentItem() != page && System.currentTimeMillis() < limit) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(page, pager.getCurrentItem());
        return System.currentTimeMillis();
    }

    @Test
    public void slideshowAdvancesOnePageEveryIntervalSeconds() throws Exception {
        // Interval in seconds, read from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("interval", 2).commit();
        long start = System.currentTimeMillis();
        ImageViewerActivity activity = images(0, true);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        long first = waitForPage(pager, 1);
        assertTrue(first - start >= 2000);
        // The second step is allowed 1.5 s rather than 2 s.
        assertTrue(waitForPage(pager, 2) - first >= 1500);
        activity.findViewById(R.id.slide).performClick();
        // The slide button stops a running slideshow.
        assertFalse(activity.isSlideshowRunning);
    }

    @Test
    public void edgeSwipeFinishesTheViewer() throws Exception {
        ImageViewerActivity activity = images(0, false);
        idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Falls back to the first child if no SmartSwipeWrapper is found among the decor's
        // children.
        View wrapper = decor.getChildAt(0);
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SmartSwipeWrapper) wrapper = decor.getChildAt(i);
        }
        long t = SystemClock.uptimeMillis();
        int y = wrapper.getHeight() / 2;
        // Starts 2 px from the left edge and drags to 80 % of the width, an edge swipe that must
        // close the viewer.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, wrapper.getWidth() * 0.4f, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, wrapper.getWidth() * 0.8f, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, wrapper.getWidth() * 0.8f, y, 0));
        assertTrue(activity.isFinishing());
    }

    private MusicPlayerActivity music(int position) throws Exception {
        String[] names = {"one.mp3", "two.mp3", "three.mp3"};
        for (String name : names) {
            String path = new File(dir, name).getPath();
            // Gives every song a 60-second duration in the shadow player, so preparing succeeds
            // and seeks are clamped at 60000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // a.jpg sits between the songs; position indexes only the three songs.
        return open(album("one.mp3", "a.jpg", "two.mp3", "three.mp3"), names[position]);
    }

    private static void tap(MusicPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        // One second of looper time lets posted playback updates run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static String title(MusicPlayerActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void musicPlaysFromPositionAndStepsWithWrapAround() throws Exception {
        MusicPlayerActivity activity = music(2);
        assertEquals("three.mp3", title(activity));
        assertTrue(activity.mediaPlayer.isPlaying());
        tap(activity, R.id.btnNext);
        // Next from the last song wraps to 0, and previous from 0 wraps to 2.
        assertEquals(0, activity.currentIndex);
        assertEquals("one.mp3", title(activity));
        tap(activity, R.id.btnPrevious);
        assertEquals(2, activity.currentIndex);
        // Play while playing pauses.
        tap(activity, R.id.btnPlay);
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void shuffleCanPickTheLastSongAndRepeatReplays() throws Exception {
        MusicPlayerActivity activity = music(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_shuffle));
        // A Random whose nextInt always returns bound − 1, so shuffle always picks the last song.
        activity.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        };
        tap(activity, R.id.btnNext);
        assertEquals(2, activity.currentIndex);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_repeat));
        // With repeat on, completion replays the same song.
        activity.onCompletion(activity.mediaPlayer);
        assertEquals(2, activity.currentIndex);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_repeat));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_shuffle));
        // With repeat and shuffle both off, completion steps 2 to 0, wrapping.
        activity.onCompletion(activity.mediaPlayer);
        assertEquals(0, activity.currentIndex);
    }

    @Test
    public void seekButtonsMoveTenSeconds() throws Exception {
        MusicPlayerActivity activity = music(0);
        // Paused so the position stays where the seeks put it.
        activity.mediaPlayer.pause();
        activity.mediaPlayer.seekTo(55000);
        idle();
        tap(activity, R.id.btnForward);
        // Forward 10 s from 55000 stops at the 60000 duration.
        assertEquals(60000, activity.mediaPlayer.getCurrentPosition());
        activity.mediaPlayer.seekTo(4000);
        idle();
        tap(activity, R.id.btnBackward);
        // Back 10 s from 4000 stops at 0.
        assertEquals(0, activity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void noteIsCreatedEditedAndSaved() throws Exception {
        AlbumViewerActivity album = album();
        album.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_note));
        ViewNoteActivity activity = started(album);
        File noteFile = new File(activity.getIntent().getStringExtra("filePath"));
        // Adding a note creates its file before anything is typed.
        assertTrue(noteFile.exists());
        ((EditText) activity.findViewById(R.id.etText)).setText("milk");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(activity.isFinishing());
        assertEquals("milk", new String(Files.readAllBytes(noteFile.toPath())));

        ViewNoteActivity again = open(album(noteFile.getName()), noteFile.getName());
        assertEquals(noteFile.getName().replace(".txt", ""), again.getSupportActionBar().getTitle().toString());
        // Reopening titles the note without ".txt" and shows its text with a trailing newline.
        assertEquals("milk\n", ((EditText) again.findViewById(R.id.etText)).getText().toString());
    }

    @Test
    public void noteThatCannotBeWrittenStaysOpenWithItsText() throws Exception {
        AlbumViewerActivity album = album();
        album.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_note));
        ViewNoteActivity activity = started(album);
        // Removing the file and its folder makes the save fail.
        assertTrue(new File(activity.getIntent().getStringExtra("filePath")).delete() && dir.delete());
        ((EditText) activity.findViewById(R.id.etText)).setText("milk");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // A failed save keeps the screen open with the typed text.
        assertFalse(activity.isFinishing());
        assertEquals("milk", ((EditText) activity.findViewById(R.id.etText)).getText().toString());
    }

    @Test
    public void emptyNoteIsRefused() throws Exception {
        ViewNoteActivity activity = open(album("old.txt"), "old.txt");
        File noteFile = new File(dir, "old.txt");
        ((EditText) activity.findViewById(R.id.etText)).setText("");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertFalse(activity.isFinishing());
        // Saving empty text leaves the file's earlier content, its own name, unchanged.
        assertEquals("old.txt", new String(Files.readAllBytes(noteFile.toPath())));
    }
}
