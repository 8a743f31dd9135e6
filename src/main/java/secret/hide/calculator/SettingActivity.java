/*
 * Builds the settings screen from the default SharedPreferences and saves every change back
 * through one shared editor. Row clicks go through onClick, which opens another screen, opens a
 * dialog, or flips the row's switch so that onCheckedChanged does the saving. While the face-down
 * switch is on, an accelerometer listener runs the stored action: go to the home screen, launch a
 * picked app, or open a saved URL. The action is set through ChoiceDialogFragment, the app picker
 * and the URL dialog. A one-time ad-removal purchase, its restore and the cached price go through
 * a lazily connected Play Billing client. Shortly after stopping, the screen closes its task if
 * the display is off or another app is in front.
 */
package secret.hide.calculator;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import ads.AdDisplayHelper;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import secret.applock.ApplockSettingActivity;

import app.vault.dialog.AppUtils;

/**
 * Implements three listener interfaces so that one instance handles row clicks, switch toggles and
 * the face-down action choice. onCreate wires the rows and switches to it.
 */
public class SettingActivity extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, ChoiceDialogFragment.ChoiceListener {
    /**
     * Assigned in onCreate, so it points at the most recently created instance.
     */
    public static SettingActivity instance;
    SharedPreferences prefs;
    MaterialSwitch fingerSwitch;
    MaterialSwitch faceDownSwitch;
    MaterialSwitch equalSwitch;
    MaterialSwitch soundSwitch;
    MaterialSwitch screenshotSwitch;
    /**
     * One editor is shared by every handler. Each change ends with commit, which writes
     * synchronously, so later reads of prefs, such as the one in applySecureFlag, already see the
     * new value.
     */
    SharedPreferences.Editor prefsEditor;
    MaterialTextView intervalText, faceDownActionText, recoveryOptionText;
    PowerManager powerManager;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * faceDownEnabled mirrors the "faceDown" preference and decides whether the lifecycle methods
     * register the sensor listener. faceDownTriggered is set by the first face-down reading so
     * that one flip runs the action only once.
     */
    boolean hasAccelerometer, faceDownEnabled, faceDownTriggered;
    /**
     * selectedAction is the stored choice under "selectedPos": 0 goes home, 1 launches an app and
     * 2 opens a URL. faceDownAction holds the position last picked in the choice dialog.
     */
    public int selectedAction, faceDownAction;
    String packageName, url, targetUrl;
    int dialogResult, themeId;
    /**
     * Set true when an app is picked or the gesture opens the URL. Set false when the URL dialog
     * is cancelled or rejects its input.
     */
    boolean actionChosen = false;
    /**
     * The ad-free purchase row, hidden once "hideAd" is stored.
     */
    View adView;

