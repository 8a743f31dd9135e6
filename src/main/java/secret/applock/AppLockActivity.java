/*
 * Shows a PIN lock screen over the app whose package the lock service leaves in
 * MyAppLockService.pendingPackage. After a correct PIN, a matched pattern or a fingerprint, it
 * removes that package from MyAppLockService.lockedPackages and finishes. onCreate reads every
 * setting from the default shared preferences and builds the keypad, sounds, background and
 * fingerprint listener. Each key press appends a digit to enteredPin, adds a dot and compares the
 * whole PIN so far. Failed fingerprint reads, an overlong PIN and a local broadcast count as
 * attempts in takeSelfie. On the attempt equal to the "tryCount" setting it opens a camera, saves
 * a rotated photo to a private folder and records it in IntruderPhotoDatabase with the locked
 * app's label.
 */
package secret.applock;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import secret.applock.lockpattern.LockPatternActivity;
import secret.hide.calculator.FingerprintAuthCallback;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;
import secret.hide.calculator.TouchAnimationListener;

import database.IntruderPhotoDatabase;

import app.vault.dialog.AppUtils;
import app.vault.dialog.BubbleTouchListener;

@SuppressLint("InlinedApi")
public class AppLockActivity extends AppCompatActivity
{

    /**
     * Set to true on each unlock path just before finish().
     */
    boolean finishing;
    ImageView bgImage;
    RelativeLayout rootLayout;
    /**
     * Opened lazily by takeSelfie on the capturing attempt; released in onDestroy or when the
     * camera reports an error.
     */
    Camera camera;
    TextView digitLabel0, digitLabel1, digitLabel2, digitLabel3, digitLabel4,
            digitLabel5, digitLabel6, digitLabel7, digitLabel8, digitLabel9;
    Vibrator vibrator;
    /**
     * Display size in pixels taken in onCreate; the background and captured photos are decoded for
     * this width by the height minus 100 px.
     */
    int screenWidth, screenHeight;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    boolean selfieSound;
    /**
     * Counts failed attempts from fingerprint failures, overlong PINs and selfie broadcasts;
     * takeSelfie only captures on the call where this equals maxTries, so later failures in the
     * same activity take no further photo.
     */
    private int attemptCount;
    /**
     * From the "tryCount" pref, 3 by default, so the third failed attempt triggers the capture.
     */
    int maxTries;
    /**
     * Wraps the inflated stub's SurfaceView and receives the opened camera so the preview can run
     * before the picture is taken.
     */
    Preview previewView;
    String selfieFolder;
    /**
     * Package this screen is locking, copied from MyAppLockService.pendingPackage in onCreate and
     * re-synced in onResume so AppInfoLoader shows the matching icon and label.
     */
    private String lockedPackage;
    /**
     * Filled by AppInfoLoader on a background thread; stays null if the package is not found, in
     * which case the photo record gets the string "null" from the "" + appLabel concatenation.
     */
    String appLabel;
    Animation shakeAnimation;

    // saved PIN
    String password;
    boolean vibrateEnabled;

    /**
     * Each "APPLOCK_CALCULATOR_SELFIE" broadcast counts as one failed attempt through takeSelfie;
     * registered as not exported in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver selfieReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("APPLOCK_CALCULATOR_SELFIE"))
                takeSelfie();
        }
    };
    /**
     * Layout resource picked by FileUtils.getAppLockLayout; the water theme gets bubble touch
     * effects on its labels, every other theme gets TouchAnimationListener.
     */
    int themeLayoutId;
    //small dots behind pin entry
    LinearLayout dotsLayout;
    /**
     * Pixel sizes converted from 12 dp and 5 dp in onCreate, used for every dot added by addDot.
     */
    int dotSize, dotMargin;
    boolean soundEnabled;
    /**
     * clickSoundId and unlockSoundId hold SoundPool sample ids; unlockSoundId first holds the raw
     * resource id from FileUtils.getUnlockSound and is then replaced by the id returned from load.
     */
    int clickSoundId, unlockSoundId, keySoundRes;
    /**
     * Ratio of the music stream's current to maximum volume, applied to both channels; for example
     * 5 of 15 gives about 0.33.
     */
    float volume;
    /**
     * Set by the load-complete listener when any sample finishes loading; one flag serves both the
     * click and unlock sounds.
     */
    boolean soundLoaded;
    SoundPool soundPool;

