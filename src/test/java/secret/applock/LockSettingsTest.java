/*
 * Drives the app-lock settings screen and the screens it opens, and checks each choice by what it
 * leaves behind: default shared preferences, sent broadcasts, scheduled alarms, started intents
 * and written files. Every test begins from settings(). follow() taps a row, asserts which
 * activity the row launched and builds that activity from the very same intent, so its extras
 * arrive. Dialog choices go through pickDialogItem, and background work is waited out with await;
 * both drain the main looper so that posted callbacks run before any assertion. setUp writes
 * hideAd and resets the static external-activity flag that the troubleshooting tests change.
 */
package secret.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.gallery.BackgroundItem;
import app.vault.dialog.AppUtils;
import secret.hide.calculator.AppLockPolicy;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;
import vendor.LocalVendorServer;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // hideAd is written before any activity is built, so every screen here starts with it set;
        // commit rather than apply makes the write visible at once.
        prefs.edit().putBoolean("hideAd", true).commit();
        // AppLockPolicy keeps the external-activity allowance in static state, which would
        // otherwise carry over from an earlier test that set it.
        AppLockPolicy.resetExternalActivity();
    }

    private ApplockSettingActivity settings() {
        // setup() drives the activity through create, start and resume, so row views and their
        // listeners exist when the tests click them.
        return Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
    }

    /** Taps a row of the settings screen and opens the screen it starts. */
    private <T extends Activity> T follow(Activity from, int rowId, Class<T> expected) {
        from.findViewById(rowId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with a NullPointerException when the tap started nothing, and with a mismatch when
        // it started a different screen.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from next keeps the launching intent's action and extras, as a real launch
        // would.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void pickDialogItem(int position) {
        // The newest dialog is the one the tap opened; the cast requires it to be an androidx
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // performItemClick sends the click to the list's item listener, with position used as both
        // the position and the id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling the main looper runs whatever the listener posted, such as the dismissal, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with a 25 ms sleep, about ten seconds in all, and idles the main
        // looper each round so that results posted back from worker threads get delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This final check turns a timeout into a failure rather than a silent pass.
        assertTrue(done.getAsBoolean());
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast the application has sent during this test, so neither order nor
        // repeats matter.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void switchesAndRelockModeAreSaved() {
        ApplockSettingActivity activity = settings();
        // Sound starts on and vibration off, so one tap flips each; the asserts read with the
        // opposite defaults, so a key that was never written also fails.
        activity.findViewById(R.id.rlSound).performClick();
        activity.findViewById(R.id.rlVib).performClick();
        assertFalse(prefs.getBoolean("sound_flag_app", true));
        assertTrue(prefs.getBoolean("vib_flag_app", false));

        activity.findViewById(R.id.rlRelock).performClick();
        // Item 0 of the relock dialog is the immediate mode: it must set the flag, change the row
        // text and announce the change with the settings-update broadcast.
        pickDialogItem(0);
        assertTrue(prefs.getBoolean("immediately", false));
        assertEquals(app.getString(R.string.descr_immediately), ((TextView) activity.findViewById(R.id.tvImmediately)).getText().toString());
        assertTrue(broadcastSent(AppUtils.updateSettingsAction));
    }

    @Test
    public void freezeSetsAlarmWhichEndsItAndRestartsTheService() {
        ApplockSettingActivity activity = settings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Read before the tap so that the alarm time can be bounded on both sides.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.rlFreeze).performClick();
        // Item 2 freezes the lock: isFrozen is set, startApplock is cleared and the running
        // service is asked by broadcast to stop.
        pickDialogItem(2);
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertFalse(prefs.getBoolean("startApplock", true));
        assertTrue(broadcastSent(AppUtils.secretStopSelfAction));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger must be 10800000 ms after the tap; since the tap happened between before and
        // now, it must fall within before + 10800000 and now + 10800000.
        assertTrue(alarm.triggerAtTime >= before + 10800000L && alarm.triggerAtTime <= System.currentTimeMillis() + 10800000L);

        // Handing the pending intent's saved intent to the receiver plays the alarm firing; the
        // receiver must undo the freeze and start MyAppLockService again.
        new AlarmReciever().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(MyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Item 1 queues a new alarm, and item 0 then cancels it and clears the freeze, so no alarm
        // is left pending.
        activity.findViewById(R.id.rlFreeze).performClick();
        pickDialogItem(1);
        assertNotNull(alarms.peekNextScheduledAlarm());
        activity.findViewById(R.id.rlFreeze).performClick();
        pickDialogItem(0);
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(prefs.getBoolean("isFrozen", true));
    }

    @Test
    public void themePickSavesThemeAndItsBackground() throws Exception {
        ThemesActivity themes = follow(settings(), R.id.rl_lock_themes, ThemesActivity.class);
        GridView grid = themes.findViewById(R.id.gridView1);
        // Six themes are offered; the star theme's index is found by its thumbnail path, so the
        // test does not depend on their order.
        assertEquals(6, grid.getAdapter().getCount());
        int star = -1;
        for (int i = 0; i < 6; i++)
            if (((BackgroundItem) grid.getAdapter().getItem(i)).path.endsWith("themes/star_thumb.png")) star = i;
        grid.performItemClick(null, star, star);
        // Waits until bgPath appears, because the other results are only checked after that.
        await(() -> prefs.contains("bgPath"));
        assertEquals("star_thumb.png", prefs.getString("applockThemeName", null));
        assertEquals("file:///android_asset/BackGround/star0.jpg", prefs.getString("bgPath", null));
        // The chosen background is also written to lock_bg.jpg in the files directory, and that
        // file must not be empty.
        assertTrue(new File(themes.getFilesDir(), "lock_bg.jpg").length() > 0);
        assertTrue(themes.isFinishing());
        // getAppLockLayout must resolve the saved theme to the star layout.
        assertEquals(R.layout.applock_theme_star, FileUtils.getAppLockLayout(prefs));

        // With the theme name blanked, a fresh theme screen must still tick only the star row, so
        // the tick does not rest on applockThemeName alone.
        prefs.edit().putString("applockThemeName", "").commit();
        GridView again = Robolectric.buildActivity(ThemesActivity.class).setup().get().findViewById(R.id.gridView1);
        for (int i = 0; i < 6; i++) {
            View row = again.getAdapter().getView(i, null, again);
            assertEquals(i == star, row.findViewById(R.id.iv_tick).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void wallpaperTapDownloadsItAndReturnsItsPath() throws Exception {
        // A five-byte temporary file serves as the wallpaper, so its saved copy can be checked by
        // length.
        File picture = File.createTempFile("blue", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4, 5});
        // try-with-resources closes the local server when the test ends, even on failure.
        try (LocalVendorServer server = new LocalVendorServer().useAsVendor()) {
            String base = server.baseUrl();
            // The list reply points both URLs at this server, but only the full image is served,
            // because the tap downloads that one.
            server.serve("/wallpapers/getlist_from_category.php", "{\"success\":1,\"wallpapers\":[{\"imageurl\":\""
                    + base + "/wallpapers/blue.jpg\",\"thumburl\":\"" + base + "/wallpapers/blue_thumb.jpg\"}]}")
                    .serve("/wallpapers/blue.jpg", picture);
            // Only checks that the background row opens BackgroundsActivity; that instance is
            // finished straight away.
            follow(settings(), R.id.rl_background, BackgroundsActivity.class).finish();

            // Launched with fromLock set to true, where a tap saves the image and returns its
            // path.
            BackgroundsActivity activity = Robolectric.buildActivity(BackgroundsActivity.class,
                    new Intent(app, BackgroundsActivity.class).putExtra("fromLock", true)).setup().get();
            GridView grid = activity.findViewById(R.id.gridView1);
            // Waits for the grid to get an adapter before tapping its first item.
            await(() -> grid.getAdapter() != null);
            grid.performItemClick(null, 0, 0);
            await(activity::isFinishing);

            // The download goes to files/BackGround under the file name from the image URL,
            // blue.jpg, and keeps all five bytes.
            File saved = new File(new File(app.getFilesDir(), "BackGround"), "blue.jpg");
            assertTrue(saved.exists());
            assertEquals(5, saved.length());
            assertEquals(saved.getPath(), prefs.getString("bgPath", null));
            // The activity's result must be RESULT_OK, carrying the same path under newPath.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(saved.getPath(), shadowOf(activity).getResultIntent().getStringExtra("newPath"));
        }
    }

    @Test
    public void refusedOrUnreachableWallpaperListSaysSo() throws Exception {
        // Kept after the server closes, so a later request goes to an address that no longer
        // answers.
        String unreachable;
        try (LocalVendorServer server = new LocalVendorServer().useAsVendor()) {
            unreachable = server.baseUrl();
            // A reply with success 0 is a refused list, which must bring up the empty view.
            server.serve("/wallpapers/getlist_from_category.php", "{\"success\":0}");
            BackgroundsActivity refused = Robolectric.buildActivity(BackgroundsActivity.class).setup().get();
            await(() -> refused.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        }
        // The second screen is pointed at the closed server, so its request fails and it must show
        // the same empty view.
        System.setProperty(LocalVendorServer.BASE_URL_PROPERTY, unreachable);
        try {
            BackgroundsActivity failed = Robolectric.buildActivity(BackgroundsActivity.class).setup().get();
            await(() -> failed.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        } finally {
            // Cleared in finally so that a failure here does not leave later tests pointing at a
            // dead address.
            System.clearProperty(LocalVendorServer.BASE_URL_PROPERTY);
        }
    }

    @Test
    public void withoutNetworkTheWallpaperScreenSaysSo() {
        // With every network removed, the empty view must show at once, without waiting, and the
        // BackGround folder must still be created.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        BackgroundsActivity activity = Robolectric.buildActivity(BackgroundsActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
        assertTrue(new File(app.getFilesDir(), "BackGround").isDirectory());
    }

    @Test
    public void soundPickIsSavedAndPlayed() {
        ApplockSettingActivity settings = settings();
        ViewSoundsActivity sounds = follow(settings, R.id.flUnlock, ViewSoundsActivity.class);
        ListView list = sounds.findViewById(R.id.listView1);
        // The unlock list holds 11 sounds.
        assertEquals(11, list.getCount());
        list.performItemClick(null, 3, 3);
        // Reporting the load of unlock3 completes the pending sound; it must then have been played
        // and also stored as the unlock sound.
        shadowOf(sounds.soundPool).notifyResourceLoaded(R.raw.unlock3, true);
        assertTrue(shadowOf(sounds.soundPool).wasResourcePlayed(R.raw.unlock3));
        assertEquals(R.raw.unlock3, FileUtils.getUnlockSound(prefs));

        ViewSoundsActivity clicks = follow(settings, R.id.flKeypad, ViewSoundsActivity.class);
        ListView clickList = clicks.findViewById(R.id.listView1);
        // Before any pick, the keypad list checks position 6 as the current click sound.
        assertEquals(6, clickList.getCheckedItemPosition());
        clickList.performItemClick(null, 2, 2);
        assertEquals(R.raw.click2, FileUtils.getClickSound(prefs));
    }

    @Test
    public void troubleshootingOpensBatteryAndVendorAutostartSettings() {
        // lockedPackages is static, so it is set here and the removal and return of the settings
        // package can be checked.
        MyAppLockService.lockedPackages = new HashSet<>(List.of("com.android.settings"));
        // The manufacturer decides which autostart screen the row opens.
        ShadowBuild.setManufacturer("Xiaomi");
        TroubleShootingActivity activity = follow(settings(), R.id.rlTroubleshoot, TroubleShootingActivity.class);
        activity.findViewById(R.id.rl_batery).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // While the battery screen is open, external activities are allowed and the settings
        // package is taken out of the locked set.
        assertTrue(AppLockPolicy.isExternalActivityAllowed());
        assertFalse(MyAppLockService.lockedPackages.contains("com.android.settings"));
        // Coming back, onResume withdraws the allowance and puts the settings package back into
        // the locked set.
        activity.onResume();
        assertFalse(AppLockPolicy.isExternalActivityAllowed());
        assertTrue(MyAppLockService.lockedPackages.contains("com.android.settings"));

        activity.findViewById(R.id.rl_autostart).performClick();
        ComponentName vendor = shadowOf(activity).getNextStartedActivity().getComponent();
        // For this manufacturer the row launches an explicit component, whose package is checked.
        assertEquals("com.miui.securitycenter", vendor.getPackageName());
    }

    @Test
    public void eachSettingsScreenShowsItsOwnTitle() {
        ApplockSettingActivity settings = settings();
        // Each screen's action bar must show its own string; the repeated follow calls reuse one
        // settings activity, and each call takes the next started intent from its queue.
        assertEquals(app.getString(R.string.applock_settings), settings.getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.lock_themes), follow(settings, R.id.rl_lock_themes, ThemesActivity.class).getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.lock_background), follow(settings, R.id.rl_background, BackgroundsActivity.class).getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.lock_sound), follow(settings, R.id.flKeypad, ViewSoundsActivity.class).getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.troubleshooting), follow(settings, R.id.rlTroubleshoot, TroubleShootingActivity.class).getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.autostart_title), Robolectric.buildActivity(AutostartActivity.class).setup().get().getSupportActionBar().getTitle());
    }

    @Test
    public void realmeGetsTheAutostartGuideAndOthersNoRow() {
        ShadowBuild.setManufacturer("realme");
        TroubleShootingActivity activity = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        activity.findViewById(R.id.rl_autostart).performClick();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        // For this manufacturer the row opens a screen whose intent carries isRealme.
        assertTrue(guide.getBooleanExtra("isRealme", false));
        AutostartActivity autostart = Robolectric.buildActivity(AutostartActivity.class, guide).setup().get();
        // Built from that intent, AutostartActivity shows the auto-launch text; its button opens
        // the app-details settings and allows the external activity.
        assertEquals(app.getString(R.string.allow_auto_launch), ((TextView) autostart.findViewById(R.id.tvDescription)).getText().toString());
        autostart.findViewById(R.id.btnSettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(autostart).getNextStartedActivity().getAction());
        assertTrue(AppLockPolicy.isExternalActivityAllowed());

        ShadowBuild.setManufacturer("Google");
        TroubleShootingActivity plain = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        // For any other manufacturer the autostart row is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.rl_autostart).getVisibility());
    }
}
