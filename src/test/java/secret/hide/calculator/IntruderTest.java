/*
 * Covers the intruder-photo feature: the database rows, the list reached from the app-lock
 * settings, the full-screen view that deletes or copies one photo, the intruder settings, and the
 * lock screen taking a front-camera photo after wrong tries. selfie() writes a small file under
 * selfieVault and returns its path, which the database also uses as the key for deletion. times()
 * binds every adapter row and joins the shown times with semicolons, so the row order can be
 * compared as one string. Dialog helpers come from SettingsTest.
 */
package secret.hide.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import app.gallery.IntruderAdapter;
import database.IntruderPhotoDatabase;
import secret.applock.AppLockActivity;
import secret.applock.ApplockSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class IntruderTest {
    private Context app;
    private SharedPreferences prefs;
    private IntruderPhotoDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Opened on the same application context that the activities use, so rows added here show
        // up on their screens.
        db = new IntruderPhotoDatabase(app);
    }

    private String selfie(String name) throws IOException {
        // mkdirs creates selfieVault on first use; the three bytes only need to exist as a file.
        File file = new File(app.getFilesDir(), "selfieVault/" + name + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file.getPath();
    }

    /** The time text the adapter shows in each row, top first. */
    private static String times(RecyclerView.Adapter adapter) {
        StringBuilder rows = new StringBuilder();
        // The parent carries AppTheme so that the rows inflate under the app theme.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder of view type 0 is created for each position and then bound to it.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, i);
            rows.append(((TextView) holder.itemView.findViewById(R.id.tvTime)).getText()).append(';');
        }
        return rows.toString();
    }

    private AppIntruderActivity openList() {
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_intruder).performClick();
        // The row's own intent is reused, so any extras it carries reach the list.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(AppIntruderActivity.class, intent).setup().get();
    }

    @Test
    public void databaseAddsListsOldestFirstAndDeletes() throws IOException {
        String first = selfie("a");
        // getAll returns rows in insertion order, oldest first, and deleteEntry removes the row
        // whose path matches.
        db.addPhoto(first, "2024-01-01 10_00_00", "Mail");
        db.addPhoto(selfie("b"), "2024-01-02 10_00_00", "Photos");
        assertEquals("2024-01-01 10_00_00;2024-01-02 10_00_00;", times(new IntruderAdapter(app, db.getAll())));
        db.deleteEntry(first);
        assertEquals("2024-01-02 10_00_00;", times(new IntruderAdapter(app, db.getAll())));
    }

    @Test
    public void listShowsNewestFirstAndClearsTheNewMark() throws IOException {
        db.addPhoto(selfie("a"), "t1", "Mail");
        db.addPhoto(selfie("b"), "t2", "Photos");
        prefs.edit().putBoolean("isNew", true).commit();
        AppIntruderActivity list = openList();
        // The list screen reverses that order, newest first; with rows present the llDemo empty
        // view is hidden, and opening the list clears isNew.
        assertEquals("t2;t1;", times(((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter()));
        assertEquals(View.GONE, list.findViewById(R.id.llDemo).getVisibility());
        assertFalse(prefs.getBoolean("isNew", true));
        // The settings menu item opens IntruderSettingActivity.
        shadowOf(list).clickMenuItem(R.id.action_settings);
        assertEquals(IntruderSettingActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        assertEquals(View.VISIBLE, openList().findViewById(R.id.llDemo).getVisibility());
    }

    private ExpandIntruderActivity expand(String path) {
        // Supplies the extras this screen reads: path, time, app name and row position 0.
        Intent intent = new Intent(app, ExpandIntruderActivity.class)
                .putExtra("path", path).putExtra("time", "t1").putExtra("appName", "Mail").putExtra("pos", 0);
        return Robolectric.buildActivity(ExpandIntruderActivity.class, intent).setup().get();
    }

    @Test
    public void expandShowsTimeAndAppAndDeletesRowAndFile() throws IOException {
        String path = selfie("a");
        db.addPhoto(path, "t1", "Mail");
        AppIntruderActivity list = openList();
        ExpandIntruderActivity selfie = expand(path);
        assertEquals("t1", ((TextView) selfie.findViewById(R.id.tvTime)).getText().toString());
        // The app-name line is text_this_guy, a space, the app name and a period.
        assertEquals(app.getString(R.string.text_this_guy) + " Mail.",
                ((TextView) selfie.findViewById(R.id.tvAppName)).getText().toString());
        // Delete asks for confirmation; the positive button must remove the file and the row, make
        // the open list show its empty view and finish the photo screen.
        shadowOf(selfie).clickMenuItem(R.id.action_delete);
        SettingsTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirmation before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertTrue(db.getAll().isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.llDemo).getVisibility());
        assertTrue(selfie.isFinishing());
    }

    @Test
    public void savedSelfieIsCopiedIntoTheChosenFolder() throws IOException {
        String path = selfie("a");
        File folder = new File(app.getFilesDir(), "vault/Pictures");
        folder.mkdirs();
        // onFolderChosen copies the photo into the folder under its own name and keeps the
        // original file.
        expand(path).onFolderChosen(folder.getPath());
        assertTrue(new File(folder, "a.jpg").exists());
        assertTrue(new File(path).exists());
    }

    @Test
    public void intruderSettingsSaveTheirChoices() {
        IntruderSettingActivity activity = Robolectric.buildActivity(IntruderSettingActivity.class).setup().get();
        // Selfies are on by default, so the screen asks for the camera they need.
        assertEquals(android.Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Each tap flips a switch that starts on, so both end up false, and the description joins
        // the on text with the off word.
        activity.findViewById(R.id.rlEnable).performClick();
        activity.findViewById(R.id.rlSound).performClick();
        assertFalse(prefs.getBoolean("isSelfie", true));
        assertFalse(prefs.getBoolean("isSelfieSound", true));
        assertEquals(app.getString(R.string.descr_intruder_on) + " " + app.getString(R.string.off),
                ((TextView) activity.findViewById(R.id.tvIntruder)).getText().toString());
        activity.findViewById(R.id.rl_tryCount).performClick();
        // Item 4 of the try-count dialog stores 5 over the default of 3, and the row then reads 5
        // times.
        SettingsTest.clickItem(SettingsTest.latestDialog(), 4);
        assertEquals(5, prefs.getInt("tryCount", 3));
        assertEquals("5 times", ((TextView) activity.findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void lastAllowedWrongTryTakesAFrontCameraSelfie() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front, so an opened id of 1 shows the front
        // camera was chosen.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // With tryCount 2, the first wrong try adds no camera fragment and the second one does.
        prefs.edit().putInt("tryCount", 2).commit();
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        lock.takeSelfie();
        assertNull(lock.findViewById(R.id.KutCameraFragment));
        lock.takeSelfie();
        assertNotNull(lock.findViewById(R.id.KutCameraFragment));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 8x8 JPEG is made so that the callback receives decodable data.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // pictureCallback is private, so reflection fetches it and it is called with the bytes, as
        // the camera would call it.
        Field callback = AppLockActivity.class.getDeclaredField("pictureCallback");
        callback.setAccessible(true);
        ((Camera.PictureCallback) callback.get(lock)).onPictureTaken(jpeg.toByteArray(), null);
        // The save completes later, so the loop polls up to 300 times at 10 ms, idling the looper
        // each round, until isNew is set.
        for (int i = 0; i < 300 && !prefs.getBoolean("isNew", false); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefs.getBoolean("isNew", false));
        // The result must be exactly one database row and one file in selfieVault.
        assertEquals(1, db.getAll().size());
        assertEquals(1, new File(app.getFilesDir(), "selfieVault").list().length);
    }
}