    /**
     * this flag used to block user input when showing shake animation
     */
    private boolean inputLocked;
    /**
     * True only when soundPool.load did not throw; playback also needs soundLoaded and the sound
     * pref.
     */
    private boolean keySoundLoaded;
    /**
     * Stream id of the latest click, stopped in onDestroy before the pool is released.
     */
    int clickStreamId;
    private boolean unlockSoundLoaded;
    /**
     * Filled by createFingerprintKey; initCipher reads the key from it, so key creation must come
     * first.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Created once in onCreate; its non-null callback is what onResume and onStop test to restart
     * or cancel listening.
     */
    FingerprintAuthCallback fingerprintHelper;

    /**
     * here we add the digit into PIN
     */
    View.OnClickListener keypadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // While the shake animation after an overlong PIN runs, presses are dropped entirely:
            // no digit, no sound and no dot.
            if (inputLocked)
                return;

            // One listener serves all ten digit cells and maps the view id to the digit appended.
            int id = v.getId();
            if (id == R.id.rl0)
                enteredPin += "0";
            else if (id == R.id.rl1)
                enteredPin += "1";
            else if (id == R.id.rl2)
                enteredPin += "2";
            else if (id == R.id.rl3)
                enteredPin += "3";
            else if (id == R.id.rl4)
                enteredPin += "4";
            else if (id == R.id.rl5)
                enteredPin += "5";
            else if (id == R.id.rl6)
                enteredPin += "6";
            else if (id == R.id.rl7)
                enteredPin += "7";
            else if (id == R.id.rl8)
                enteredPin += "8";
            else if (id == R.id.rl9)
                enteredPin += "9";

