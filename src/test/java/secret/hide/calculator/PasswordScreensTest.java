/*
 * Robolectric checks of the password flows. They cover reaching recovery by typing a code on the
 * calculator, passing it with a security answer or a mailed six-digit code, changing the password
 * from its settings screen, saving recovery details with the chosen account, and the loading
 * screen that leads into the vault. Every test begins with password 2580 and hideAd set in the
 * default preferences, and it drives screens through their views and reads the results back from
 * preferences, toasts and started intents.
 */
package secret.hide.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ads.AdDisplayHelper;
import secret.applock.RecoveryModeActivity;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() is synchronous, so both values are stored before any activity created in a test
        // reads them.
        prefs.edit().putString("password", "2580").putBoolean("hideAd", true).commit();
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Typing 7777= on the calculator starts recovery. The started intent is passed on unchanged,
     * so the recovery screen gets whatever extras the calculator put on it.
     */
    private RecoveryModeActivity openRecoveryFromCalculator() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        CalculatorActivityTest.type(calc, "7777=");
        Intent intent = shadowOf(calc).getNextStartedActivity();
        return Robolectric.buildActivity(RecoveryModeActivity.class, intent).setup().get();
    }

    /**
     * Common ending for both recovery paths. The new-password panel must be visible after a passed
     * check. Entering 1470 twice and saving stores it in place of 2580, and the next started
     * screen is the calculator.
     */
    private void setNewPasswordAndReturn(RecoveryModeActivity recovery) {
        assertEquals(View.VISIBLE, recovery.findViewById(R.id.ll_new_password).getVisibility());
        fill(recovery, R.id.et_new_password, "1470");
        fill(recovery, R.id.et_confirm_password, "1470");
        recovery.findViewById(R.id.btn_save_password).performClick();
        assertEquals("1470", prefs.getString("password", null));
        Intent next = shadowOf(recovery).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void recoveryByQuestionSetsNewPassword() {
        prefs.edit().putString("question", "First pet?").putString("answer", "Rex").commit();
        RecoveryModeActivity recovery = openRecoveryFromCalculator();
        fill(recovery, R.id.et_recovery_answer, "Tom");
        recovery.findViewById(R.id.btn_recovery_verify).performClick();
        // A wrong answer gives the wrong_answer toast and leaves the new-password panel GONE.
        assertEquals(recovery.getString(R.string.wrong_answer), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, recovery.findViewById(R.id.ll_new_password).getVisibility());
        // " rex " is accepted against the stored "Rex", so the comparison ignores surrounding
        // spaces and letter case.
        fill(recovery, R.id.et_recovery_answer, " rex ");
        recovery.findViewById(R.id.btn_recovery_verify).performClick();
        setNewPasswordAndReturn(recovery);
    }

    @Test
    public void recoveryByMailedCodeSetsNewPassword() throws Exception {
        // Only an address is stored, with no question, so recovery goes the mailed-code way.
        // Opening the screen is enough to write the message.
        prefs.edit().putString("regEmail", "me@example.com").commit();
        RecoveryModeActivity recovery = openRecoveryFromCalculator();
        // Exactly one message is expected in the outbox folder under the files directory. It is
        // plain UTF-8 text whose first line is the To: header.
        File[] outbox = new File(context.getFilesDir(), "outbox").listFiles();
        assertEquals(1, outbox.length);
        String mail = new String(Files.readAllBytes(outbox[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(mail.startsWith("To: me@example.com\n"));
        // The first run of six digits in the message is taken as the code. For example, a body
        // holding 482193 gives "482193".
        Matcher code = Pattern.compile("\\d{6}").matcher(mail);
        assertTrue(code.find());
        // Letters in place of the code give the wrong_code toast.
        fill(recovery, R.id.et_recovery_answer, "abcdef");
        recovery.findViewById(R.id.btn_recovery_verify).performClick();
        assertEquals(recovery.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        fill(recovery, R.id.et_recovery_answer, code.group());
        recovery.findViewById(R.id.btn_recovery_verify).performClick();
        setNewPasswordAndReturn(recovery);
    }

    @Test
    public void changePasswordNeedsCurrentOneAndValidNewOne() {
        // The field texts persist between clicks, so each step refills only what it changes.
        SetAppPasswordActivity screen = Robolectric.buildActivity(SetAppPasswordActivity.class).setup().get();
        fill(screen, R.id.et_current_password, "1111");
        fill(screen, R.id.et_new_password, "3690");
        fill(screen, R.id.et_confirm_password, "3690");
        screen.findViewById(R.id.btn_save_password).performClick();
        assertEquals(screen.getString(R.string.wrong_current_password), ShadowToast.getTextOfLatestToast());
        fill(screen, R.id.et_current_password, "2580");
        fill(screen, R.id.et_new_password, "369");
        fill(screen, R.id.et_confirm_password, "369");
        screen.findViewById(R.id.btn_save_password).performClick();
        // "369" fails validation while "3690" passes later, so three digits are too short.
        assertEquals(screen.getString(R.string.password_validation), ShadowToast.getTextOfLatestToast());
        fill(screen, R.id.et_new_password, "3690");
        fill(screen, R.id.et_confirm_password, "3691");
        screen.findViewById(R.id.btn_save_password).performClick();
        assertEquals(screen.getString(R.string.password_not_matched), ShadowToast.getTextOfLatestToast());
        // None of the three rejected attempts has touched the stored password.
        assertEquals("2580", prefs.getString("password", null));
        fill(screen, R.id.et_confirm_password, "3690");
        screen.findViewById(R.id.btn_save_password).performClick();
        assertEquals("3690", prefs.getString("password", null));
        // Only when all checks pass is the new password saved and the screen finished.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recoveryDetailsAreSavedWithChosenAccount() {
        ActivityController<SetEmailActivity> controller = Robolectric.buildActivity(SetEmailActivity.class).setup();
        SetEmailActivity screen = controller.get();
        // setup() alone launches the account chooser for a result. The test answers it with
        // "authAccount", the AccountManager key for the account name.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertNotNull(chooser.getComponent());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("authAccount", "me@example.com"));
        assertEquals("me@example.com", screen.emailInput.getText().toString());
        fill(screen, R.id.et_question, "First pet?");
        // The trailing space is trimmed before saving, so "Rex " is stored as "Rex".
        fill(screen, R.id.et_answer, "Rex ");
        screen.findViewById(R.id.btnDone).performClick();
        assertEquals("me@example.com", prefs.getString("regEmail", null));
        assertEquals("Rex", prefs.getString("answer", null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen address is handed back to the caller under the "newMail" extra.
        assertEquals("me@example.com", shadowOf(screen).getResultIntent().getStringExtra("newMail"));
    }

    @Test
    public void recoveryDetailsRefuseBadMailAndSkipNeedsConfirming() {
        Intent intent = new Intent(context, SetEmailActivity.class).putExtra("fromReset", true);
        SetEmailActivity screen = Robolectric.buildActivity(SetEmailActivity.class, intent).setup().get();
        // With fromReset set, no chooser or other screen is started on creation.
        assertNull(shadowOf(screen).getNextStartedActivity());
        fill(screen, R.id.editText1, "not-a-mail");
        screen.findViewById(R.id.btnDone).performClick();
        // A value without mail form is refused with a toast, and nothing is stored.
        assertEquals(screen.getString(R.string.please_enter_valid_mail_address), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("regEmail", null));
        // Back opens a confirmation dialog, and its negative button closes the screen. Idling runs
        // the posted dismissal work before isFinishing is checked.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadingScreenOpensVaultAfterPauseAndResume() throws Exception {
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        controller.pause().stop();
        // what a tick opened before the stop does not count: the restarted screen must open it
        while (shadowOf(controller.get()).getNextStartedActivity() != null) ;
        // Replays the lifecycle of a user coming back to the screen after it was stopped.
        controller.restart().start().resume();
        assertVaultOpens(controller.get());
    }

    @Test
    public void loadingScreenWithoutAnAdOpensVaultAfterLoadTimeAndCloses() throws Exception {
        // A new helper replaces the shared instance, so the loading screen finds no ad ready and
        // takes its plain path.
        AdDisplayHelper.instance = new AdDisplayHelper(context);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertVaultOpens(loading);
        assertTrue(loading.isFinishing());
    }

    /**
     * Up to 200 rounds of 100 ms, about 20 seconds. The real sleep gives work on other threads
     * time to post back, and idling runs what was posted. If nothing is started, next stays null
     * and the final check throws.
     */
    private static void assertVaultOpens(LoadingActivity loading) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(loading).getNextStartedActivity();
        }
        assertEquals(AllItemActivity.class.getName(), next.getComponent().getClassName());
    }
}
