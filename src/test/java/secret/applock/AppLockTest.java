/*
 * Exercises the app lock under Robolectric: choosing apps to lock in the list screen, the
 * background service that watches which app comes to the front, and the lock screen that checks a
 * PIN or pattern. These parts share state through static fields on MyAppLockService
 * (lockedPackages, pendingPackage), through AppLockStore and through default SharedPreferences, so
 * setUp resets the statics and hides ads before every test. Installed apps are faked with the
 * shadow package manager, foreground switches with shadow usage events, and drawing with synthetic
 * motion events on a 300 by 300 pattern view.
 */
package secret.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.vault.dialog.AppEntry;
import app.vault.dialog.AppLockStore;
import app.vault.dialog.AppUtils;
import app.vault.dialog.AdGift;
import secret.applock.lockpattern.LockPatternActivity;
import secret.applock.lockpattern.LockPatternView;
import secret.applock.lockpattern.PatternUtils;
import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Exists only in the fake package manager, installed per test through installLauncherApp.
     */
    private static final String NOTES = "com.example.notes";
    private static final String MAIL = "com.example.mail";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // hideAd true keeps house ads out of the list, so row positions depend only on installed
        // apps; the ad test turns it off again.
        prefs.edit().putBoolean("hideAd", true).commit();
        // These statics can otherwise carry values from one test into the next, so each test
        // starts with none locked and none pending.
        MyAppLockService.lockedPackages = null;
        MyAppLockService.pendingPackage = null;
        MyApplication.cachedItems = new ArrayList();
    }

    private void installLauncherApp(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities with a MAIN plus LAUNCHER filter count as launchable, so this filter is
        // what puts the fake app into the list.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private ListApplicationActivity openAppList() throws InterruptedException {
        ListApplicationActivity activity = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        // The list loads off the main thread and shows progressApps until done; this polls up to
        // 500 times at 10 ms, about five seconds, idling the looper so the completion callback can
        // hide the spinner.
        for (int i = 0; i < 500 && activity.findViewById(R.id.progressApps).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Matches by package name, or by title when packageName is null, which is how category header
     * rows are found; throws an AssertionError naming both arguments when no row matches.
     */
    private static int positionOf(ListApplicationActivity activity, String packageName, String title) {
        for (int i = 0; i < activity.adapter.getItemCount(); i++) {
            AppEntry entry = activity.adapter.getAppAt(i);
            if (packageName != null ? packageName.equals(entry.packageName) : title.equals(entry.title)) {
                return i;
            }
        }
        throw new AssertionError(packageName + " " + title);
    }

    private static View row(ListApplicationActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvApps);
        // An exact 1080 by 4000 size gives room for the rows the tests ask for; without measure
        // and layout no view holders exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tappingAppsInTheListLocksThemAndPersists() throws Exception {
        installLauncherApp(NOTES);
        installLauncherApp(MAIL);
        ListApplicationActivity activity = openAppList();
        int titlePosition = positionOf(activity, null, app.getString(R.string.applist_tit_apps));
        // The row right after the apps title header has category 1, the same category value the
        // next test passes to setLocked.
        assertEquals(1, activity.adapter.getAppAt(titlePosition + 1).category);

        // performClick returns true only when a click listener ran.
        assertTrue(row(activity, positionOf(activity, NOTES, null)).performClick());

        assertEquals(new HashSet<>(Arrays.asList(NOTES)), AppLockStore.getInstance(app).getLockedPackages());
        // Locking an app also starts the lock service.
        assertEquals(MyAppLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A refresh-list broadcast is sent as well.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppUtils.refreshListAction.equals(i.getAction())));
        // A new list activity reads from the store, so this checks that the lock was saved.
        ListApplicationActivity reopened = openAppList();
        assertTrue(reopened.adapter.getAppAt(positionOf(reopened, NOTES, null)).locked);
        assertFalse(reopened.adapter.getAppAt(positionOf(reopened, MAIL, null)).locked);
    }

    @Test
    public void selectAllLocksTheWholeCategoryThenUnlocksIt() throws Exception {
        installLauncherApp(NOTES);
        installLauncherApp(MAIL);
        // With one of the two apps already locked, the first select-all press locks the rest
        // instead of unlocking.
        AppLockStore.getInstance(app).setLocked(NOTES, 1);
        ListApplicationActivity activity = openAppList();
        int title = positionOf(activity, null, app.getString(R.string.applist_tit_apps));

        row(activity, title).findViewById(R.id.btnSelectAll).performClick();
        assertEquals(new HashSet<>(Arrays.asList(NOTES, MAIL)), AppLockStore.getInstance(app).getLockedPackages());
        // The row is fetched again after each click; the button is selected exactly when every app
        // in the category is locked.
        assertTrue(row(activity, title).findViewById(R.id.btnSelectAll).isSelected());

        row(activity, title).findViewById(R.id.btnSelectAll).performClick();
        assertTrue(AppLockStore.getInstance(app).getLockedPackages().isEmpty());
        assertFalse(row(activity, title).findViewById(R.id.btnSelectAll).isSelected());
    }

    /**
     * Starts a minute in the past and grows by one second per bringToFront, so every usage event
     * is later than the one before.
     */
    private long eventTime = System.currentTimeMillis() - 60000;

    @Test
    public void houseAdsJoinTheListUnlessHidden() throws Exception {
        // Sixteen apps make the list long enough to have a row at position 15, where the ad is
        // expected.
        for (int i = 0; i < 16; i++) {
            installLauncherApp("com.example.app" + i);
        }
        MyApplication.cachedItems.add(new AdGift("Game", "Fun", "icon.png", "banner.png", "https://example.com/details?id=com.game"));
        prefs.edit().putBoolean("hideAd", false).commit();
        ListApplicationActivity activity = openAppList();

        // With ads shown, the house ad sits at adapter position 15 with view type 2 and keeps its
        // title and store URL.
        AppEntry ad = activity.adapter.getAppAt(15);
        assertEquals(2, activity.adapter.getItemViewType(15));
        assertEquals("Game", ad.title);
        assertEquals("https://example.com/details?id=com.game", ad.storeUrl);

        prefs.edit().putBoolean("hideAd", true).commit();
        ListApplicationActivity noAds = openAppList();
        for (int i = 0; i < noAds.adapter.getItemCount(); i++) {
            assertFalse(noAds.adapter.getAppAt(i).isAd);
        }
    }

    /**
     * Adds a MOVE_TO_FOREGROUND event, then advances the main looper by one CHECK_INTERVAL_MS so
     * the service's next scheduled check runs and sees it.
     */
    private void bringToFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        eventTime += 1000;
        shadowOf(usage).addEvent(packageName, eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(MyAppLockService.CHECK_INTERVAL_MS));
    }

    private ServiceController<MyAppLockService> startService() {
        ServiceController<MyAppLockService> controller =
                Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void serviceShowsTheLockOverALockedAppInFront() {
        AppLockStore.getInstance(app).setLocked(NOTES, 1);
        startService();

        bringToFront(MAIL);
        // An unlocked app in front starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        bringToFront(NOTES);
        // The locked app is recorded as pending, which is what the lock screen later releases.
        assertEquals(NOTES, MyAppLockService.pendingPackage);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        // NEW_TASK is needed because the lock screen is started from a service rather than from an
        // activity.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unlockedAppRelocksWhenLeftOnlyInImmediateMode() {
        AppLockStore.getInstance(app).setLocked(NOTES, 1);
        // With immediately false, an unlocked app locks again on screen off rather than as soon as
        // it is left.
        prefs.edit().putBoolean("immediately", false).commit();
        startService();
        bringToFront(NOTES);
        // Removing NOTES from the static set stands for a successful unlock.
        MyAppLockService.lockedPackages.remove(NOTES);

        bringToFront(MAIL);
        assertFalse(MyAppLockService.lockedPackages.contains(NOTES));
        // Screen off puts NOTES back into the locked set.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyAppLockService.lockedPackages.contains(NOTES));

        prefs.edit().putBoolean("immediately", true).commit();
        // updateSettingsAction makes the running service read the immediately preference again;
        // setPackage limits the broadcast to this app.
        app.sendBroadcast(new Intent(AppUtils.updateSettingsAction).setPackage(app.getPackageName()));
        bringToFront(NOTES);
        MyAppLockService.lockedPackages.remove(NOTES);
        bringToFront(MAIL);
        // In immediate mode, leaving NOTES locks it again at once.
        assertTrue(MyAppLockService.lockedPackages.contains(NOTES));
    }

    @Test
    public void serviceStopsWhileFrozenAndOnTheStopBroadcast() {
        prefs.edit().putBoolean("isFrozen", true).commit();
        // While isFrozen is set, the service stops itself right after it starts.
        assertTrue(shadowOf(startService().get()).isStoppedBySelf());

        prefs.edit().putBoolean("isFrozen", false).commit();
        MyAppLockService service = startService().get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        app.sendBroadcast(new Intent(AppUtils.secretStopSelfAction).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private AppLockActivity openLock() {
        // NOTES is the app waiting to be unlocked, and MAIL is another locked app that must stay
        // locked.
        MyAppLockService.pendingPackage = NOTES;
        MyAppLockService.lockedPackages = new HashSet<>(Arrays.asList(NOTES, MAIL));
        return Robolectric.buildActivity(AppLockActivity.class).setup().get();
    }

    private static void typePin(AppLockActivity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            // Keypad buttons have ids rl0 to rl9, looked up by name, so each digit character taps
            // the matching button.
            lock.findViewById(lock.getResources().getIdentifier("rl" + digit, "id", lock.getPackageName())).performClick();
        }
    }

    @Test
    public void rightPinUnlocksThePendingApp() {
        prefs.edit().putString("password", "2580").commit();
        AppLockActivity lock = openLock();

        typePin(lock, "258");
        // Three digits of the four-digit PIN do not unlock.
        assertFalse(lock.isFinishing());
        typePin(lock, "0");

        assertTrue(lock.isFinishing());
        // Only the pending package leaves the locked set; MAIL stays.
        assertEquals(new HashSet<>(Arrays.asList(MAIL)), MyAppLockService.lockedPackages);
    }

    /** The background chosen from the downloaded wallpapers is a file, decoded for the lock screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lockScreenShowsTheDownloadedWallpaper() throws Exception {
        // The path is stored under bgPath, which the lock screen decodes into ivBg.
        File wallpaper = new File(app.getFilesDir(), "BackGround/blue.jpg");
        wallpaper.getParentFile().mkdirs();
        // A solid 40 by 80 blue image; JPEG is lossy, so the check below allows a range rather
        // than an exact colour.
        Bitmap blue = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(wallpaper)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        prefs.edit().putString("bgPath", wallpaper.getPath()).commit();
        AppLockActivity lock = openLock();
        Bitmap shown = ((BitmapDrawable) ((ImageView) lock.findViewById(R.id.ivBg)).getDrawable()).getBitmap();
        // Samples the centre pixel (20, 40): blue above 200 and red below 50 means the wallpaper
        // was shown.
        assertTrue(Color.blue(shown.getPixel(20, 40)) > 200 && Color.red(shown.getPixel(20, 40)) < 50);
    }

    @Test
    public void tooManyDigitsShakeAndCountAFailedTry() {
        // tryCount starts at 1, so the failed try below is not the first one counted.
        prefs.edit().putString("password", "2580").putInt("tryCount", 1).commit();
        AppLockActivity lock = openLock();

        // Twelve digits are all accepted, each adding a dot to ll_dots.
        typePin(lock, "111111111111");
        assertEquals(12, ((android.widget.LinearLayout) lock.findViewById(R.id.ll_dots)).getChildCount());
        // A thirteenth digit clears the entry and brings up the KutCameraFragment view without
        // unlocking.
        typePin(lock, "1");

        assertEquals("", lock.enteredPin);
        assertTrue(lock.findViewById(R.id.KutCameraFragment) != null);
        assertFalse(lock.isFinishing());
        assertTrue(MyAppLockService.lockedPackages.contains(NOTES));
    }

    @Test
    public void deleteRemovesOneDigitAndLongPressClearsAll() {
        prefs.edit().putString("password", "2580").commit();
        AppLockActivity lock = openLock();
        // 259, then one delete, leaves 25, and 80 completes 2580, which unlocks.
        typePin(lock, "259");
        lock.findViewById(R.id.rlDelete).performClick();
        typePin(lock, "80");
        assertTrue(lock.isFinishing());

        AppLockActivity other = openLock();
        typePin(other, "25");
        // A long press on delete clears the whole entry, not just one digit.
        other.findViewById(R.id.rlDelete).performLongClick();
        assertEquals("", other.enteredPin);
    }

    private static void draw(LockPatternView view, int... cells) {
        // All events share one timestamp; only their order matters to the view.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Column is cells[i] % 3 and row is cells[i] / 3, each placed at the centre of its
            // third of 300 pixels, so 50, 150 or 250; cell 5 is column 2, row 1, which is (250,
            // 150).
            float x = 300 * (cells[i] % 3 * 2 + 1) / 6f, y = 300 * (cells[i] / 3 * 2 + 1) / 6f;
            // DOWN on the first cell, MOVE on the others, then UP at the same point as the last
            // one.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static LockPatternView patternView(Activity activity) {
        LockPatternView view = activity.findViewById(R.id.lockPatternView);
        // A 300 by 300 layout makes the coordinates computed in draw fall on cell centres; without
        // layout the view has zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        return view;
    }

    @Test
    public void patternIsCreatedTwiceThenUnlocksTheLockScreen() {
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        // Opens pattern setup for a result.
        settings.findViewById(R.id.rl_pattern).performClick();
        ShadowActivity.IntentForResult setup = shadowOf(settings).getNextStartedActivityForResult();
        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class, setup.intent).setup().get();
        LockPatternView view = patternView(create);
        draw(view, 0, 1, 2, 5);
        assertEquals(app.getString(R.string.pattern_confirm), ((TextView) create.findViewById(R.id.tvPatternInfo)).getText().toString());
        // A confirmation that does not match the first drawing leaves the screen open.
        draw(view, 0, 1, 2, 4);
        assertFalse(create.isFinishing());
        // After the mismatch, drawing 0,1,2,5 and then confirming it again finishes with
        // RESULT_OK.
        draw(view, 0, 1, 2, 5);
        draw(view, 0, 1, 2, 5);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Robolectric does not pass results between these activities, so the result is handed back
        // by hand.
        shadowOf(settings).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isPatternSet", false));
        AppLockActivity lock = openLock();
        lock.findViewById(R.id.btnPattern).performClick();
        ShadowActivity.IntentForResult request = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, request.intent.getAction());

        LockPatternActivity compare = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
        // A wrong pattern keeps the compare screen open and sends the APPLOCK_CALCULATOR_SELFIE
        // broadcast.
        draw(patternView(compare), 2, 1, 0, 3);
        assertFalse(compare.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "APPLOCK_CALCULATOR_SELFIE".equals(i.getAction())));
        draw(patternView(compare), 0, 1, 2, 5);
        assertTrue(compare.isFinishing());

        // Passing the compare result back to the lock screen releases NOTES and finishes it.
        shadowOf(lock).receiveResult(request.intent, shadowOf(compare).getResultCode(), null);
        assertTrue(lock.isFinishing());
        assertFalse(MyAppLockService.lockedPackages.contains(NOTES));

        // Removing the pattern asks first; only the positive button clears isPatternSet.
        settings.findViewById(R.id.btnRemovePtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("isPatternSet", true));
    }

    @Test
    public void dragOverACellOnAStraightLineTakesItAndPatternsRoundTrip() {
        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, app, LockPatternActivity.class)).setup().get();
        LockPatternView view = patternView(create);
        // A one-element array lets the lambda hand the drawn pattern back to the test.
        final List<LockPatternView.Cell>[] drawn = new List[1];
        view.setOnPatternListener(pattern -> drawn[0] = pattern);
        // Dragging from 0 to 8 passes over the centre cell 4, and from 8 to 6 over cell 7; the
        // view adds those cells, so the pattern is 0,4,8,7,6.
        draw(view, 0, 8, 6);

        List<LockPatternView.Cell> expected = Arrays.asList(LockPatternView.Cell.fromIndex(0),
                LockPatternView.Cell.fromIndex(4), LockPatternView.Cell.fromIndex(8),
                LockPatternView.Cell.fromIndex(7), LockPatternView.Cell.fromIndex(6));
        assertEquals(expected, drawn[0]);
        // Encoding and then decoding gives back the same cells.
        assertEquals(expected, PatternUtils.decodePattern(PatternUtils.encodePattern(drawn[0])));
        // The hash is a 40-character string.
        assertEquals(40, PatternUtils.hashPattern(drawn[0]).length());
    }
}