            // The click only plays once the pool reported a load, the "sound_flag_app" pref is on
            // and the click sample loaded without an exception.
            if (soundLoaded && soundEnabled && keySoundLoaded)
            {
                clickStreamId = soundPool.play(clickSoundId, volume, volume, 1, 0, 1f);
            }
            // addDot also calls checkPassword, so there is no enter key: with a stored PIN of
            // "1234" the fourth press unlocks as soon as its dot is added.
            addDot();
        }
    };
    /**
     * remove last part of string or one digit and remove last dot..
     */
    View.OnClickListener deleteClickListener = v -> deleteLastDigit(v);
    /**
     * Grows by one character per key press; emptied by a long press on delete or when the entry
     * passes 12 digits.
     */
    String enteredPin = "";
    /**
     * Degrees to turn the captured photo upright, computed when takeSelfie opens the camera and
     * applied in pictureCallback.
     */
    int cameraRotation;


    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {

        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            try
            {
                // The picture is taken whether or not focus succeeded; a failure here is swallowed
                // and no photo is saved.
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception err)
            {
            }
        }
    };
    /**
     * Passed to takePicture as the shutter callback; onShutter does nothing.
     */
    Camera.ShutterCallback shutterCallback = () -> onShutter();

    /**
     * Handles two results: request 200 from BackgroundsActivity carrying a new background path,
     * and request 890 from LockPatternActivity where RESULT_OK means the pattern matched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200 && resultCode == RESULT_OK && data != null)
        {
            String selectedImagePath = data.getStringExtra("newPath");
            boolean isAsset = false;
            // asset

            if (selectedImagePath.contains("android_asset"))
            {
                isAsset = true;
                selectedImagePath = selectedImagePath.replace("file:///android_asset/", "");
            }

            bgImage = findViewById(R.id.ivBg);

            // Unlike onCreate, Glide loads the chosen image here without the screen-size sampling.
            RequestManager glide = Glide.with(getApplicationContext());
            if (isAsset)
                glide.load(Uri.parse("file:///android_asset/" + selectedImagePath)).into(bgImage);
            else
                glide.load(selectedImagePath).into(bgImage);

        } else if (requestCode == 890
                && resultCode == RESULT_OK
                && MyAppLockService.pendingPackage != null)
        {
            // Removing the pending package is what marks the app as unlocked for the service; if
            // lockedPackages is null the lock screen stays open.
            if (MyAppLockService.lockedPackages != null)
            {
                MyAppLockService.lockedPackages.remove(MyAppLockService.pendingPackage);
                finishing = true;
                finish();
                overridePendingTransition(0, R.anim.lock_fade_out);
            }
        }
    }

    /**
     * Starts the home screen before closing, so backing out never reveals the locked app; the home
     * cell on the keypad calls this too.
     */
    @Override
    public void onBackPressed()
    {
        Intent homeIntent;
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // All settings come from the default shared preferences; the editor is kept for clearing
        // failed sound prefs and for flagging a new intruder photo.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        themeLayoutId = FileUtils.getAppLockLayout(prefs);
        setContentView(themeLayoutId);
        lockedPackage = MyAppLockService.pendingPackage;
        // Icon and label are loaded off the main thread and applied in onPostExecute.
        new AppInfoLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        try
        {
            // The pattern button is shown only when "isPatternSet" is true; if the lookup or call
            // throws, the exception is swallowed and onCreate continues.
            findViewById(R.id.btnPattern).setVisibility(prefs.getBoolean("isPatternSet", false) ? View.VISIBLE : View.GONE);
        } catch (Exception ignored)
        {
        }

        // Photos go under the app's internal files directory.
        selfieFolder = getFilesDir() + "/selfieVault/";
        selfieSound = prefs.getBoolean("isSelfieSound", true);
        maxTries = prefs.getInt("tryCount", 3);

        rootLayout = findViewById(R.id.rll_main);
        // screen dimensions used for scaling images.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel size of the default display, used below for sampling the background.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // initialize views
        digitLabel1 = findViewById(R.id.textView1);
        digitLabel2 = findViewById(R.id.textView2);
        digitLabel3 = findViewById(R.id.textView3);
        digitLabel4 = findViewById(R.id.textView4);
        digitLabel5 = findViewById(R.id.textView5);
        digitLabel6 = findViewById(R.id.textView6);
        digitLabel7 = findViewById(R.id.textView7);
        digitLabel8 = findViewById(R.id.textView8);
        digitLabel9 = findViewById(R.id.textView9);
        digitLabel0 = findViewById(R.id.textView0);

        dotsLayout = findViewById(R.id.ll_dots);

        // dot size and margin
        dotSize = (int) AppUtils.dpToPx(12, getApplicationContext());
        dotMargin = (int) AppUtils.dpToPx(5, getApplicationContext());

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The pool must exist before the load listener and the sample loads below use it.
        initSoundPool();
        // sound prepared,allowed to play
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> onSoundLoaded(soundPool, sampleId, status));

        // Compared as a plain string against enteredPin; "0000" when no PIN is stored.
        password = prefs.getString("password", "0000");

        soundEnabled = prefs.getBoolean("sound_flag_app", true);
        vibrateEnabled = prefs.getBoolean("vib_flag_app", false);// disabled by
        // default.

        findViewById(R.id.rl0).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl1).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl2).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl3).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl4).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl5).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl6).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl7).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl8).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl9).setOnClickListener(keypadClickListener);
        findViewById(R.id.rl0).setOnClickListener(keypadClickListener);

        // The home cell behaves like the back key.
        findViewById(R.id.rlHome).setOnClickListener(v -> onHomeClick(v));


        //prepare sound key resource.
        if (themeLayoutId == R.layout.applock_theme_water)
        {
            // Water theme: click8 plus bubble listeners that animate each digit label, the home
            // icon and the delete icon.
            keySoundRes = R.raw.click8;

            findViewById(R.id.rl0).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel0));
            findViewById(R.id.rl1).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel1));
            findViewById(R.id.rl2).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel2));
            findViewById(R.id.rl3).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel3));
            findViewById(R.id.rl4).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel4));
            findViewById(R.id.rl5).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel5));
            findViewById(R.id.rl6).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel6));
            findViewById(R.id.rl7).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel7));
            findViewById(R.id.rl8).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel8));
            findViewById(R.id.rl9).setOnTouchListener(new BubbleTouchListener(getApplicationContext(), digitLabel9));
            findViewById(R.id.rlHome)
                    .setOnTouchListener(new BubbleTouchListener(getApplicationContext(),
                            findViewById(R.id.imageView1)));

            findViewById(R.id.rlDelete)
                    .setOnTouchListener(new BubbleTouchListener(getApplicationContext(),
                            findViewById(R.id.ivDelete)));
        } else
        {
            // Other themes: click7 plus TouchAnimationListener keyed by the layout id.
            keySoundRes = R.raw.click7;
            findViewById(R.id.rl0).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl1).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl2).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl3).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl4).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl5).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl6).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl7).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl8).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rl9).setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
            findViewById(R.id.rlHome)
                    .setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));

            findViewById(R.id.rlDelete)
                    .setOnTouchListener(new TouchAnimationListener(getApplicationContext(), themeLayoutId));
        }

        // Replaces the per-theme click chosen above with FileUtils.getClickSound; a result of 0
        // skips loading, so no click plays.
        keySoundRes = FileUtils.getClickSound(prefs);
        // A SoundPool is a collection of samples that can be loaded into
        // memory
        // from resources inside the APK or from the file system.
        if (keySoundRes != 0)
            try
            {
                clickSoundId = soundPool.load(this, keySoundRes, 1);
                keySoundLoaded = true;
            } catch (Exception ignored)
            {
                // Clearing the "currentClick" pref makes later launches skip the sound that failed to
                // load.
                keySoundRes = 0;
                prefsEditor.putInt("currentClick", 0);
                prefsEditor.apply();
                keySoundLoaded = false;
            }

        // A 0 result means no unlock sound and skips loading.
        unlockSoundId = FileUtils.getUnlockSound(prefs);

        if (unlockSoundId != 0)
            try
            {
                unlockSoundId = soundPool.load(this, unlockSoundId, 1);
                unlockSoundLoaded = true;
            } catch (Exception ignored)
            {
                // The "currentSound" pref is cleared with commit(), written synchronously, unlike the
                // apply() above.
                unlockSoundId = 0;
                prefsEditor.putInt("currentSound", 0);
                prefsEditor.commit();
                unlockSoundLoaded = false;
            }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Read once in onCreate, so later volume changes do not affect this screen.
        volume = (float) streamVolume / streamMaxVolume;

        // A tap removes one digit, a long press clears the whole entry.
        findViewById(R.id.rlDelete).setOnClickListener(deleteClickListener);
        findViewById(R.id.rlDelete).setOnLongClickListener(v -> onDeleteLongClick(v));

        // Opens the background chooser with request code 200, handled in onActivityResult.
        findViewById(R.id.rlThemeIcon).setOnClickListener(v -> openBackgroundChooser(v));

        // Started by addDot when the entry overflows; input stays locked until it ends.
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            // Clearing the dots and unlocking input at the end resets the screen for a fresh
            // entry, since addDot already emptied enteredPin.
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // shake existing dots then remove them all
                dotsLayout.removeAllViews();
                // allow user input
                inputLocked = false;
            }
        });

        // get selected background
        boolean isAsset = false;
        // Same prefix handling as onActivityResult, but decoded with sampling to the screen width
        // and the height minus 100 px, with the circle0.jpg asset as the default.
        String selectedImagePath = prefs.getString("bgPath", "file:///android_asset/BackGround/circle0.jpg");
        // asset

        if (selectedImagePath.contains("android_asset"))
        {
            isAsset = true;
            selectedImagePath = selectedImagePath.replace("file:///android_asset/", "");
        }

        bgImage = findViewById(R.id.ivBg);
        bgImage.setImageBitmap(isAsset ? FileUtils
                .decodeSampledBitmapAsset(getApplicationContext(), selectedImagePath, screenWidth, screenHeight - 100)
                : FileUtils
                .decodeSampledBitmapFile(selectedImagePath, screenWidth, screenHeight - 100));

        findViewById(R.id.btnPattern).setOnClickListener(v -> onPatternButtonClick(v));

        IntentFilter filter = new IntentFilter("APPLOCK_CALCULATOR_SELFIE");

        // Flagged not exported, so only this app can deliver the selfie broadcast.
        ContextCompat.registerReceiver(this, selfieReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // fingerprint
        if (prefs.getBoolean("isFinger", false))
        {
            // Fingerprint unlock runs only when the "isFinger" pref is set, the hardware exists,
            // the keyguard is secure and a fingerprint is enrolled; otherwise the PIN path alone
            // works.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (keyguardManager != null && fingerprintManager != null)
                if (!fingerprintManager.isHardwareDetected() || !keyguardManager.isKeyguardSecure()
                        || !fingerprintManager.hasEnrolledFingerprints())
                {

                } else
                {
                    // init keystore and cipher,
                    // the initCipher method uses it.
                    try
                    {
                        // If key generation throws, onCreate returns here; only fingerprint setup
                        // follows, so the rest of the screen is already built.
                        createFingerprintKey();
                    } catch (Exception ignored)
                    {
                        return;
                    }

                    // use the cipher to create CryptoObject.
                    if (initCipher())
                    {
                        // Built only when initCipher returned true; if it returned false there is
                        // no listener and the finger label stays hidden.
                        cryptoObject = new FingerprintManager.CryptoObject(cipher);

                        // listening fingerprint event
                        fingerprintHelper = new FingerprintAuthCallback();
                        // Inline listener for the first session: a failed read vibrates 200 ms and
                        // counts an attempt, a success posts the unlock; restarts in onResume use
                        // FingerprintCallback instead.
                        fingerprintHelper.authenticate(fingerprintManager, cryptoObject, new FingerprintAuthCallback.FingerprintResultListener()
                        {
                            @Override
                            public void onAuthFailed()
                            {
                                vibrator.vibrate(200);
                                takeSelfie();
                            }

                            @Override
                            public void onAuthSucceeded()
                            {
                                scheduleHide();
                            }
                        });
                        // The finger label pulses between full and 0.6 alpha every 400 ms,
                        // reversing forever, while listening is active.
                        Animation pulseAnimation = new AlphaAnimation(1f, 0.6f); // fade
                        // image
                        pulseAnimation.setDuration(400); // animation
                        // duration
                        pulseAnimation.setInterpolator(new LinearInterpolator());
                        pulseAnimation.setRepeatCount(Animation.INFINITE); // repeat
                        // animation
                        // (infinite)
                        pulseAnimation.setRepeatMode(Animation.REVERSE);
                        // show finger label
                        TextView fingerLabel = findViewById(R.id.tvFinger);
                        fingerLabel.setVisibility(View.VISIBLE);
                        fingerLabel.startAnimation(pulseAnimation);
                    }
                }
        }
    }

    private static void onShutter()
    {
    }

    private void deleteLastDigit(View v)
    {
        // The regex ".$" drops the final character; on an empty PIN nothing changes, and
        // removeLastDot swallows the error from the missing dot.
        enteredPin = enteredPin.replaceFirst(".$", "");
        removeLastDot();
    }

    private void onSoundLoaded(SoundPool soundPool, int sampleId, int status)
    {
        soundLoaded = true;
    }

    /**
     * Releases the sound pool, drops the background bitmap, releases the camera and unregisters
     * the selfie receiver before the superclass teardown.
     */
    @Override
    protected void onDestroy()
    {

        if (soundPool != null)
        {
            soundPool.autoPause();
            soundPool.stop(clickStreamId);
            soundPool.release();
        }

        if (bgImage != null)
        {
            bgImage.setImageBitmap(null);
            bgImage = null;
        }
        // Camera release and receiver unregistration share one try block, and any exception from
        // either is ignored.
        try
        {

            if (camera != null)
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            System.gc();
            unregisterReceiver(selfieReceiver);
        } catch (Exception ignored)
        {

        }
        super.onDestroy();
    }

    private void onHomeClick(View v)
    {
        this.onBackPressed();
    }

    private boolean onDeleteLongClick(View v)
    {

        enteredPin = "";
        dotsLayout.removeAllViews();
        // Returning false leaves the long press unconsumed, so the tap listener may also run on
        // release and delete from the already empty PIN harmlessly.
        return false;
    }

    private void openBackgroundChooser(View v)
    {
        Intent intent = new Intent(getApplicationContext(), BackgroundsActivity.class);
        intent.putExtra("fromLock", true);
        // Request code 200 routes the chosen path back to onActivityResult.
        startActivityForResult(intent, 200);
    }

    /**
     * The same activity instance can come back to the front for another locked app, so the package
     * and its info are refreshed before showing.
     */
    @Override
    protected void onResume()
    {
        // disable activity transition animation
        overridePendingTransition(0, 0);

        // check new package
        if (lockedPackage != null && !lockedPackage.equals(MyAppLockService.pendingPackage))
        {
            // The package is only refreshed when lockedPackage was already set and differs from
            // the service's current pending package.
            lockedPackage = MyAppLockService.pendingPackage;
            new AppInfoLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // onStop cancels listening, so it is restarted here after 500 ms; a non-null callback
        // shows that authenticate already ran once.
        if (fingerprintHelper != null && fingerprintHelper.callback != null)
            // restart already authenticate fingerprint+
            new Handler().postDelayed(() -> startFingerprintListening(), 500);

        super.onResume();
    }

    private void onPatternButtonClick(View v)
    {
        openPatternActivity();
    }

    @Override
    protected void onStop()
    {
        // Cancelling on stop frees the sensor while the screen is hidden; onResume restarts it.
        if (fingerprintHelper != null && fingerprintHelper.callback != null)
            fingerprintHelper.cancelAuthentication();
        super.onStop();
    }

    private void startFingerprintListening()
    {

        // reset before start listening fingerprint
        fingerprintHelper.resetCancellation();
        // The same cryptoObject from onCreate is reused for every restart.
        fingerprintHelper.authenticate(fingerprintManager, cryptoObject, new FingerprintCallback(AppLockActivity.this));

    }

    private void hideLockScreen()
    {
        // Normally the reveal animation's end or cancel callback does the unlock; only if starting
        // the animation throws does this unlock at once with the fade-out transition.
        try
        {
            // reveal animation
            animateCircularReveal(rootLayout);
        } catch (Exception err)
        {
            if (soundLoaded && soundEnabled && unlockSoundLoaded && soundPool != null)
                soundPool.play(unlockSoundId, volume, volume, 1, 0, 1f);

            if (MyAppLockService.pendingPackage != null && MyAppLockService.lockedPackages != null)
            {
                MyAppLockService.lockedPackages.remove(MyAppLockService.pendingPackage);
            }
            finishing = true;
            finish();
            overridePendingTransition(0, R.anim.lock_fade_out);
        }
    }

    private Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new bitmap turned by angle with filtering; for 90 or 270 degrees width and
        // height swap, so a 1920x1080 source becomes 1080x1920.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void animateCircularReveal(View view)
    {
        // The circle is centred at the bottom middle and shrinks from the larger side to 0; for a
        // 1080x1920 view the centre is (540, 1920) and the start radius 1920.
        int cx = view.getWidth() / 2;
        int cy = view.getHeight();

        float startRadius = Math.max(view.getWidth(), view.getHeight());

        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, 0);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(500);
        view.setVisibility(View.VISIBLE);
        anim.start();
        // The listener is added right after start; end and cancel do the same unlock work, so an
        // interrupted animation still unlocks.
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Hiding the root keeps the collapsed screen from flashing back before finish
                // takes effect.
                rootLayout.setVisibility(View.GONE);
                // play sound
                if (soundLoaded && soundEnabled && unlockSoundLoaded && soundPool != null)
                    soundPool.play(unlockSoundId, volume, volume, 1, 0, 1f);

                if (MyAppLockService.pendingPackage != null && MyAppLockService.lockedPackages != null)
                {
                    MyAppLockService.lockedPackages.remove(MyAppLockService.pendingPackage);
                }
                finishing = true;
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                rootLayout.setVisibility(View.GONE);
                // play sound
                if (soundLoaded && soundEnabled && unlockSoundLoaded && soundPool != null)
                    soundPool.play(unlockSoundId, volume, volume, 1, 0, 1f);

                if (MyAppLockService.pendingPackage != null && MyAppLockService.lockedPackages != null)
                {
                    MyAppLockService.lockedPackages.remove(MyAppLockService.pendingPackage);
                }
                finishing = true;
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * loads icon and label of the locked app
     */
    private class AppInfoLoader extends AsyncTask<Void, Void, Drawable>
    {
        /**
         * An unknown package returns null: the icon is left as is and the label is set from
         * appLabel as it stands.
         */
        @Override
        protected Drawable doInBackground(Void... params)
        {
            try
            {
                PackageItemInfo appInfo = getPackageManager().getApplicationInfo(lockedPackage, 0);

                // The "" + concatenation turns the CharSequence label into a String.
                appLabel = "" + appInfo.loadLabel(getPackageManager());
                return appInfo.loadIcon(getPackageManager());
            } catch (PackageManager.NameNotFoundException e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable result)
        {
            if (result != null)
            {
                View icon = findViewById(R.id.iv_appicon);
                icon.setBackground(result);
            }
            TextView label = findViewById(R.id.lock_textView1);
            label.setText(appLabel);
            super.onPostExecute(result);
        }
    }

    /**
     * ACTION_COMPARE_PATTERN has LockPatternActivity check the stored pattern; the "stealthMode"
     * pref is passed along and the result returns under request 890.
     */
    private void openPatternActivity()
    {
        Intent patternIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
        patternIntent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
        patternIntent.putExtra("isFromLock", true);

        startActivityForResult(patternIntent, 890);
    }

    /**
     * check password correction
     */
    private void checkPassword()
    {
        // Runs after every digit, so with vibration on each press gives a 50 ms pulse whether or
        // not the PIN matches.
        if (vibrateEnabled)
            vibrator.vibrate(50);

        // A mismatch does nothing, so the user keeps typing; wrong PINs only count toward
        // attemptCount once the entry overflows in addDot.
        if (enteredPin.equals(password))
        {
            if (soundLoaded && soundEnabled && unlockSoundLoaded && soundPool != null)
                soundPool.play(unlockSoundId, volume, volume, 1, 0, 1f);

            // remove signal when password correct.
            if (MyAppLockService.pendingPackage != null && MyAppLockService.lockedPackages != null)
            {
                // If either service field is null the sound still plays but the screen stays open.
                MyAppLockService.lockedPackages.remove(MyAppLockService.pendingPackage);
                finishing = true;
                finish();
                overridePendingTransition(0, R.anim.lock_fade_out);
            }
        }
    }

    final void scheduleHide()
    {
        // Posting to the root view runs the unlock on the UI thread; FingerprintCallback calls
        // this, so it stays package-visible.
        rootLayout.post(() -> hideLockScreen());
    }

    private void onCameraError(int error, Camera camera)
    {
        try
        {
            // Detaches the preview before releasing, then clears the field; any exception is
            // ignored.
            previewView.setCamera(null);
            this.camera.release();
            this.camera = null;
        } catch (Exception err)
        {

        }
    }

    /**
     * remove last dot from pin entry layout
     */
    void removeLastDot()
    {
        try
        {
            // With no dots, getChildAt(-1) returns null and the resulting exception is swallowed,
            // so deleting on an empty entry is harmless.
            FrameLayout lastDot = (FrameLayout) dotsLayout.getChildAt(dotsLayout.getChildCount() - 1);

            Animation aniRemove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_remove);

            lastDot.getChildAt(0).startAnimation(aniRemove);

            aniRemove.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The frame is removed only after the dot_remove animation ends, so a quick
                    // second delete can target the same frame again.
                    dotsLayout.removeView(lastDot);
                }
            });

        } catch (Exception err)
        {

        }
    }

    public void startAutoFocus()
    {

        // Throws if camera is null; retryAutoFocus swallows that, so no photo is taken.
        camera.autoFocus(autoFocusCallback);
    }

    /**
     * add dot to pin entry layout and call checkPassword method
     */
    void addDot()
    {
        // Each dot is an ImageView inside its own FrameLayout; the frame carries the size and
        // margins, the image carries the insert and remove animations.
        ImageView dot = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(dotMargin, 2, dotMargin, 2);
        FrameLayout dotFrame = new FrameLayout(getApplicationContext());
        dotFrame.setLayoutParams(params);
        dot.setBackgroundResource(R.drawable.lock_screen_dot);
        dotFrame.addView(dot);
        // At most 12 dots: the 12th press still adds a dot and is compared, while the 13th clears
        // the PIN, shakes the dots, vibrates 300 ms and counts an attempt.
        if (dotsLayout.getChildCount() < 12)
        {
            dotsLayout.addView(dotFrame);
            Animation aniInsert = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert);
            dot.startAnimation(aniInsert);
            checkPassword();
        } else
        {
            // tried more than 12 characters -> block user input & take a
            // shoot ;-)
            inputLocked = true;
            // The digit from this press was already appended by the click listener, so clearing
            // here discards the whole overlong entry.
            enteredPin = "";
            dotsLayout.startAnimation(shakeAnimation);
            vibrator.vibrate(300);
            takeSelfie();
        }
    }

    /**
     * take a shoot of the intruder after some wrong tries
     */
    public void takeSelfie()
    {
        // With maxTries at 3 only the third attempt captures; if maxTries is 0 or less the
        // equality is never met and no photo is taken.
        attemptCount++;
        if (attemptCount == maxTries && prefs.getBoolean("isSelfie", true))
        {
            try
            {
                // A ViewStub can inflate only once; the equality test above keeps this to at most
                // one run per activity.
                View stubView = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
                SurfaceView cameraPreview = stubView.findViewById(R.id.KutCameraFragment);
                FrameLayout flMain = findViewById(R.id.flMain);
                previewView = new Preview(this, cameraPreview);
                flMain.addView(previewView);
                previewView.setKeepScreenOn(true);
                if (camera == null)
                {
                    int cameraToUse;
                    // With two or more cameras id 1 is used, otherwise id 0.
                    if (Camera.getNumberOfCameras() >= 2)
                        cameraToUse = 1;
                    else
                        cameraToUse = 0;
                    camera = Camera.open(cameraToUse);
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraToUse, cameraInfo);
                    // The shutter sound is turned off when "isSelfieSound" is true and on when it
                    // is false, only on cameras that allow it.
                    if (cameraInfo.canDisableShutterSound)
                        camera.enableShutterSound(!selfieSound);
                    // The sensor angle plus the screen's turn for a front camera, minus it for a
                    // back one: a front sensor at 270 gives 270 upright and 0 at ROTATION_90.
                    int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
                    cameraRotation = (cameraInfo.orientation + (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? degrees : 360 - degrees))
                            % 360;
                    // The preview runs before the Preview view receives the camera, so autofocus
                    // and takePicture work after the delay.
                    camera.startPreview();

                    camera.setErrorCallback((error, camera) -> onCameraError(error, camera));
                }
                if (camera != null)
                    previewView.setCamera(camera);
            } catch (Exception ignored)
            {

            }
            // Scheduled even if setup threw; the 1000 ms gives the preview time to start before
            // autofocus and the picture.
            new Handler().postDelayed(() -> retryAutoFocus(), 1000);
        }
    }

    /**
     * start autofocus (and the picture) 1000 ms after opening the camera.
     */
    private void retryAutoFocus()
    {
        // Any exception, including the one from a camera that never opened, is ignored.
        try
        {
            startAutoFocus();
        } catch (Exception err)
        {
        }

    }

    /**
     * Saves the photo on a thread-pool task, off the camera callback thread.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {

        @Override
        public void onPictureTaken(final byte[] imageData, final Camera camera)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // The raw JPEG bytes are written first, then the same file is overwritten with
                    // a scaled, rotated copy at quality 90.
                    File folder = new File(selfieFolder);
                    if (!folder.exists())
                        folder.mkdirs();

                    Calendar now = Calendar.getInstance();
                    // The file name comes from the current time, with underscores separating the
                    // time fields.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
                    String formattedDate = dateFormat.format(now.getTime());

                    String filePath = selfieFolder + formattedDate + ".jpg";
                    try (FileOutputStream fos = new FileOutputStream(filePath))
                    {
                        fos.write(imageData);
                        fos.close();
                        fos.flush();
                    } catch (IOException e)
                    {

                    }
                    // Two-pass decode: bounds only first to compute inSampleSize for the screen
                    // width by the height minus 100 px, then the real decode at that scale.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                    options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

                    try
                    {
                        // If rotation throws, the unrotated bitmap is what gets saved.
                        bitmap = rotateBitmap(bitmap, cameraRotation);
                    } catch (Exception err)
                    {
                    }

                    try (FileOutputStream fos = new FileOutputStream(filePath))
                    {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                        fos.flush();

                        // The database row and the "isNew" flag are written only after the rotated
                        // image is saved without an IOException.
                        IntruderPhotoDatabase photoDatabase = new IntruderPhotoDatabase(getApplicationContext());
                        photoDatabase.addPhoto(filePath, formattedDate, "" + appLabel);

                        // commit() writes synchronously, which is fine on this background thread.
                        prefsEditor.putBoolean("isNew", true);
                        prefsEditor.commit();
                        bitmap.recycle();
                    } catch (IOException err)
                    {

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void unused)
                {
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    public boolean initCipher()
    {
        String KEY_NAME = "example_key";
        try
        {
            // AES/CBC/PKCS7 matches the block mode and padding the key was generated with in
            // createFingerprintKey.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // keyStore is only set by createFingerprintKey; calling this first throws on the null
            // store and returns false.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // Any failure, such as a missing key or a key invalidated after new fingerprints were
            // enrolled, makes this return false and disables fingerprint unlock.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    protected void initSoundPool()
    {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Up to 6 sounds may play at once, so rapid key clicks can overlap.
        soundPool = (new SoundPool.Builder()).setAudioAttributes(attributes).setMaxStreams(6).build();

    }

    protected void createFingerprintKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException
    {
        // Runs on every onCreate, generating a new key under the same alias that replaces any
        // earlier one.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyStore.load(null);
        String KEY_NAME = "example_key";
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        // Because user authentication is required, the cipher built on this key can only be used
        // after a successful fingerprint read.
        keyGenerator.generateKey();
    }
}
