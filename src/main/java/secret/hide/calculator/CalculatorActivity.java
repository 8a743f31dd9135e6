/*
 * A calculator screen that also serves as PIN entry for a hidden area. Each digit press appends to
 * the input string and, unless an equals press is required, compares it with the stored password;
 * a match opens the loading screen or the item screen. The operator handlers keep a running total
 * in result, product and quotient, and they chain a pending operation by first calling the equals
 * handler. When no password is stored, equals instead collects and confirms a new password of 4 to
 * 12 characters. onCreate also sets up preferences, click sound and vibration, the colour picker,
 * optional fingerprint unlock through an Android keystore key, and a banner or native ad chosen by
 * remote config.
 */
package secret.hide.calculator;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ads.TemplateView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import app.gallery.ColorAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import secret.applock.MyAppLockService;
import secret.applock.RecoveryModeActivity;

import app.files.AdGiftsLoader;
import app.files.ListCallback;

import app.vault.dialog.AppLockStore;
import app.vault.dialog.DialogHelper;

public class CalculatorActivity extends AppCompatActivity {
    /**
     * Running total for addition and subtraction, shown after each operator press; Clear resets it
     * to 0.
     */
    public Float result = 0.0f;
    Float product;
    /**
     * Both start at 1 so that the first multiply or divide yields the entered operand itself (1 *
     * 3 = 3, 3 / 1 = 3); Clear and the root error path restore them to 1.
     */
    Float quotient = product = 1.0f;
    /**
     * Digits typed since the last operator. It is also the exact string compared with the
     * password; an empty string means no number has been entered yet.
     */
    String input = "";
    String digit1;
    String digit2;
    String digit3;
    String digit4;
    String digit5;
    String digit6;
    String digit7;
    String digit8;
    String digit9;
    String digit0;
    float operand;
    Vibrator clickVibrator;
    TextView hintText;
    /**
     * 0 until the first divide has seeded quotient with the dividend; after that, later divides
     * divide quotient by the operand.
     */
    int divideCount;
    String displayText;
    Integer inputCount = 0;
    SharedPreferences prefs;
    String password;
    String fakePin;
    SoundPool soundPool;
    int clickSoundId;
    float volume;
    boolean vibrateEnabled;
    boolean soundLoaded;
    SharedPreferences.Editor editor;
    /**
     * True while no password of at least 4 characters is stored; in that state equals gathers a
     * new password instead of calculating.
     */
    boolean settingPassword;
    boolean fakeEnabled;
    int calcColor;
    int calcColorDark;
    EditText display;
    TextView tempText;
    private FingerprintManager fingerprintManager;
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    FingerprintAuthCallback fingerprintCallback;
    /**
     * Read from "needEqual"; when true, digit keys never check the password and only equals does.
     */
    boolean needEqual;
    Vibrator vibrator;
    private AdView adView;
    private boolean bannerRequested = false;
    boolean packageMismatch;
    int setPasswordRequestCode = 143;
    /**
     * Last pending operator: '+', '-', '*' or '/', '=' after equals or root, and ' ' after a
     * reset. It holds the char default before the first press, which matches none of these.
     */
    char operator;
    /**
     * Prevents the next screen from being started twice, since both the fingerprint callback and
     * typed digits can call the open methods.
     */
    boolean screenOpened;
    /**
     * First entry made during password setup, kept until the confirming entry arrives; empty means
     * no first entry has been taken yet.
     */
    String pendingPassword = "";
    RelativeLayout btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9;
    RelativeLayout btnPlus, btnMinus, btnMultiply, btnDivide, btnClear, btnDelete, btnEqual, btnRoot;

