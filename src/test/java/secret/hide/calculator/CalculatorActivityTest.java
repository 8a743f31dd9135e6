/*
 * Runs CalculatorActivity both as a calculator and as the way into the vault, tapping its keys
 * through type() and reading the answer field. The stored password preference decides what a typed
 * sequence does. On first run the password is set by typing it twice, each time with =.
 * Afterwards, matching input opens LoadingActivity or AllItemActivity, and set sequences reach the
 * decoy vault and the recovery screen. Further tests cover the colour picker, fingerprint unlock
 * across a stop and restart, and key sounds with vibration.
 */
package secret.hide.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import secret.applock.RecoveryModeActivity;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private CalculatorActivity start() {
        // setup() brings the activity to resumed; with no stored password, this is when the
        // set-password dialog appears.
        return Robolectric.buildActivity(CalculatorActivity.class).setup().get();
    }

    /** Taps the keys: digits, and + - * / = r (root) d (delete) c (clear) . and "Z" for "00". */
    static void type(CalculatorActivity calc, String keys) {
        for (char key : keys.toCharArray()) {
            int id;
            switch (key) {
                case '+': id = R.id.plus_btn; break;
                case '-': id = R.id.minus_btn; break;
                case '*': id = R.id.multiply_btn; break;
                case '/': id = R.id.divide_btn; break;
                case '=': id = R.id.equal_btn; break;
                case 'r': id = R.id.root_btn; break;
                case 'd': id = R.id.charDelete; break;
                case 'c': id = R.id.charClear; break;
                case '.': id = R.id.charPoint; break;
                case 'Z': id = R.id.char00; break;
                // Digits map to view ids named char plus the key, for example char7; a key with no
                // such id has no view, and the click fails.
                default: id = calc.getResources().getIdentifier("char" + key, "id", calc.getPackageName());
            }
            // performClick returns true only when a click listener ran, so a key without a
            // listener fails with that key named in the message.
            assertTrue("key " + key, calc.findViewById(id).performClick());
        }
    }

    private static String display(CalculatorActivity calc) {
        return ((EditText) calc.findViewById(R.id.ans_edittext)).getText().toString();
    }

    private Intent nextStarted(CalculatorActivity calc) {
        return shadowOf(calc).getNextStartedActivity();
    }

    private void savePassword(String password) {
        // hideAd is set as well, and with it a matched password opens AllItemActivity directly, as
        // the later tests show.
        prefs.edit().putString("password", password).putBoolean("hideAd", true).commit();
    }

    @Test
    public void keysComputeResults() {
        savePassword("4321");
        CalculatorActivity calc = start();
        type(calc, "12+3=");
        assertEquals("15", display(calc));
        type(calc, "c1/3=");
        // Division keeps four decimals: 1/3 shows 0.3333.
        assertEquals("0.3333", display(calc));
        type(calc, "c6*7=");
        assertEquals("42", display(calc));
        // Z enters 00, so 9-2Z= is 9 - 200 = -191.
        type(calc, "c9-2Z=");
        assertEquals("-191", display(calc));
        type(calc, "c.");
        // A point typed on a cleared display gets a leading 0.
        assertEquals("0.", display(calc));
        // The sum continues the 0. entry, giving 0.5 + 1 = 1.5.
        type(calc, "5+1=");
        assertEquals("1.5", display(calc));
        // r takes the square root of the display at once, with no =: 16 gives 4.
        type(calc, "c16r");
        assertEquals("4", display(calc));
    }

    @Test
    public void rootOfNegativeOrTextAndLeadingOperator() {
        savePassword("4321");
        CalculatorActivity calc = start();
        String notPossible = calc.getString(R.string.text_calc_not_possible);
        type(calc, "-5=");
        // A leading minus makes a negative number rather than an operation: -5= stays -5.
        assertEquals("-5", display(calc));
        type(calc, "c-4r");
        // The root of -4 is refused with the not-possible toast, and the display is reset to 0.
        assertEquals(notPossible, ShadowToast.getTextOfLatestToast());
        assertEquals("0", display(calc));
        // The toast is reset so that the next check can only pass on a new toast.
        ShadowToast.reset();
        // After the delete removes the 4, the display holds no complete number, and the root is
        // refused the same way.
        type(calc, "-4dr");
        assertEquals(notPossible, ShadowToast.getTextOfLatestToast());
        assertEquals("0", display(calc));
        type(calc, "+5=");
        // A leading plus gives just the number: +5= shows 5.
        assertEquals("5", display(calc));
    }

    @Test
    public void colourPickIsSavedAndAppliedOnNextStart() {
        savePassword("4321");
        CalculatorActivity calc = start();
        calc.findViewById(R.id.btnColor).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gvColorList);
        // The colour dialog's grid holds 16 entries; picking entry 3 must close the dialog and
        // store two colours, CalcColor and CalcColorDark.
        assertEquals(16, grid.getAdapter().getCount());
        grid.performItemClick(null, 3, 3);
        assertFalse(dialog.isShowing());
        assertEquals(-10011977, prefs.getInt("CalcColor", 0));
        assertEquals(-11457112, prefs.getInt("CalcColorDark", 0));

        // A new activity reads both: CalcColor paints the plus button's background and
        // CalcColorDark the status bar.
        CalculatorActivity next = start();
        assertEquals(-10011977, ((ColorDrawable) next.findViewById(R.id.plus_btn).getBackground()).getColor());
        assertEquals(-11457112, next.getWindow().getStatusBarColor());
    }

    @Test
    public void firstRunSetsPasswordAndOpensVault() {
        CalculatorActivity calc = start();
        // With no password stored, the start shows the set-password dialog, recognised here by its
        // tvTitle view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle));
        type(calc, "1234=");
        type(calc, "1234=");
        // The same four digits entered twice confirm the password; it is stored, the vault's
        // Pictures folder is made and LoadingActivity starts, because hideAd is unset.
        assertEquals("1234", prefs.getString("password", null));
        assertTrue(new File(context.getFilesDir(), "lockerVault/Pictures").isDirectory());
        assertEquals(LoadingActivity.class.getName(), nextStarted(calc).getComponent().getClassName());
    }

    @Test
    public void firstRunRefusesShortLongAndUnmatchedPasswords() {
        CalculatorActivity calc = start();
        type(calc, "123=");
        // Three digits and thirteen digits are both refused with the validation toast.
        assertEquals(calc.getString(R.string.password_validation), ShadowToast.getTextOfLatestToast());
        type(calc, "c1234567890123=");
        assertEquals(calc.getString(R.string.password_validation), ShadowToast.getTextOfLatestToast());
        // A valid first entry followed by a different second one is refused as unmatched, and then
        // nothing is stored or started.
        type(calc, "c1234=");
        type(calc, "5678=");
        assertEquals(calc.getString(R.string.password_not_matched), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("password", null));
        assertNull(nextStarted(calc));
    }

    @Test
    public void passwordOpensLoadingScreenOrVaultWhenAdsAreHidden() {
        prefs.edit().putString("password", "2580").commit();
        CalculatorActivity calc = start();
        // Without hideAd, the password opens LoadingActivity as soon as its last digit is typed;
        // 258 alone starts nothing.
        type(calc, "258");
        assertNull(nextStarted(calc));
        type(calc, "0");
        assertEquals(LoadingActivity.class.getName(), nextStarted(calc).getComponent().getClassName());

        // With hideAd and needEqual set, the full password waits for = and then opens
        // AllItemActivity directly.
        prefs.edit().putBoolean("hideAd", true).putBoolean("needEqual", true).commit();
        calc = start();
        type(calc, "2580");
        assertNull(nextStarted(calc));
        type(calc, "=");
        assertEquals(AllItemActivity.class.getName(), nextStarted(calc).getComponent().getClassName());
    }

    @Test
    public void decoyPinSetInFakePinScreenOpensDecoyVault() {
        savePassword("2580");
        FakePinActivity fake = Robolectric.buildActivity(FakePinActivity.class).setup().get();
        fake.fakeSwitch.setChecked(true);
        fake.pinInput.setText("2580");
        // A decoy pin equal to the real password is refused with fake_pin_taken, and fakeEnabled
        // stays off.
        fake.findViewById(R.id.btn_save_fake).performClick();
        assertEquals(fake.getString(R.string.fake_pin_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("fakeEnabled", false));
        // 55 is accepted and the screen finishes.
        fake.pinInput.setText("55");
        fake.findViewById(R.id.btn_save_fake).performClick();
        assertTrue(fake.isFinishing());

        CalculatorActivity calc = start();
        // Typing the decoy followed by = opens AllItemActivity with fromFake set.
        type(calc, "55=");
        Intent intent = nextStarted(calc);
        assertEquals(AllItemActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromFake", false));
    }

    @Test
    public void sevenSevensOpensRecoveryOnlyWhenDetailsAreSaved() {
        savePassword("2580");
        CalculatorActivity calc = start();
        // Without a saved recovery question and answer, 7777= only shows the no-email toast.
        type(calc, "7777=");
        assertEquals(calc.getString(R.string.text_error_no_email), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(calc));

        // Once a question and an answer exist, the same keys open RecoveryModeActivity with
        // fromApplock false, and a long press on btnCalc opens it as well.
        prefs.edit().putString("question", "Pet?").putString("answer", "Rex").commit();
        calc = start();
        type(calc, "7777=");
        Intent intent = nextStarted(calc);
        assertEquals(RecoveryModeActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("fromApplock", true));

        calc = start();
        calc.findViewById(R.id.btnCalc).performLongClick();
        assertEquals(RecoveryModeActivity.class.getName(), nextStarted(calc).getComponent().getClassName());
    }

    @Test
    public void calculatorKeepsWorkingWhenFingerprintKeyCannotBeMade() {
        savePassword("2580");
        // isFinger is on and the shadow reports hardware with one enrolled finger, so the
        // fingerprint path runs at start; calculation and password entry must still work.
        prefs.edit().putBoolean("isFinger", true).commit();
        FingerprintManager fingerprints = context.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadowFingerprints = Shadow.extract(fingerprints);
        shadowFingerprints.setIsHardwareDetected(true);
        shadowFingerprints.setDefaultFingerprints(1);
        CalculatorActivity calc = start();
        type(calc, "2+2=");
        assertEquals("4", display(calc));
        type(calc, "c2580");
        assertEquals(AllItemActivity.class.getName(), nextStarted(calc).getComponent().getClassName());
    }

    /** onCreate left the finger listening; after the calculator was left, onStart listens again. */
    @Test
    public void fingerprintOpensTheVaultAfterTheCalculatorWasLeft() throws Exception {
        savePassword("2580");
        FingerprintManager fingerprints = context.getSystemService(FingerprintManager.class);
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        CalculatorActivity calc = controller.get();
        // The private fingerprintManager field is set by reflection to the shadowed system
        // manager, so the activity reaches the same one the test controls.
        Field manager = CalculatorActivity.class.getDeclaredField("fingerprintManager");
        manager.setAccessible(true);
        manager.set(calc, fingerprints);
        // A listen started by hand takes the place of the one onCreate leaves open.
        calc.fingerprintCallback = new FingerprintAuthCallback();
        calc.fingerprintCallback.authenticate(fingerprints, null, new CalculatorFingerprintCallback(calc));
        // Leaving and coming back drives onStart, which must start listening again.
        controller.pause().stop().restart().start().resume();
        // Idling for 500 ms lets any delayed work from the restart run before the success is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The shadow reports success to the listening callback, which must open AllItemActivity.
        Shadow.<ShadowFingerprintManager>extract(fingerprints).authenticationSucceeds();
        assertEquals(AllItemActivity.class.getName(), nextStarted(calc).getComponent().getClassName());
    }

    @Test
    public void keysClickAndVibrateWhenSwitchedOn() {
        savePassword("2580");
        // vib_flag turns vibration on; no sound preference is set, so the key click must play
        // anyway.
        prefs.edit().putBoolean("vib_flag", true).commit();
        CalculatorActivity calc = start();
        // Marking click7 as loaded lets the key press play it.
        shadowOf(calc.soundPool).notifyResourceLoaded(R.raw.click7, true);
        type(calc, "2");
        assertTrue(shadowOf(calc.soundPool).wasResourcePlayed(R.raw.click7));
        // A single key press vibrates for 50 ms.
        assertEquals(50L, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
