/*
 * Robolectric checks of SettingActivity and AdvancedSettings. The rows are driven by clicks, list
 * dialogs, sensor events, fake packages and a billing test double. Each test then checks what is
 * written to the default preferences, what the live screen shows, and what a newly built screen
 * shows after reading the same preferences back. Small helpers drain the main looper before taking
 * the latest dialog, click list rows the way a user would, and read TextView text or the next
 * started intent.
 */
package secret.hide.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import secret.applock.ApplockSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private SettingActivity settings() {
        // Every call builds a new screen through setup(), which is how the tests check what a
        // restarted screen reads back from saved preferences.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Idles first because dialogs can be shown from posted work. The cast throws if the latest
     * dialog is not an AlertDialog.
     */
    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The adapter builds the row view so the click listener gets a real view. The position is also
     * passed as the id.
     */
    static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call removes the intent it returns from the shadow's queue, so repeated calls walk
     * through started screens in order.
     */
    private Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsStartTheirScreens() {
        SettingActivity activity = settings();
        // Parallel arrays: the row at index i must start the screen at index i.
        int[] rows = {R.id.rl_changePassword, R.id.rl_fake, R.id.rl_Advanced, R.id.btnApplocksettings, R.id.rlPolicy};
        Class<?>[] screens = {SetAppPasswordActivity.class, FakePinActivity.class, AdvancedSettings.class,
                ApplockSettingActivity.class, PrivacyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(activity).getComponent().getClassName());
        }
        // Sharing goes through a chooser that wraps a SEND intent, not straight to a target.
        activity.findViewById(R.id.rl_shareApp).performClick();
        Intent share = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void upArrowClosesSettingsWithTheInterstitial() {
        SettingActivity activity = settings();
        // With bounceCount at 1 and the last ad time at 0, the up arrow is expected to both finish
        // the screen and leave a dialog showing.
        MyApplication.bounceCount = 1;
        MyApplication.lastAdTimeMillis = 0;
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recoveryReturnRefreshesTheHint() {
        SettingActivity activity = settings();
        // The hint shows while no recovery answer is stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewRecoveryOption).getVisibility());
        activity.findViewById(R.id.rl_recovery).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetEmailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("fromReset", false));
        // The answer is stored before the result is delivered, because the screen checks
        // preferences again when the result comes back. The result carries no data.
        prefs.edit().putString("answer", "blue").commit();
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewRecoveryOption).getVisibility());
    }

    @Test
    public void switchRowsSavePreferences() {
        SettingActivity activity = settings();
        activity.findViewById(R.id.rlEqual).performClick();
        activity.findViewById(R.id.rlSound).performClick();
        assertTrue(prefs.getBoolean("needEqual", false));
        assertFalse(prefs.getBoolean("calcSound", true));
        // Screenshot blocking (FLAG_SECURE) is on by default.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // An open vault screen is registered as the current instance, so turning protection off
        // must also clear the flag on that window.
        AllItemActivity.currentInstance = Robolectric.buildActivity(AllItemActivity.class).setup().get();
        activity.findViewById(R.id.rlSSProtect).performClick();
        assertFalse(prefs.getBoolean("isSSOff", true));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(0, AllItemActivity.currentInstance.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void fingerprintRowHiddenWithoutHardwareAndToastsWithoutEnrolment() {
        // With no fingerprint hardware reported, the row is GONE.
        assertEquals(View.GONE, settings().findViewById(R.id.flFingerHolder).getVisibility());
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(android.hardware.fingerprint.FingerprintManager.class)))
                .setIsHardwareDetected(true);
        SettingActivity activity = settings();
        // With hardware but no secure keyguard or enrolled print, the switch refuses with the
        // register toast and isFinger stays false.
        activity.findViewById(R.id.rlFingerMode).performClick();
        assertFalse(prefs.getBoolean("isFinger", false));
        assertEquals(app.getString(R.string.text_register_imprint), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(android.hardware.fingerprint.FingerprintManager.class)))
                .setDefaultFingerprints(1);
        // A new screen is built after the keyguard and one enrolled print are set, and now the
        // switch turns on.
        settings().findViewById(R.id.rlFingerMode).performClick();
        assertTrue(prefs.getBoolean("isFinger", false));
    }

    @Test
    public void faceDownSwitchListensUntilStopAndRunsTheAction() {
        // An accelerometer is added before the screen is built, so turning the switch on has a
        // sensor to register for.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        activity.findViewById(R.id.rlFaceDown).performClick();
        assertTrue(prefs.getBoolean("faceDown", false));
        assertEquals(1, sensors.getListeners().size());
        // A z value of -9.5, close to gravity along the negative axis, counts as face down. With
        // no action chosen, this starts a HOME intent.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, -9.5f}).build());
        assertTrue(next(activity).hasCategory(Intent.CATEGORY_HOME));
        // Stopping the screen unregisters the listener.
        controller.pause().stop();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void faceDownSwitchTurnedOffStopsListening() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SettingActivity activity = settings();
        activity.findViewById(R.id.rlFaceDown).performClick();
        assertEquals(1, sensors.getListeners().size());
        // Switching off unregisters the listener at once, without waiting for a stop.
        activity.findViewById(R.id.rlFaceDown).performClick();
        assertFalse(prefs.getBoolean("faceDown", true));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void faceDownActionPicksAnInstalledApp() throws Exception {
        // A fake installed package and a launcher ResolveInfo for it make the app appear in the
        // picker's list.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.notes";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.name = "Notes";
        shadowOf(app.getPackageManager()).installPackage(other);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(other.packageName);
        android.content.pm.ResolveInfo launcherInfo = new android.content.pm.ResolveInfo();
        launcherInfo.activityInfo = new android.content.pm.ActivityInfo();
        launcherInfo.activityInfo.packageName = other.packageName;
        launcherInfo.activityInfo.name = "org.example.notes.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherInfo);
        SettingActivity activity = settings();

        // Choice 1 is the open-app action, matching the selectedPos of 1 asserted below.
        activity.onChoiceSelected(1);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView apps = picker.findViewById(R.id.lvApp);
        // The adapter is set later by other work, so this waits up to 200 rounds of 10 ms.
        for (int i = 0; i < 200 && apps.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int position = 0;
        while (!((ApplicationInfo) apps.getAdapter().getItem(position)).packageName.equals(other.packageName)) position++;
        // A null view is enough here, because the click is handled by position.
        apps.performItemClick(null, position, position);
        assertEquals(other.packageName, prefs.getString("Package_Name", null));
        assertEquals(1, prefs.getInt("selectedPos", 0));
        // Both the live screen and a new one show "Open app: " followed by the stored app name.
        String row = "Open app: " + prefs.getString("app_name", null);
        assertEquals(row, text(activity, R.id.tvFDAction));
        assertEquals(row, text(settings(), R.id.tvFDAction));
    }

    @Test
    public void faceDownActionRefusesAnInvalidUrl() {
        SettingActivity activity = settings();
        activity.findViewById(R.id.rlFaceDownAction).performClick();
        AlertDialog choice = latestDialog();
        // Row 2 is the URL action. It is checked before the positive button confirms it.
        choice.getListView().setItemChecked(2, true);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog urlDialog = latestDialog();
        // The URL field has no known id, so it is found by searching the dialog's view tree.
        EditText input = findEditText(urlDialog.getWindow().getDecorView());
        input.setText("not a url");
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.text_invalid_url), ShadowToast.getTextOfLatestToast());
        // A rejected URL leaves selectedPos unset (the -1 default) and the dialog still open for
        // another try.
        assertEquals(-1, prefs.getInt("selectedPos", -1));
        assertTrue(urlDialog.isShowing());
        input.setText("example.com");
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://example.com", prefs.getString("URL_Name", null));
        assertEquals(2, prefs.getInt("selectedPos", 0));
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null if there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void intervalSavedInSecondsAndShownAfterRestart() {
        SettingActivity activity = settings();
        activity.findViewById(R.id.rl_interval).performClick();
        // Row 4 stores 20, as a number of seconds.
        clickItem(latestDialog(), 4);
        assertEquals(20, prefs.getInt("interval", 0));
        assertEquals("20 seconds", text(activity, R.id.tvIntervalTime));
        // The live label reads "20 seconds", but a new screen formats the stored value as "20
        // sec".
        assertEquals("20 sec", text(settings(), R.id.tvIntervalTime));
    }

    @Test
    public void billingAnswersUnpaidUnlessTheTestOwnsAPurchase() {
        SettingActivity activity = settings();
        String priceRow = text(activity, R.id.tvAdPrice);
        activity.findViewById(R.id.rlAdFree).performClick();
        activity.findViewById(R.id.textViewRestore).performClick();
        assertFalse(prefs.getBoolean("hideAd", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlAdFree).getVisibility());
        assertEquals(priceRow, text(activity, R.id.tvAdPrice));
        // setOwnedPurchases is static state of the billing double. The finally block empties it so
        // that later tests start with nothing owned.
        BillingClient.setOwnedPurchases(Collections.singletonList(new Purchase("inapp")));
        try {
            activity.findViewById(R.id.textViewRestore).performClick();
            assertTrue(prefs.getBoolean("hideAd", false));
            assertEquals(View.GONE, activity.findViewById(R.id.rlAdFree).getVisibility());
        } finally {
            BillingClient.setOwnedPurchases(Collections.emptyList());
        }
    }

    @Test
    public void hideModeIsSavedAndHoldsAfterRestart() {
        AdvancedSettings activity = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        // btnHide is checked while doCopy is false or unset, and unchecked once doCopy is true, so
        // the switch shows the opposite of the stored value.
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.btnHide)).isChecked());
        activity.findViewById(R.id.rlHide).performClick();
        assertTrue(prefs.getBoolean("doCopy", false));
        assertTrue(FileUtils.copyOnHide);
        AdvancedSettings restarted = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        assertFalse(((android.widget.Checkable) restarted.findViewById(R.id.btnHide)).isChecked());
        // A new process starts with the saved mode, before any settings screen opens.
        FileUtils.copyOnHide = false;
        // Running onCreate again on the existing application makes startup read the stored doCopy
        // and set copyOnHide before any screen opens.
        MyApplication.instance.onCreate();
        assertTrue(FileUtils.copyOnHide);
    }

    @Test
    public void transitionEffectIsSaved() {
        AdvancedSettings activity = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        activity.findViewById(R.id.llTransitions).performClick();
        // Effect 3 is saved and shown as "Background To Foreground".
        clickItem(latestDialog(), 3);
        assertEquals(3, prefs.getInt("effect", 0));
        assertEquals("Background To Foreground", text(activity, R.id.tvEffect));
    }

    @Test
    public void advancedSettingsShowItsNativeAd() {
        AdvancedSettings activity = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        // Nothing sets hideAd in this class, so the native template is expected to be visible and
        // filled.
        ViewGroup template = activity.findViewById(R.id.my_template);
        assertEquals(View.VISIBLE, template.getVisibility());
        assertTrue(template.getChildCount() > 0);
    }

    @Test
    public void themeDialogTicksTheCurrentThemeAndSavesTheChoice() {
        prefs.edit().putInt("currentStyleNew", 1).commit();
        AdvancedSettings activity = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        activity.findViewById(R.id.llThemeColors).performClick();
        // The grid lists 12 colours. Only the stored theme, position 1, shows the inner tick.
        GridView grid = latestDialog().findViewById(R.id.gvColorList);
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.ivInside).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivInside).getVisibility());
        // Choosing position 2 stores 2, and a new screen then uses AppTheme3Purple as its theme.
        grid.performItemClick(null, 2, 2);
        assertEquals(2, prefs.getInt("currentStyleNew", 0));
        assertEquals(R.style.AppTheme3Purple,
                Robolectric.buildActivity(AdvancedSettings.class).setup().get().themeId);
    }

    @Test
    public void clearCacheShowsTheSizeBeforeAndAfter() throws Exception {
        // A 2048-byte file in the cache directory is shown as "2 kB". After clearing, the label
        // reads "0 Bytes".
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "thumb.bin"))) {
            out.write(new byte[2048]);
        }
        AdvancedSettings activity = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        String label = app.getString(R.string.memory_use_by_cache);
        assertEquals(label + "2 kB", text(activity, R.id.tvCacheSize));
        activity.findViewById(R.id.llClearCache).performClick();
        assertEquals(label + "0 Bytes", text(activity, R.id.tvCacheSize));
    }
}