    /**
     * Shows the setup dialog, which cannot be cancelled, and copies its prompt into hintText so
     * the instruction stays visible after the dialog closes; confirm=true switches to the
     * confirmation wording.
     */
    private void showSetPasswordDialog(boolean confirm) {
        View dialogView = getLayoutInflater().inflate(R.layout.set_pwd_dialog, null);
        TextView titleText = dialogView.findViewById(R.id.tvTitle);
        TextView messageText = dialogView.findViewById(R.id.tvmsg);
        hintText.setVisibility(View.VISIBLE);
        if (confirm) {
            titleText.setText(getResources().getString(R.string.descr_confirm_password));
            messageText.setText(getResources().getString(R.string.descr_confirm_continue));
            hintText.setText(messageText.getText());
        } else {
            hintText.setText(R.string.descr_start_dialog_text);
        }
        if (!FileUtils.getDecodedKey().equals(getPackageName())) {
            String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            FileUtils.sourcePath = absolutePath;
            FileUtils.rootPath = absolutePath;
            FileUtils.currentPath = absolutePath;
            packageMismatch = true;
        }
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this).setView(dialogView).setCancelable(false).create();
        dialogView.findViewById(R.id.button1).setOnClickListener(view -> onPasswordDialogOk(confirm, dialog, view));
        dialog.show();
    }

    /**
     * Opens the next screen only when the whole input equals the password. For password "1234" and
     * needEqual false, the match happens on the fourth digit press with no equals needed. Without
     * "hideAd" the route goes through LoadingActivity, otherwise straight to AllItemActivity.
     */
    private void checkPassword() {
        if (input.equals(password)) {
            if (!prefs.getBoolean("hideAd", false)) {
                openLoadingScreen();
            } else {
                openAllItemsScreen();
            }
        }
    }

    /**
     * The adaptive banner API expects a width in dp, so the pixel width is divided by the density;
     * for example 1080 px at density 3.0 gives 360.
     */
    private AdSize getAdSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (((float) displayMetrics.widthPixels) / getResources().getDisplayMetrics().density));
    }

    /**
     * Global layout listeners fire on every layout pass, so the flag lets only the first pass load
     * the banner.
     */
    private void loadBannerOnce() {
        if (!bannerRequested) {
            bannerRequested = true;
            loadBanner();
        }
    }

    /**
     * Opens recovery only when a recovery e-mail longer than 3 characters or a security question
     * is stored. It returns false, so the long click is reported as not consumed.
     */
    private boolean openRecoveryOnLongClick(View view) {
        if (prefs.getString("regEmail", "").length() > 3 || prefs.getString("question", "").length() > 0) {
            startActivity(new Intent(getApplicationContext(), RecoveryModeActivity.class));
        }
        return false;
    }

    /**
     * Only logs which dialog was accepted and closes it; the password itself is then typed on the
     * calculator keys and handled by the equals handler.
     */
    private void onPasswordDialogOk(boolean confirm, AlertDialog dialog, View view) {
        FirebaseAnalytics.getInstance(this).logEvent(confirm ? "confirm_pwd_ok" : "create_pwd_ok", null);
        dialog.dismiss();
    }

    private void loadBanner() {
        adView.setAdUnitId(getString(R.string.banner_calc));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        Bundle bundle = new Bundle();
        bundle.putString("collapsible", "bottom");
        AdRequest.Builder builder;
        // The "collapsible" extra is attached only when remote config "expandableBnCalc" is true;
        // otherwise a plain request is sent.
        if (FirebaseRemoteConfig.getInstance().getBoolean("expandableBnCalc")) {
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        } else {
            builder = new AdRequest.Builder();
        }
        adView.loadAd(builder.build());
    }

    /**
     * The native template is hidden because the banner takes the same container. Loading waits for
     * layout so the width used in getAdSize is final.
     */
    private void setupBanner() {
        FrameLayout flContainer = findViewById(R.id.flContainer);
        TemplateView templateView = findViewById(R.id.my_template);
        templateView.setVisibility(View.GONE);
        adView = new AdView(this);
        flContainer.addView(adView);
        // the banner size depends on the laid-out width, so load it after layout
        flContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::loadBannerOnce);
    }

    /**
     * MyApplication.actNamesContainer is a config string: the template shows only if it contains
     * this class's simple name. The size is the text between "<name>_size:" and the next "-". For
     * example "CalculatorActivity_size:big-" gives "big" and the large layout; any value other
     * than "small" or "big" gives the medium layout.
     */
    private void setupNativeAd() {
        TemplateView templateView = findViewById(R.id.my_template);
        String simpleName = getClass().getSimpleName();
        if (MyApplication.actNamesContainer.contains(simpleName)) {
            templateView.setVisibility(View.VISIBLE);
            String key = simpleName + "_size:";
            int start = MyApplication.actNamesContainer.indexOf(key) + key.length();
            String config = MyApplication.actNamesContainer;
            String size = config.substring(start, config.indexOf("-", start));
            templateView.inflateLayout(this,
                    size.equals("small") ? R.layout.gnt_small_template_view
                    : size.equals("big") ? R.layout.gnt_large_template_view
                    : R.layout.gnt_medium_template_view);
            templateView.loadAd();
        } else {
            templateView.setVisibility(View.GONE);
        }
    }

    /**
     * finish() takes the calculator off the back stack, so Back from the item screen does not
     * return here. screenOpened turns repeat calls into no-ops.
     */
    final void openAllItemsScreen() {
        if (!screenOpened) {
            screenOpened = true;
            startActivity(new Intent(this, AllItemActivity.class));
            overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
            finish();
        }
    }

    /**
     * Same guard and finish as openAllItemsScreen, but the transition has no animation (0, 0).
     */
    final void openLoadingScreen() {
        if (!screenOpened) {
            screenOpened = true;
            Intent intent = new Intent(this, LoadingActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Vibration depends on "vib_flag". Sound plays only after the SoundPool reports that the
     * sample has loaded.
     */
    private void playClickFeedback() {
        if (vibrateEnabled) {
            clickVibrator.vibrate(50L);
        }
        // soundLoaded stays false when "calcSound" is off, so soundPool, which is then never
        // created, is not touched.
        if (soundLoaded) {
            soundPool.play(clickSoundId, volume, volume, 1, 0, 1.0f);
        }
    }

    /**
     * Colours the operator keys and the colour icon with the argument. The status bar uses the
     * calcColorDark field instead of a parameter, so callers must set that field first, as the
     * picker does before calling this.
     */
    private void applyColorTheme(int color) {
        btnDelete.setBackgroundColor(color);
        btnClear.setBackgroundColor(color);
        btnRoot.setBackgroundColor(color);
        btnDivide.setBackgroundColor(color);
        btnMultiply.setBackgroundColor(color);
        btnMinus.setBackgroundColor(color);
        btnPlus.setBackgroundColor(color);
        ((ImageView) findViewById(R.id.btnColor)).setColorFilter(color);
        Window window = getWindow();
        // This flag is required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(calcColorDark);
    }

    /**
     * Needs keyStore, which is assigned only in createFingerprintKey, so that method must run
     * first. It initialises the cipher for encryption with the "example_key" key. Any load or init
     * failure returns false and onCreate then skips fingerprint unlock, while a missing
     * transformation throws instead.
     */
    public boolean initCipher() {
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            this.keyStore.load(null);
            this.cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.keyStore.getKey("example_key", null));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Usage and content type mark the clicks as UI sounds; six streams allow fast presses to
     * overlap instead of cutting each other off.
     */
    protected void initSoundPool() {
        this.soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setMaxStreams(6).build();
    }

    /**
     * Creates an AES/CBC/PKCS7 key under alias "example_key" in the Android keystore. Purpose 3
     * combines encrypt and decrypt. Because user authentication is required, the key works only
     * after a fingerprint match, which ties the cipher to the sensor. Every failure is rethrown as
     * RuntimeException, which onCreate catches to skip fingerprint setup.
     */
    protected void createFingerprintKey() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            throw new RuntimeException("Failed to get KeyStore instance", e);
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            this.keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("example_key", 3).setBlockModes("CBC").setUserAuthenticationRequired(true).setEncryptionPaddings("PKCS7Padding").build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IllegalStateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success it marks first run done, adopts the returned "pass" extra as the password and
        // creates the vault folders. Any other result code for this request finishes the activity,
        // because the calculator cannot be used without a password.
        if (requestCode == setPasswordRequestCode && resultCode == RESULT_OK) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("isFirstTime", false);
            edit.apply();
            password = data.getStringExtra("pass");
            Toast.makeText(this, getResources().getString(R.string.enter_password), Toast.LENGTH_LONG).show();
            DialogHelper.createVaultFolders(this);
        } else if (requestCode == setPasswordRequestCode && resultCode != RESULT_OK) {
            Toast.makeText(this, getResources().getString(R.string.haveto_set_pwd), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * A leading zero is not appended to an empty input: input becomes "0" and no password check
     * runs. A further 0 then appends, giving "00".
     */
    public void onClickListener0(View view) {
        playClickFeedback();
        // After '=' or root, a new digit starts a fresh calculation instead of extending the shown
        // result.
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        if (!input.equals("")) {
            this.digit0 = (String) this.btn0.getTag();
            this.input = input + digit0;
            display.setText("" + input);
            if (!needEqual) {
                checkPassword();
            }
        } else {
            this.input = "0";
            display.setText("0");
        }
        display.setVisibility(View.VISIBLE);
    }

    /**
     * The digit text comes from the button's tag, not a literal, so the layout defines each key's
     * value. With needEqual false the password is checked after every key press.
     */
    public void onClickListener1(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit1 = (String) this.btn1.getTag();
        this.input = input + digit1;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener2(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        if (operator == '=') {
            onClickListenerEqual(btnEqual);
        }
        this.digit2 = (String) this.btn2.getTag();
        this.input = input + digit2;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener3(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit3 = (String) this.btn3.getTag();
        this.input = input + digit3;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener4(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit4 = (String) this.btn4.getTag();
        this.input = input + digit4;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener5(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit5 = (String) this.btn5.getTag();
        this.input = input + digit5;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener6(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit6 = (String) this.btn6.getTag();
        this.input = input + digit6;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener7(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit7 = (String) this.btn7.getTag();
        this.input = input + digit7;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener8(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit8 = (String) this.btn8.getTag();
        this.input = input + digit8;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    public void onClickListener9(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        this.digit9 = (String) this.btn9.getTag();
        this.input = input + digit9;
        display.setText("" + input);
        display.setVisibility(View.VISIBLE);
        if (!needEqual) {
            checkPassword();
        }
    }

    /**
     * A different pending operator is first completed through equals, so 6 + 2 / shows 8 before
     * dividing. The shown number is then parsed as the operand, and a failed parse gives a toast
     * and 0.
     */
    public void onClickListenerDivide(View view) {
        Format decimalFormat;
        playClickFeedback();
        char previous = operator;
        if (previous == '+') {
            onClickListenerEqual(btnPlus);
        } else if (previous == '-') {
            onClickListenerEqual(btnMinus);
        } else if (previous == '*') {
            onClickListenerEqual(btnMultiply);
        }
        operator = '/';
        this.displayText = display.getText().toString();
        try {
            tempText.setText(display.getText().toString() + " " + operator);
            this.operand = Float.parseFloat(displayText);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.text_calc_not_possible), Toast.LENGTH_LONG).show();
            this.operand = 0.0f;
        }
        // First branch: quotient is still 1. On the first divide it becomes operand / 1, the
        // dividend; later it divides by the operand. Example: 8 / 2 /: the first press sets
        // quotient 8; the second press has quotient 8, not 1, so it goes to the last branch and
        // gives 8 / 2 = 4.
        if (!input.equals("") && quotient.floatValue() == 1.0f) {
            if (divideCount == 0) {
                quotient = operand / quotient;
                divideCount++;
            } else if (operand == 0.0f) {
                Toast.makeText(this, R.string.cant_divide_by_zero, Toast.LENGTH_LONG).show();
            } else {
                quotient = quotient / operand;
            }
            product = result = quotient;
            decimalFormat = new DecimalFormat("#.####");
            display.setText("" + decimalFormat.format(quotient));
        } else if (input.equals("") || quotient.floatValue() == 1.0f) {
            display.setText(displayText);
        } else {
            try {
                // Float division by zero gives Infinity instead of throwing, so zero is checked
                // explicitly; the quotient is then left unchanged and a toast is shown.
                if (operand == 0.0f) {
                    throw new ArithmeticException("division by zero");
                }
                quotient = quotient / operand;
            } catch (Exception e) {
                Toast.makeText(this, R.string.cant_divide_by_zero, Toast.LENGTH_LONG).show();
            }
            // result and product follow the quotient, so a later + or * continues from it.
            product = result = quotient;
            decimalFormat = new DecimalFormat("#.####");
            display.setText("" + decimalFormat.format(quotient));
        }
        // Clearing input makes the next digits form the second operand. The display is hidden
        // while tempText shows the "value /" line.
        input = "";
        display.setVisibility(View.INVISIBLE);
        tempText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.calc_up_zoom));
        tempText.setText(display.getText().toString() + " " + operator);
    }

    /**
     * In setup mode, equals collects the password in two rounds; otherwise it runs the pending
     * operator's handler on the shown number and marks the calculation done. Those handlers call
     * back into equals only when their previous operator differs from their own, and here it
     * matches, so there is no loop.
     */
    public void onClickListenerEqual(View view) {
        playClickFeedback();
        // Read before the operator handlers overwrite the display, so the special codes below are
        // matched against what was typed, not the computed result.
        String entered = display.getText().toString();
        if (settingPassword) {
            // Length limit is 4 to 12 characters. The first entry is stored and the screen cleared
            // for confirmation; a mismatch drops both entries and restarts. A match saves the
            // password and screen size, creates the vault folders and opens the loading screen.
            if (entered.length() < 4 || entered.length() > 12) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.password_validation), Toast.LENGTH_LONG).show();
                return;
            }
            if (pendingPassword.length() < 1) {
                this.pendingPassword = entered;
                onClickListenerReset(null);
                showSetPasswordDialog(true);
            } else if (!pendingPassword.equals(entered)) {
                this.pendingPassword = "";
                onClickListenerReset(view);
                showSetPasswordDialog(false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.password_not_matched), Toast.LENGTH_LONG).show();
            } else {
                // editor is normally created in onCreate; this recreates it if it is missing.
                if (editor == null) {
                    editor = prefs.edit();
                }
                editor.putString("password", packageMismatch ? "" : entered);
                editor.putInt("width", FileUtils.screenWidth);
                editor.putInt("height", FileUtils.screenHeight);
                editor.apply();
                DialogHelper.createVaultFolders(this);
                openLoadingScreen();
                FirebaseAnalytics.getInstance(this).logEvent("signed_up", null);
            }
            return;
        }
        // Example: 5 + 3 =: operator is '+', so the plus handler adds the shown 3 to result 5 and
        // shows 8.
        char previous = operator;
        if (previous == '+') {
            onClickListenerPlus(btnPlus);
        } else if (previous == '-') {
            onClickListenerMinus(btnMinus);
        } else if (previous == '*') {
            onClickListenerMultiply(btnMultiply);
        } else if (previous == '/') {
            onClickListenerDivide(btnDivide);
        }
        display.setVisibility(View.VISIBLE);
        operator = '=';
        tempText.setText("");

        // "7777" opens the recovery screen when a recovery e-mail or question is set
        if (entered.equals("7777")) {
            if (prefs.getString("regEmail", "").length() <= 3 && prefs.getString("question", "").length() <= 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_error_no_email), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getApplicationContext(), RecoveryModeActivity.class);
                intent.putExtra("fromApplock", false);
                startActivity(intent);
                finish();
            }
        } else if (fakeEnabled && entered.equals(fakePin)) {
            finish();
            Intent intent = new Intent(getApplicationContext(), AllItemActivity.class);
            intent.putExtra("fromFake", true);
            startActivity(intent);
        } else {
            checkPassword();
        }
    }

    /**
     * Completes a different pending operator first, then parses the shown number into operand.
     * Example 9 - 4 -: the first press has result 0, so result becomes 9; the second press gives 9
     * - 4 = 5.
     */
    public void onClickListenerMinus(View view) {
        playClickFeedback();
        char previous = operator;
        if (previous == '+') {
            onClickListenerEqual(btnPlus);
        } else if (previous == '*') {
            onClickListenerEqual(btnMultiply);
        } else if (previous == '/') {
            onClickListenerEqual(btnDivide);
        }
        operator = '-';
        displayText = display.getText().toString();
        try {
            operand = Float.parseFloat(displayText);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.text_calc_not_possible), Toast.LENGTH_LONG).show();
            operand = 0.0f;
        }
        // A minus pressed with nothing typed and a zero total starts a negative number: digits are
        // then appended after "-".
        if (input.equals("") && result.floatValue() == 0.0f) {
            this.input += "-";
        } else if (!input.equals("")) {
            // A zero total means the typed number becomes the starting value; otherwise it is
            // subtracted from the total.
            if (result.floatValue() == 0.0f) {
                try {
                    this.result = Float.parseFloat(input) - result;
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.text_calc_not_possible), Toast.LENGTH_LONG).show();
                    this.result = 0.0f;
                }
            } else {
                try {
                    this.result = result - Float.parseFloat(input);
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.text_calc_not_possible), Toast.LENGTH_LONG).show();
                    this.result = 0.0f;
                }
            }
            DecimalFormat decimalFormat = new DecimalFormat("#.####");
            display.setText("" + decimalFormat.format(result));
            // product and quotient follow the total, so a following * or / continues from it.
            this.product = result;
            this.quotient = result;
            this.input = "";
        }
        display.setVisibility(View.INVISIBLE);
        tempText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.calc_up_zoom));
        StringBuilder sb = new StringBuilder();
        sb.append(display.getText().toString());
        sb.append(" ");
        sb.append(operator);
        tempText.setText(sb.toString());
    }

    /**
     * product starts at 1, so the first press takes the operand. Example 3 * 4 *: 1 * 3 = 3, then
     * 3 * 4 = 12. With nothing typed the display is only restored, so repeated presses do not
     * multiply again.
     */
    public void onClickListenerMultiply(View view) {
        playClickFeedback();
        char previous = operator;
        if (previous == '/') {
            onClickListenerEqual(btnDivide);
        } else if (previous == '+') {
            onClickListenerEqual(btnPlus);
        } else if (previous == '-') {
            onClickListenerEqual(btnMinus);
        }
        operator = '*';
        displayText = display.getText().toString();
        try {
            tempText.setText(display.getText().toString() + " " + operator);
            operand = Float.parseFloat(displayText);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.text_calc_not_possible), Toast.LENGTH_LONG).show();
            operand = 0.0f;
        }
        if (!input.equals("")) {
            Float newProduct = product * operand;
            this.product = newProduct;
            this.result = newProduct;
            quotient = newProduct;
            DecimalFormat decimalFormat = new DecimalFormat("#.####");
            display.setText("" + decimalFormat.format(product));
        } else {
            display.setText(displayText);
        }
        input = "";
        display.setVisibility(View.INVISIBLE);
        tempText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.calc_up_zoom));
        StringBuilder sb = new StringBuilder();
        sb.append(display.getText().toString());
        sb.append(" ");
        sb.append(operator);
        tempText.setText(sb.toString());
    }

    /**
     * Adds the shown number to result only when digits were typed. Example 2 + 3 +: 0 + 2 = 2,
     * then 2 + 3 = 5. product and quotient follow the sum so a later * or / starts from it.
     */
    public void onClickListenerPlus(View view) {
        playClickFeedback();
        char previous = operator;
        if (previous == '-') {
            onClickListenerEqual(btnMinus);
        } else if (previous == '*') {
            onClickListenerEqual(btnMultiply);
        } else if (previous == '/') {
            onClickListenerEqual(btnDivide);
        }
        operator = '+';
        if (!input.equals("")) {
            try {
                this.result = result + Float.parseFloat(display.getText().toString());
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.text_calc_not_possible), Toast.LENGTH_LONG).show();
                this.result = 0.0f;
            }
        }
        // "#.####" shows at most four decimals with no trailing zeros: 2.5 becomes "2.5" and 1/3
        // becomes "0.3333".
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        display.setText("" + decimalFormat.format(result));
        this.product = result;
        this.quotient = result;
        this.input = "";
        display.setVisibility(View.INVISIBLE);
        tempText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.calc_up_zoom));
        StringBuilder sb = new StringBuilder();
        sb.append(display.getText().toString());
        sb.append(" ");
        sb.append(operator);
        tempText.setText(sb.toString());
    }

    /**
     * Rejected during setup, where the password may contain digits only. A second point is ignored
     * by redrawing the current input, and an empty input becomes "0.".
     */
    public void onClickListenerPoint(View view) {
        if (settingPassword) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_points), Toast.LENGTH_SHORT).show();
            return;
        }
        playClickFeedback();
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                if (input.charAt(i) == '.') {
                    display.setText(input);
                    display.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        if (input.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(input);
            sb.append("0.");
            input = sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(input);
            sb.append(".");
            input = sb.toString();
        }
        display.setText(input);
        display.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the neutral state: total 0, product and quotient 1, divideCount 0, operator ' '.
     * Digit keys call it after '=', and delete calls it on an empty input.
     */
    public void onClickListenerReset(View view) {
        playClickFeedback();
        input = "";
        inputCount = 0;
        tempText.setText("");
        result = 0.0f;
        product = 1.0f;
        quotient = 1.0f;
        operator = ' ';
        divideCount = 0;
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        display.setText("" + decimalFormat.format(result));
        display.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the square root of the shown number, for example 16 gives 4. A negative input gives
     * NaN, which is turned into an exception so the catch path resets all state and shows "0".
     * Setting '=' makes the next digit start a fresh number.
     */
    public void onClickListenerRoot(View view) {
        playClickFeedback();
        try {
            result = (float) Math.sqrt(Double.parseDouble(display.getText().toString()));
            if (result.isNaN()) {
                throw new ArithmeticException("square root of a negative number");
            }
            operator = '=';
            input = "";
            tempText.setText("");
            DecimalFormat decimalFormat = new DecimalFormat("#.####");
            display.setText("" + decimalFormat.format(result));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_calc_not_possible), Toast.LENGTH_SHORT).show();
            input = "";
            inputCount = 0;
            tempText.setText("");
            result = 0.0f;
            product = 1.0f;
            quotient = 1.0f;
            operator = ' ';
            divideCount = 0;
            display.setText("0");
            display.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the single-digit keys, this reads the tag of the pressed view. An empty input becomes
     * "00", and the password check runs on both paths.
     */
    public void onClickListenerDoubleZero(View view) {
        playClickFeedback();
        if (operator == '=') {
            onClickListenerReset(btnClear);
        }
        if (!input.equals("")) {
            this.digit0 = (String) view.getTag();
            this.input = input + digit0;
            display.setText("" + input);
        } else {
            this.input = "00";
            display.setText("00");
        }
        if (!needEqual) {
            checkPassword();
        }
        display.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the last character, so "123" becomes "12"; the password is not rechecked. On an empty
     * input it performs a full reset.
     */
    public void onClickListenerDelete(View view) {
        playClickFeedback();

        if (!input.equals("")) {
            StringBuilder sb = new StringBuilder(80);
            sb.append(input);
            this.input = sb.deleteCharAt(sb.length() - 1).toString();
            display.setText("" + input);
        } else {
            onClickListenerReset(null);
        }
    }

    /**
     * Preferences are read first because settingPassword decides nav hiding, the setup dialog and
     * whether ads appear. The default password "   " has 3 characters, under the 4-character
     * minimum, so a fresh install starts in setup mode.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.password = this.prefs.getString("password", "   ");
        boolean noPassword = true;
        if (password.length() >= 4) {
            noPassword = false;
        }
        this.settingPassword = noPassword;
        if (!this.settingPassword) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("hideNav")) {
                getWindow().getDecorView().setSystemUiVisibility(4866);
            }
        }
        setContentView(R.layout.activity_calc);
        findViewById(R.id.btnCalc).setOnLongClickListener(this::openRecoveryOnLongClick);
        try {
            // The lock service starts only when the app is neither frozen nor quick-unlocked and
            // at least one package is locked. If startService throws, the foreground variant is
            // tried.
            if (!prefs.getBoolean("isFrozen", false) && !prefs.getBoolean("isQuickUnlocked", false)) {
                AppLockStore store = AppLockStore.getInstance(this);
                if (store != null && store.getLockedPackages().size() > 0) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), MyAppLockService.class);
                        startService(intent);
                    } catch (Exception e) {
                        startForegroundService(new Intent(this, MyAppLockService.class));
                    }
                }
            }
        } catch (Exception e) {
            // the lock service is optional; the calculator keeps working without it
        }
        // Unless ads are hidden, the gift list loads on the thread pool and is kept in
        // MyApplication.cachedItems when it arrives.
        if (!prefs.getBoolean("hideAd", false)) {
            new AdGiftsLoader(this, new ListCallback() {
                @Override
                public void onEmpty() {
                }

                @Override
                public void onLoaded(ArrayList gifList) {
                    MyApplication.cachedItems = gifList;
                }
            }, "photovideo_album_ads").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (prefs.getBoolean("calcSound", true)) {
            initSoundPool();
            // The listener is registered before load() so that the completion of this load is
            // always seen.
            soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> soundLoaded = true);
            this.clickSoundId = soundPool.load(this, R.raw.click7, 1);
        }
        this.tempText = findViewById(R.id.tvTempText);
        this.hintText = findViewById(R.id.tvHint);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Half the ring stream's relative volume; for example level 5 of 7 gives about 0.357.
        this.volume = ((float) audioManager.getStreamVolume(AudioManager.STREAM_RING)) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2.0f;
        // Static FileUtils paths: the vault root lives in app-private storage under "lockerVault",
        // and the source path is Downloads/Calculator. The screen size stored here is what setup
        // saves as "width" and "height".
        FileUtils.rootPath = FileUtils.currentPath = getFilesDir() + "/lockerVault";
        FileUtils.sourcePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calculator";
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FileUtils.screenWidth = displayMetrics.widthPixels;
        FileUtils.screenHeight = displayMetrics.heightPixels;
        this.fakeEnabled = prefs.getBoolean("fakeEnabled", false);
        this.fakePin = prefs.getString("fakePin", "001");
        // This one editor is shared by the colour picker, password setup and the fingerprint flag.
        this.editor = prefs.edit();
        this.calcColor = prefs.getInt("CalcColor", -15453622);
        this.calcColorDark = prefs.getInt("CalcColorDark", -16048340);
        ((ImageView) findViewById(R.id.btnColor)).setColorFilter(calcColor);
        // colors and darkColors are parallel arrays: grid position i picks colors[i] for the keys
        // and darkColors[i] for the status bar, so both must keep the same length and order. The
        // choice is saved and calcColorDark set before applyColorTheme, which reads that field.
        findViewById(R.id.btnColor).setOnClickListener(v -> {
            final Dialog dialog = new Dialog(this);
            View dialogView = getLayoutInflater().inflate(R.layout.grid_dialog_color_calc, null);
            dialogView.findViewById(R.id.llMain).setBackgroundColor(calcColor);
            ((TextView) dialogView.findViewById(R.id.textView1)).setText(getResources().getString(R.string.descr_select_theme));
            GridView gridView = dialogView.findViewById(R.id.gvColorList);
            final int[] colors = {
                    -16738680, -769226, -6543440, -10011977, -14575885, -16728876, -11751600, -43230,
                    -8825528, -6381922, -10453621, -15453622, -13749870, -1499549, -26624, -5317
            };
            gridView.setAdapter(new ColorAdapter(this, colors, calcColor));
            final int[] darkColors = {
                    -16746133, -2937054, -8708190, -11457112, -15108398, -16738393, -13070788, -1684967,
                    -10665929, -10395295, -12232092, -16048340, -15002524, -4056997, -689152, -278483
            };
            gridView.setOnItemClickListener((parent, itemView, position, id) -> {
                dialog.dismiss();
                calcColor = colors[position];
                calcColorDark = darkColors[position];
                editor.putInt("CalcColor", calcColor);
                editor.putInt("CalcColorDark", calcColorDark);
                editor.apply();
                applyColorTheme(colors[position]);
            });
            dialog.setContentView(dialogView);
            dialog.show();
        });
        this.needEqual = this.prefs.getBoolean("needEqual", false);
        this.vibrateEnabled = this.prefs.getBoolean("vib_flag", false);
        this.display = findViewById(R.id.ans_edittext);
        this.btn0 = findViewById(R.id.char0);
        this.btn1 = findViewById(R.id.char1);
        this.btn2 = findViewById(R.id.char2);
        this.btn3 = findViewById(R.id.char3);
        this.btn4 = findViewById(R.id.char4);
        this.btn5 = findViewById(R.id.char5);
        this.btn6 = findViewById(R.id.char6);
        this.btn7 = findViewById(R.id.char7);
        this.btn8 = findViewById(R.id.char8);
        this.btn9 = findViewById(R.id.char9);
        this.btnPlus = findViewById(R.id.plus_btn);
        this.btnMinus = findViewById(R.id.minus_btn);
        this.btnMultiply = findViewById(R.id.multiply_btn);
        this.btnDivide = findViewById(R.id.divide_btn);
        this.btnEqual = findViewById(R.id.equal_btn);
        this.btnRoot = findViewById(R.id.root_btn);
        this.btnDelete = findViewById(R.id.charDelete);
        this.btnClear = findViewById(R.id.charClear);
        // The buttons must be looked up above before this call colours them.
        applyColorTheme(calcColor);
        this.btnEqual.setClickable(true);
        this.clickVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        this.display.setText("" + decimalFormat.format(result));
        // Shown only once the display and buttons are ready, because setup entries are typed on
        // them.
        if (this.settingPassword) {
            showSetPasswordDialog(false);
        }
        // Fingerprint unlock is used only when "isFinger" is set. Setup is abandoned when the
        // device has neither a secure lock screen nor enrolled fingerprints, or when key creation
        // fails. Those early returns also skip the ad setup at the end of onCreate.
        if (this.prefs.getBoolean("isFinger", false)) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            this.fingerprintManager = manager;
            if (keyguardManager != null && manager != null && manager.isHardwareDetected()) {
                if (!keyguardManager.isKeyguardSecure() && !this.fingerprintManager.hasEnrolledFingerprints()) {
                    return;
                }
                try {
                    createFingerprintKey();
                } catch (RuntimeException e) {
                    return;
                }
                if (initCipher()) {
                    this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);
                    this.fingerprintCallback = new FingerprintAuthCallback();
                    // A failed match vibrates for 100 ms. A match opens the next screen with the
                    // same "hideAd" choice that checkPassword uses.
                    this.fingerprintCallback.authenticate(this.fingerprintManager, this.cryptoObject, new FingerprintAuthCallback.FingerprintResultListener() {
                        @Override
                        public void onAuthFailed() {
                            CalculatorActivity.this.vibrator.vibrate(100L);
                        }

                        @Override
                        public void onAuthSucceeded() {
                            if (CalculatorActivity.this.prefs.getBoolean("hideAd", false)) {
                                CalculatorActivity.this.openAllItemsScreen();
                            } else {
                                CalculatorActivity.this.openLoadingScreen();
                            }
                        }
                    });
                    // commit writes synchronously, so the flag is stored before the method
                    // continues.
                    if (this.prefs.getBoolean("isFirstTimeFinger", true)) {
                        this.editor.putBoolean("isFirstTimeFinger", false);
                        this.editor.commit();
                    }
                }
            }
        }
        // Ads appear only after setup and when "hideAd" is unset. The banner takes precedence over
        // the native ad; if neither flag is on, the container is hidden.
        if (!this.settingPassword && !this.prefs.getBoolean("hideAd", false)) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("calcBanner")) {
                setupBanner();
                return;
            }
            if (FirebaseRemoteConfig.getInstance().getBoolean("calcNative")) {
                setupNativeAd();
                return;
            }
        }
        findViewById(R.id.flContainer).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // soundPool exists only when "calcSound" was on, and adView only when the banner was set
        // up, hence the null checks.
        if (soundPool != null) {
            soundPool.release();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Listening restarts only if fingerprint setup succeeded and the callback's cancelSignal
        // is null. The 500 ms delay postpones it until after the activity has started.
        // resetCancellation runs before authenticate, and CalculatorFingerprintCallback behaves
        // like the listener used in onCreate.
        if (this.fingerprintCallback != null && this.fingerprintCallback.cancelSignal == null) {
            new Handler().postDelayed(() -> {
                fingerprintCallback.resetCancellation();
                fingerprintCallback.authenticate(fingerprintManager, cryptoObject, new CalculatorFingerprintCallback(this));
            }, 500L);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancels listening while the calculator is not visible; onStart restarts it.
        if (this.fingerprintCallback != null && this.fingerprintCallback.cancelSignal != null) {
            this.fingerprintCallback.cancelAuthentication();
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!this.settingPassword) {
            // The system UI flags from onCreate are set again each time the window regains focus,
            // so the hidden bars return to hidden after a dialog or another window.
            if (FirebaseRemoteConfig.getInstance().getBoolean("hideNav") && hasFocus) {
                getWindow().getDecorView().setSystemUiVisibility(4866);
            }
        }
    }
}