    private BillingClient billingClient;
    /**
     * True only between a successful setup callback and a disconnect. connectBilling uses it to
     * skip reconnecting.
     */
    private boolean billingReady;
    CircularProgressIndicator progressIndicator;
    /**
     * Routes the results of the purchase flow to onPurchasesUpdated. As a field initializer it
     * exists before onCreate builds the client with it.
     */
    private final PurchasesUpdatedListener purchaseListener = this::onPurchasesUpdated;
    /**
     * Describes the single one-time product whose details supply the price and the purchase flow.
     * Because the list holds one product, callers read index 0 of the result.
     */
    QueryProductDetailsParams productQuery = QueryProductDetailsParams.newBuilder()
            .setProductList(ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("remove_ads_forever")
                            .setProductType("inapp")
                            .build()))
            .build();
    /**
     * Asks for every in-app purchase the account owns. The restore paths treat a non-null first
     * entry as owning the ad removal.
     */
    QueryPurchasesParams purchaseQuery =
            QueryPurchasesParams.newBuilder()
                    .setProductType("inapp")
                    .build();


    /**
     * Cancel handler of the URL dialog. It closes the dialog and clears actionChosen so no URL
     * choice counts as made.
     */
    private void dismissUrlDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
        actionChosen = false;
    }

    /**
     * Called from the dialog's show listener, because the buttons exist only once the dialog is
     * shown. Replacing the default handlers keeps OK from closing the dialog by itself, so
     * validateAndSaveUrl decides whether to dismiss.
     */
    private void bindUrlDialogButtons(AlertDialog dialog, TextInputEditText input,
                                      DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> validateAndSaveUrl(input, dialogInterface, v));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(v -> dismissUrlDialog(dialog, v));
    }

    /**
     * Runs when the recovery screen started from onClick returns. Only a RESULT_OK with the same
     * request code re-reads the stored answer and email.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5647 && resultCode == RESULT_OK) {
            String answer = prefs.getString("answer", "");
            String regEmail = prefs.getString("regEmail", "");
            // The hint stays visible only while both recovery options are empty. For example, a
            // saved email with no answer hides it.
            boolean showHint = regEmail.isEmpty() && answer.isEmpty();
            recoveryOptionText.setVisibility(showHint ? View.VISIBLE : View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the preference that matches the toggled switch. The final commit covers the branches
     * that only put a value.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.finger_btn) {
            prefsEditor.putBoolean("isFinger", isChecked);
            Toast.makeText(getApplicationContext(),
                    isChecked ? getResources().getString(R.string.text_imprint_awesome) : getResources().getString(R.string.text_imprint_disabled),
                    Toast.LENGTH_SHORT).show();
        } else if (id == R.id.ss_btn) {
            // Committed before applySecureFlag, because that method reads the value back from
            // prefs rather than using isChecked.
            prefsEditor.putBoolean("isSSOff", isChecked);
            prefsEditor.commit();
            Toast.makeText(getApplicationContext(),
                    isChecked ? R.string.ss_protect_on : R.string.ss_protect_off,
                    Toast.LENGTH_SHORT).show();
            // Reapplies the window flag here and on the AllItemActivity instance held in its
            // static field, so that screen follows the new setting at once.
            applySecureFlag();
            AllItemActivity.currentInstance.applySecureFlag();
        } else if (id == R.id.equal_btn) {
            prefsEditor.putBoolean("needEqual", isChecked);
        } else if (id == R.id.face_btn) {
            if (isChecked) {
                // With no accelerometer, unchecking the switch calls this method again with
                // isChecked false. That run takes the else branch, stores false and unregisters
                // the listener.
                if (hasAccelerometer) {
                    prefsEditor.putBoolean("faceDown", true);
                    prefsEditor.commit();
                    // registerListener reports whether registration worked, so faceDownEnabled
                    // stays false on failure and onResume does not register again.
                    faceDownEnabled = sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.text_accel_error),
                            Toast.LENGTH_LONG).show();
                    faceDownSwitch.setChecked(false);
                }
            } else {
                prefsEditor.putBoolean("faceDown", false);
                prefsEditor.commit();
                faceDownEnabled = false;
                sensorManager.unregisterListener(faceDownListener);
            }
        } else if (id == R.id.sound_btn) {
            prefsEditor.putBoolean("calcSound", isChecked);
        }
        prefsEditor.commit();
    }

    /**
     * Rows that own a switch toggle it and let onCheckedChanged save. Every branch that returns
     * early skips the shared startActivity at the end, so that call only runs when intent was set.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        if (id == R.id.rl_changePassword) {
            intent = new Intent(getApplicationContext(), SetAppPasswordActivity.class);
        } else if (id == R.id.rl_fake) {
            intent = new Intent(getApplicationContext(), FakePinActivity.class);
        } else if (id == R.id.rl_Advanced) {
            intent = new Intent(getApplicationContext(), AdvancedSettings.class);
        } else if (id == R.id.rl_interval) {
            showIntervalDialog();
            return;
        } else if (id == R.id.rl_recovery) {
            intent = new Intent(getApplicationContext(), SetEmailActivity.class);
            intent.putExtra("fromReset", true);
            // Started for a result so that onActivityResult can refresh the recovery hint. The
            // request code must match the one checked there.
            startActivityForResult(intent, 5647);
            return;
        } else if (id == R.id.btnApplocksettings) {
            intent = new Intent(getApplicationContext(), ApplockSettingActivity.class);
        } else if (id == R.id.rlFingerMode) {
            // The finger row gets this listener only when fingerprints are usable. Otherwise it
            // shows the toast stored in its tag.
            fingerSwitch.setChecked(!fingerSwitch.isChecked());
            return;
        } else if (id == R.id.rlSSProtect) {
            screenshotSwitch.setChecked(!screenshotSwitch.isChecked());
            return;
        } else if (id == R.id.rlFaceDown) {
            faceDownSwitch.setChecked(!faceDownSwitch.isChecked());
            return;
        } else if (id == R.id.rlFaceDownAction) {
            // The dialog gets the current choice under "position" so it can preselect it. The pick
            // comes back through onChoiceSelected.
            FragmentManager fm = getFragmentManager();
            ChoiceDialogFragment choiceDialog = new ChoiceDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", selectedAction);
            choiceDialog.setArguments(bundle);
            choiceDialog.show(fm, "alert_dialog_radio");
            return;
        } else if (id == R.id.rlEqual) {
            equalSwitch.setChecked(!equalSwitch.isChecked());
            return;
        } else if (id == R.id.rlSound) {
            soundSwitch.setChecked(!soundSwitch.isChecked());
            return;
        } else if (id == R.id.rl_shareApp) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareString));
            // Wraps the send intent in a chooser, so startActivity shows the share targets.
            intent = Intent.createChooser(intent, "Share via");
        } else if (id == R.id.rlAdFree) {
            // Connects if needed, then starts the purchase flow for the single product.
            connectBilling(true, false);
            return;
        } else {
            return;
        }
        startActivity(intent);
    }

    /**
     * Sets up the screen in order: theme, billing, ad-free row and price, rows, switches, recovery
     * hint, interval and action labels, the accelerometer, and finally the window flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        themeId = FileUtils.getCurrentStyle(prefs);
        // The theme has to be set before setContentView so the inflated views use it.
        setTheme(themeId);
        setContentView(R.layout.activity_setting);
        instance = this;
        progressIndicator = findViewById(R.id.progressBarRestoring);
        // One client is built per activity with pending purchases enabled. Results of any later
        // purchase arrive at purchaseListener.
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        // The price is fetched from the store only when none is cached. On success
        // queryProductDetails saves it under "price" and shows it.
        if (prefs.getString("price", "").equals("")) {
            connectBilling(false, false);
        }
        adView = findViewById(R.id.rlAdFree);
        findViewById(R.id.rlPolicy).setOnClickListener(v -> openPrivacyPolicy(v));
        findViewById(R.id.textViewRestore).setOnClickListener(v -> onRestoreClicked(v));
        adView.setVisibility(prefs.getBoolean("hideAd", false) ? View.GONE : View.VISIBLE);
        String price = prefs.getString("price", "");
        if (price.length() > 0)
            ((MaterialTextView) findViewById(R.id.tvAdPrice)).setText(
                    price + " " + getResources().getString(R.string.descr_for_lifetime));
        adView.setOnClickListener(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View layoutFingerMode = findViewById(R.id.rlFingerMode);

        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rl_shareApp).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rl_Advanced).setOnClickListener(this);
        findViewById(R.id.rlSSProtect).setOnClickListener(this);
        findViewById(R.id.rl_fake).setOnClickListener(this);
        findViewById(R.id.rlSound).setOnClickListener(this);

        fingerSwitch = findViewById(R.id.finger_btn);
        equalSwitch = findViewById(R.id.equal_btn);
        soundSwitch = findViewById(R.id.sound_btn);
        screenshotSwitch = findViewById(R.id.ss_btn);
        faceDownSwitch = findViewById(R.id.face_btn);
        // Each switch is set from prefs before its listener is attached, so these first setChecked
        // calls write nothing and show no toast.
        faceDownEnabled = prefs.getBoolean("faceDown", false);
        faceDownSwitch.setChecked(faceDownEnabled);

        soundSwitch.setChecked(prefs.getBoolean("calcSound", true));
        equalSwitch.setChecked(prefs.getBoolean("needEqual", false));
        equalSwitch.setOnCheckedChangeListener(this);
        soundSwitch.setOnCheckedChangeListener(this);
        screenshotSwitch.setChecked(prefs.getBoolean("isSSOff", true));
        screenshotSwitch.setOnCheckedChangeListener(this);
        faceDownSwitch.setOnCheckedChangeListener(this);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        // There are three cases. With no fingerprint hardware or a missing manager, the whole row
        // is hidden. With hardware but no secure lock screen or no enrolled prints, the switch is
        // disabled and tapping the row shows the tag text. Otherwise the row toggles the switch.
        if (keyguardManager != null && fingerprintManager != null &&
                fingerprintManager.isHardwareDetected()) {
            if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                layoutFingerMode.setTag(getResources().getString(R.string.text_register_imprint));
                layoutFingerMode.setOnClickListener(imprintClickListener);
                fingerSwitch.setClickable(false);
                fingerSwitch.setEnabled(false);
            } else {
                layoutFingerMode.setOnClickListener(this);
                fingerSwitch.setChecked(prefs.getBoolean("isFinger", false));
                fingerSwitch.setOnCheckedChangeListener(this);
            }
        } else {
            findViewById(R.id.flFingerHolder).setVisibility(View.GONE);
        }

        String answer = prefs.getString("answer", "");
        String regEmail = prefs.getString("regEmail", "");
        boolean showHint = regEmail.isEmpty() && answer.isEmpty();
        recoveryOptionText = findViewById(R.id.textViewRecoveryOption);
        recoveryOptionText.setVisibility(showHint ? View.VISIBLE : View.GONE);
        intervalText = findViewById(R.id.tvIntervalTime);
        // The interval defaults to 2 seconds and is shown here as "N sec".
        int time = prefs.getInt("interval", 2);
        intervalText.setText(time + " sec");
        selectedAction = prefs.getInt("selectedPos", 0);
        faceDownActionText = findViewById(R.id.tvFDAction);
        // Position 0 is the close action and 1 shows the saved app name. Any other value is
        // treated as the website action with the saved URL.
        if (selectedAction == 0) {
            faceDownActionText.setText(getResources().getString(R.string.descr_action_close_app));
        } else if (selectedAction == 1) {
            faceDownActionText.setText(getResources().getString(R.string.descr_another_app)
                    + " " + prefs.getString("app_name", ""));
        } else {
            faceDownActionText.setText(getResources().getString(R.string.descr_action_website)
                    + prefs.getString("URL_Name", ""));
        }

        // If the lookup throws, hasAccelerometer stays false, so the face-down switch refuses to
        // turn on.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            hasAccelerometer = sensors.size() > 0;
            if (hasAccelerometer) {
                sensor = sensors.get(0);
            }
        } catch (Exception e) {
            System.out.println("++++exception5: " + e.getMessage());
        }
        if (faceDownEnabled) {
            sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        applySecureFlag();
    }

    /**
     * Ends the billing connection only if it is open. Any exception during the check is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (billingClient.isReady()) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes back first and then asks AdDisplayHelper to show an ad.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            AdDisplayHelper.instance.showAd(this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again because onStop unregisters while the gesture is enabled.
        if (faceDownEnabled) {
            sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        // Stops sensor updates while the screen is not visible.
        if (faceDownEnabled) {
            sensorManager.unregisterListener(faceDownListener);
        }
        // Close the app once the screen is off or another app is in the foreground
        Timer timer = new Timer();
        // Runs once, 1000 ms after onStop, on the Timer's own thread. Cancelling inside run ends
        // that thread after this single use. finishAffinity closes every activity in this task.
        // Errors from the screen or foreground lookup are only printed.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager)
                            || !AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                        finishAffinity();
                    }
                } catch (Exception e) {
                    System.out.println("++++exception10: " + e.getMessage());
                }
            }
        };

        timer.schedule(task, 1000);
        super.onStop();
    }

    /**
     * Position 0 is saved here at once. Positions 1 and 2 save later, from onAppSelected or
     * validateAndSaveUrl, once the user finishes the picker or the dialog.
     */
    @Override
    public void onChoiceSelected(int position) {
        faceDownAction = position;
        if (position == 0) {
            selectedAction = 0;
            // Stores a marker string for the close action next to position 0.
            prefsEditor.putString("CloseAppIns", "CLS_APP");
            prefsEditor.putInt("selectedPos", selectedAction);
            prefsEditor.commit();
            faceDownActionText.setText(getResources().getString(R.string.descr_action_close_app));
        } else if (position == 1) {

            showAppPicker();
            if (actionChosen) {
                faceDownAction = selectedAction;
            }
        } else if (position == 2) {
            showUrlDialog();
            if (actionChosen) {
                faceDownAction = selectedAction;
            }
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through its buttons. Their handlers are
     * attached in the show listener.
     */
    public void showUrlDialog() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(getResources().getString(R.string.new_website))
                .setPositiveButton(getResources().getString(R.string.descr_ok), null)
                .setNegativeButton(getResources().getString(R.string.descr_cancel), null)
                .setCancelable(false)
                .create();

        TextInputEditText input = new TextInputEditText(this);
        input.setHint(R.string.enter_url);
        int inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        input.setInputType(inputType);
        dialog.setView(input);
        dialog.setOnShowListener(d -> bindUrlDialogButtons(dialog, input, d));
        dialog.show();
    }

    /**
     * Used on the finger row when fingerprints can't be used. The message comes from the tag set
     * in onCreate.
     */
    View.OnClickListener imprintClickListener = view -> showImprintToast(view);

    private void showImprintToast(View view) {
        String toast = (String) view.getTag();
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    private void openPrivacyPolicy(View view) {
        Intent intent = new Intent(getApplicationContext(), PrivacyActivity.class);
        startActivity(intent);
    }

    /**
     * Reads z acceleration (values[2], in m/s²). The device counts as face down only when z lies
     * strictly between -10 and -9. For example, -9.8 triggers, while -8.5 or 9.8 do not.
     */
    private final SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float z = event.values[2];
            // Device lying face down
            if (!(z > 9.0f && z < 10.0f) && z > -10.0f && z < -9.0f) {
                // After the first trigger, every later face-down reading returns here, so one flip
                // runs the action only once.
                if (faceDownTriggered) {
                    return;
                }
                faceDownTriggered = true;
                // The actions are checked as separate ifs in the order 1, 2, 0. Each branch keeps
                // selectedAction unchanged, so at most one runs.
                if (selectedAction == 1) {
                    // The package name is the one saved by onAppSelected. The URL below comes from
                    // validateAndSaveUrl.
                    String targetPackage = prefs.getString("Package_Name", null);
                    FileUtils.launchApp(getApplicationContext(), getPackageManager(), targetPackage);
                }
                if (selectedAction == 2) {
                    targetUrl = prefs.getString("URL_Name", null);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                    actionChosen = true;
                    selectedAction = 2;
                }

                if (selectedAction == 0) {
                    // Sends the user to the launcher. The NEW_TASK flag lets the home activity
                    // start in its own task.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };


    /**
     * Reads "isSSOff", defaulting to true. True adds FLAG_SECURE, which stops screenshots and
     * screen recording of this window. False clears the flag.
     */
    public void applySecureFlag() {
        boolean blockScreenshots = prefs.getBoolean("isSSOff", true);
        if (blockScreenshots) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Keeps only the installed apps that have a launch intent. It queries the package manager once
     * per app, which is why showAppPicker runs it off the main thread.
     */
    public List<ApplicationInfo> getLaunchableApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> launchableApps = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(app.packageName);
            if (launchIntent != null) {
                launchableApps.add(app);
            }
        }
        return launchableApps;
    }

    public void showAppPicker() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        // The one-element array lets the background lambda hand its list on to the main-thread
        // lambda. The dialog shows right away with its loading text while the list builds.
        final List<ApplicationInfo>[] apps = new List[]{new ArrayList<>()};
        dialog.setContentView(R.layout.app_layout);
        dialog.findViewById(R.id.btnClose).setOnClickListener(view -> dismissDialog(dialog, view));
        // Each call creates a new single-thread executor for this one load.
        Executors.newSingleThreadExecutor().execute(() -> loadLaunchableApps(apps, dialog));
        dialog.show();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs on the executor thread and only builds the list. All view work is posted to the main
     * looper.
     */
    private void loadLaunchableApps(final List<ApplicationInfo>[] apps, final Dialog dialog) {
        apps[0] = getLaunchableApps(this);
        new Handler(Looper.getMainLooper()).post(() -> populateAppList(dialog, apps));
    }

    private void populateAppList(final Dialog dialog, final List<ApplicationInfo>[] apps) {
        // Skips the update if the activity was destroyed while the list loaded, since the dialog
        // belongs to it.
        if (isDestroyed()) return;
        View loadingView = dialog.findViewById(R.id.textViewLoading);
        loadingView.setVisibility(View.GONE);
        ListView listView = dialog.findViewById(R.id.lvApp);
        AppInfoAdapter adapter = new AppInfoAdapter(this, apps[0], getPackageManager());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onAppSelected(dialog, parent, view, position, id));
    }

    /**
     * Saves the app's package and label, sets action 1 and commits. Then it closes the dialog and
     * rebuilds the label from the saved "app_name".
     */
    private void onAppSelected(Dialog dialog, AdapterView<?> parent, View view, int position,
                               long id) {
        ApplicationInfo selectedApp = (ApplicationInfo) ((AppInfoAdapter) parent.getAdapter()).getItem(position);
        String packageName = selectedApp.packageName;
        this.packageName = packageName;
        prefsEditor.putString("Package_Name", this.packageName);
        prefsEditor.putString("app_name", selectedApp.loadLabel(getPackageManager()) + "");
        actionChosen = true;
        selectedAction = 1;
        prefsEditor.putInt("selectedPos", selectedAction);
        prefsEditor.commit();
        dialogResult = 1;
        dialog.dismiss();
        faceDownActionText.setText(
                getResources().getString(R.string.descr_another_app)
                        + " " + prefs.getString("app_name", ""));
    }

    /**
     * There are three callers. onCreate passes (false, false) to fetch the price quietly. The
     * ad-free row passes (true, false) to launch a purchase. Restore passes (false, true). The
     * progress indicator shows for the last two. When already connected, it goes straight to the
     * product query.
     */
    private void connectBilling(boolean showProgress, boolean restore) {
        if (!billingReady) {
            if (restore || showProgress) {
                progressIndicator.setVisibility(View.VISIBLE);
            }
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // 0 is BillingResponseCode.OK. Any other code shows a toast and leaves
                    // billingReady false, so the next call tries to connect again.
                    if (billingResult.getResponseCode() == 0) {
                        billingReady = true;
                        queryProductDetails(showProgress, restore);
                    } else {
                        Toast.makeText(SettingActivity.this, R.string.something_went_wrong_please_try_later, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Cleared so that the next connectBilling call reconnects.
                    billingReady = false;
                }
            });
        } else {
            queryProductDetails(showProgress, restore);
        }
    }

    /**
     * launchPurchase receives connectBilling's showProgress flag. The checks run in this order: an
     * empty list shows a toast; otherwise the code launches the purchase, runs the restore, or
     * caches the price.
     */
    private void queryProductDetails(boolean launchPurchase, boolean restore) {
        billingClient.queryProductDetailsAsync(productQuery, (billingResult, productDetailsList) -> {
            if (!productDetailsList.isEmpty()) {
                if (launchPurchase) {
                    try {
                        runOnUiThread(() -> launchPurchaseFlow(productDetailsList));
                    } catch (Exception e) {
                        System.out.println("++++exception12: " + e.getMessage());
                    }
                } else {
                    if (restore) {
                        try {
                            // The restore path shows progress, asks for owned purchases and
                            // returns before the price branch.
                            runOnUiThread(this::showProgress);
                        } catch (Exception e) {
                            System.out.println("++++exception6: " + e.getMessage());
                        }
                        billingClient.queryPurchasesAsync(purchaseQuery, this::onRestoreQueryAfterProducts);
                        return;
                    }
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                            ((ProductDetails) productDetailsList.get(0)).getOneTimePurchaseOfferDetails();
                    // With no one-time offer, no price is cached and the indicator is left as it
                    // is.
                    if (offerDetails == null) return;
                    final String price = offerDetails.getFormattedPrice();
                    // Cached with apply, so onCreate skips the store query on later visits.
                    prefs.edit().putString("price", price).apply();
                    try {
                        runOnUiThread(() -> showAdPrice(price));
                    } catch (Exception e) {
                        System.out.println("++++exception8: " + e.getMessage());
                    }
                }
            } else {
                try {
                    runOnUiThread(() -> showNoProductToast());
                } catch (Exception e) {
                    System.out.println("++++exception9: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Takes the first element of the product list, which holds the single product from
     * productQuery.
     */
    private void launchPurchaseFlow(List productDetails) {
        progressIndicator.setVisibility(View.GONE);
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails((ProductDetails) productDetails.get(0))
                .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams)).build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * The codes are BillingResponseCode values. 0 (OK) and 7 (ITEM_ALREADY_OWNED) both store
     * "hideAd" and hide this row and AllItemActivity's native ad. -2, 3, 4 and 5
     * (FEATURE_NOT_SUPPORTED, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR) show the
     * not-supported toast. 6 (ERROR) shows a generic error. Any other code, such as 1
     * (USER_CANCELED), does nothing.
     */
    private void onPurchasesUpdated(BillingResult result, List purchases) {
        int code = result.getResponseCode();
        switch (code) {
            case 0:
                prefsEditor.putBoolean("hideAd", true);
                prefsEditor.commit();
                adView.setVisibility(View.GONE);
                Toast.makeText(this, R.string.text_thanks_purchase, Toast.LENGTH_SHORT).show();
                if (AllItemActivity.nativeAdView != null)
                    AllItemActivity.nativeAdView.setVisibility(View.GONE);

                // The "purchased" analytics event is logged only for a new purchase (code 0), not
                // for code 7.
                FirebaseAnalytics.getInstance(this).logEvent("purchased", null);
                break;
            case -2:
            case 3:
            case 4:
            case 5:
                Toast.makeText(this, R.string.text_purchase_no_support, Toast.LENGTH_SHORT).show();
                break;
            case 6:
                Toast.makeText(this, R.string.text_error_occured, Toast.LENGTH_SHORT).show();
                break;
            case 7:
                prefsEditor.putBoolean("hideAd", true);
                prefsEditor.commit();
                Toast.makeText(this, R.string.purchase_restored, Toast.LENGTH_SHORT).show();
                adView.setVisibility(View.GONE);
                if (AllItemActivity.nativeAdView != null)
                    AllItemActivity.nativeAdView.setVisibility(View.GONE);
                break;
        }
    }

    private void showAdPrice(String price) {
        MaterialTextView adPriceTextView = findViewById(R.id.tvAdPrice);
        adPriceTextView.setText(price + " " + getResources().getString(R.string.descr_for_lifetime));
        progressIndicator.setVisibility(View.GONE);
    }

    private void showNoProductToast() {
        Toast.makeText(this, "No product available to purchase!", Toast.LENGTH_SHORT).show();
    }

    private void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * When already connected, it queries owned purchases directly. Otherwise it connects with the
     * restore flag, and purchases are queried after the product details load.
     */
    private void onRestoreClicked(View v) {
        if (billingReady) {
            progressIndicator.setVisibility(View.VISIBLE);
            billingClient.queryPurchasesAsync(purchaseQuery, this::onRestoreQueryResult);
        } else {
            connectBilling(false, true);
        }
    }

    private void showIntervalDialog() {
        final CharSequence[] labels = {"1 second", "2 seconds", "4 seconds", "8 seconds",
                "20 seconds", "40 seconds", "60 seconds"};
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(getResources().getString(R.string.descr_slideshow_interval));
        // values and labels are parallel, and the picked index selects from both. For
        // example, index 4 shows "20 seconds" and stores 20 under "interval".
        int[] values = {1, 2, 4, 8, 20, 40, 60};
        builder.setItems(labels, (dialog, item) ->
                onIntervalSelected(labels, values, dialog, item)).create().show();
    }

    /**
     * The dialog's item index picks both the shown label and the stored number of seconds.
     */
    private void onIntervalSelected(CharSequence[] labels, int[] values,
                                    DialogInterface dialog, int item) {
        intervalText.setText(labels[item]);
        int time = values[item];
        prefsEditor.putInt("interval", time);
        prefsEditor.commit();
    }

    /**
     * Hands the result of the direct query from onRestoreClicked to the UI thread.
     */
    private void onRestoreQueryResult(BillingResult billingResult,
                                      List purchases) {
        try {
            runOnUiThread(() -> onRestoreResult(purchases));
        } catch (Exception e) {
            System.out.println("++++exception1: " + e.getMessage());
        }
    }

    /**
     * Hides the indicator first. Any non-null first purchase counts as restored and stores
     * "hideAd". An empty or null list shows the nothing-to-restore toast.
     */
    private void onRestoreResult(List purchases) {
        progressIndicator.setVisibility(View.GONE);
        if (purchases != null && !purchases.isEmpty() && purchases.get(0) != null) {
            prefsEditor.putBoolean("hideAd", true);
            prefsEditor.commit();
            adView.setVisibility(View.GONE);
            Toast.makeText(this, R.string.purchase_restored, Toast.LENGTH_SHORT).show();
            if (AllItemActivity.nativeAdView != null)
                AllItemActivity.nativeAdView.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "You do not have purchased item to restore.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the restore that runs after reconnecting, reached from queryProductDetails. Its UI
     * handling is the same as onRestoreResult.
     */
    private void onRestoreQueryAfterProducts(BillingResult billingResult,
                                             List purchases) {
        try {
            runOnUiThread(() -> onRestoreCompleted(purchases));
        } catch (Exception e) {
            System.out.println("++++exception7: " + e.getMessage());
        }
    }

    private void onRestoreCompleted(List purchases) {
        progressIndicator.setVisibility(View.GONE);
        if (purchases != null && !purchases.isEmpty() && purchases.get(0) != null) {
            prefsEditor.putBoolean("hideAd", true);
            prefsEditor.commit();
            adView.setVisibility(View.GONE);
            Toast.makeText(this, R.string.purchase_restored, Toast.LENGTH_SHORT).show();
            if (AllItemActivity.nativeAdView != null)
                AllItemActivity.nativeAdView.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "You do not have purchased item to restore.", Toast.LENGTH_LONG).show();
        }
    }

    private void validateAndSaveUrl(TextInputEditText input, DialogInterface dialogInterface,
                                    View v) {
        String url = input.getEditableText().toString();
        boolean isValidUrl = Patterns.WEB_URL.matcher(url).matches();
        if (isValidUrl) {
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "https://" + url;
            }
            this.url = url;
            dialogInterface.dismiss();
            selectedAction = 2;
            prefsEditor.putString("URL_Name", this.url);
            prefsEditor.putInt("selectedPos", selectedAction);
            prefsEditor.commit();
            faceDownActionText.setText(
                    getResources().getString(R.string.descr_action_website) + " " + url);
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
            actionChosen = false;
            faceDownAction = 2;
        }
        // Set to 2 whether or not the URL was accepted.
        dialogResult = 2;
    }
}
