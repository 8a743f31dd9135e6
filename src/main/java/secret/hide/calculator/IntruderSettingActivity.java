/*
 * Edits the intruder-selfie preferences. Two switches and a dialog write "isSelfie",
 * "isSelfieSound" and "tryCount", and onCreate reads them back into the views. Tapping a row
 * toggles its switch, so row taps and switch taps both save through onCheckedChanged. When the
 * "faceDown" preference is on, an accelerometer listener runs the saved face-down action; it is
 * registered in onStart and removed in onStop. Leaving the screen schedules a check that closes
 * the app's task unless the app is back in the foreground with the screen on.
 */
package secret.hide.calculator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.SwitchCompat;

import com.ads.TemplateView;

import java.util.Timer;
import java.util.TimerTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.vault.dialog.AppUtils;

import ads.AdDisplayHelper;

public class IntruderSettingActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    TextView statusText;
    TextView tryCountText;
    SharedPreferences prefs;
    SwitchCompat enableSwitch;
    SwitchCompat shutterSwitch;
    View enableRow;
    View soundRow;
    PowerManager powerManager;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Face-down action from the "selectedPos" preference: 0 goes to the home screen, 1 launches
     * the saved package and 2 opens the saved URL. Any other value does nothing.
     */
    public int selectedPos;
    /**
     * Set on the first face-down reading so the action runs only once. Nothing in this class
     * clears it, so it stays true for this activity instance.
     */
    boolean actionTriggered;
    String url;
    MediaPlayer mediaPlayer;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any exception, such as Uri.parse on a missing URL or an intent no activity can
            // handle, is swallowed so the sensor callback does not crash.
            try {
                // values[2] is acceleration in m/s² along the axis out of the screen; with the
                // device lying face down, gravity makes it about -9.8.
                float z = event.values[2];
                // React only when the device lies face down
                if (!(z > 9.0f && z < 10.0f) && z > -10.0f && z < -9.0f) {
                    // Only z strictly between -10 and -9 gets here: -9.81 fires, while 9.81 (face
                    // up) and -8.5 (tilted) do not.
                    if (!actionTriggered) {
                        actionTriggered = true;
                        if (selectedPos == 1) {
                            String packageName = prefs.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                        }
                        if (selectedPos == 2) {
                            url = prefs.getString("URL_Name", null);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                        if (selectedPos == 0) {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            IntruderSettingActivity.this.startActivity(startMain);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * which is the 0-based index of the picked row among ten, so the stored count is 1 to 10.
     * Picking "3 times" gives which 2 and stores 3.
     */
    private void setTryCount(DialogInterface dialog, int which) {
        tryCountText.setText((which + 1) + getString(R.string.times_));
        prefs.edit().putInt("tryCount", which + 1).apply();
    }

    /**
     * Reads this screen's template size from MyApplication.actNamesContainer, where
     * "<SimpleName>_size:" is followed by a style that ends at the next "-". For example,
     * "IntruderSettingActivity_size:big-" yields "big". "small" and "big" pick their layouts, and
     * any other style gets the medium one. If the class name is absent, the ad view is hidden.
     */
    private void showTemplateAd() {
        TemplateView template = findViewById(R.id.my_template);
        String className = this.getClass().getSimpleName();
        if (MyApplication.actNamesContainer.contains(className)) {
            String key = className + "_size:";
            int start = MyApplication.actNamesContainer.indexOf(key) + key.length();
            int end = MyApplication.actNamesContainer.indexOf("-", start);
            String style = MyApplication.actNamesContainer.substring(start, end);
            int layoutRes;
            if (style.equals("small")) {
                layoutRes = R.layout.gnt_small_template_view;
            } else if (style.equals("big")) {
                layoutRes = R.layout.gnt_large_template_view;
            } else {
                layoutRes = R.layout.gnt_medium_template_view;
            }
            template.inflateLayout(this, layoutRes);
            template.loadAd();
        } else {
            template.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The ad is requested after super has handled the back press.
        AdDisplayHelper.instance.showAd(this, null);
    }

    /** The lock screen's intruder selfie needs the camera: asked for while selfies are on. */
    private void askForCamera() {
        // The default of true matches onCreate's, so a user who never touched the switch is still
        // asked. Request code 31 tags this request.
        if (prefs.getBoolean("isSelfie", true) && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 31);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Row taps from onClick also arrive here, through setChecked.
        int checkId = buttonView.getId();
        if (checkId != R.id.shutter_btn) {
            if (checkId == R.id.enable_btn) {
                statusText.setText(getResources().getString(R.string.descr_intruder_on).concat(" " + getString(isChecked ? R.string.on : R.string.off)));
                // Saved before askForCamera because that method reads "isSelfie": turning the
                // switch on asks for the camera, and turning it off asks nothing.
                prefs.edit().putBoolean("isSelfie", isChecked).apply();
                askForCamera();
                return;
            }
            return;
        }
        // Only the shutter switch gets here; every other id has already returned above.
        prefs.edit().putBoolean("isSelfieSound", isChecked).apply();
    }

    @Override
    public void onClick(View view) {
        SwitchCompat toggle;
        int id = view.getId();
        // Each row maps to the switch it holds. The try-count row opens a dialog instead and
        // returns without toggling anything.
        if (id == R.id.rlEnable) {
            toggle = enableSwitch;
        } else if (id == R.id.rlSound) {
            toggle = shutterSwitch;
        } else {
            if (id == R.id.rl_tryCount) {

                CharSequence[] singleItems = new CharSequence[]{"1 time", "2 times", "3 times", "4 times", "5 times", "6 times", "7 times", "8 times", "9 times", "10 times"};        // arrays : Items to be displayed in dialog
                new MaterialAlertDialogBuilder(this).setTitle(getResources().getString(R.string.wrong_attempts)).setItems(singleItems, (dialog, which) -> setTryCount(dialog, which)).create().show();
            }
            return;
        }
        // Flipping the switch fires onCheckedChanged, which saves the preference.
        toggle.setChecked(!toggle.isChecked());
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Preferences load first because the theme is chosen from them. setTheme must come before
        // setContentView to affect the inflated views.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setTheme(FileUtils.getCurrentStyle(prefs));
        setContentView(R.layout.applock_intruder_setting);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean hasPurchasedPremium;
        hasPurchasedPremium = prefs.getBoolean("hideAd", false);
        // "hideAd" defaults to false, so the template ad shows unless that flag has been set.
        if (!hasPurchasedPremium) {
            showTemplateAd();
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        statusText = findViewById(R.id.tvIntruder);
        statusText.setText(getResources().getString(R.string.descr_intruder_on) + " " + getString(prefs.getBoolean("isSelfie", true) ? R.string.on : R.string.off));
        tryCountText = findViewById(R.id.tvCount);
        // Shows 3 when no count has been picked yet.
        tryCountText.setText(prefs.getInt("tryCount", 3) + getString(R.string.times));
        enableSwitch = findViewById(R.id.enable_btn);
        shutterSwitch = findViewById(R.id.shutter_btn);
        // The switches are restored before their listeners are attached, so restoring them neither
        // rewrites preferences nor repeats the camera request.
        enableSwitch.setChecked(prefs.getBoolean("isSelfie", true));
        shutterSwitch.setChecked(prefs.getBoolean("isSelfieSound", true));
        enableSwitch.setOnCheckedChangeListener(this);
        shutterSwitch.setOnCheckedChangeListener(this);
        askForCamera();
        enableRow = findViewById(R.id.rlEnable);
        soundRow = findViewById(R.id.rlSound);
        findViewById(R.id.rl_tryCount).setOnClickListener(this);
        enableRow.setOnClickListener(this);
        soundRow.setOnClickListener(this);

        try {
            // sensorManager is set only when "faceDown" is on, and onStart and onStop skip the
            // listener while it is null. The first accelerometer in the list is used; any failure
            // here is swallowed.
            boolean faceDown = prefs.getBoolean("faceDown", false);
            if (faceDown) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Up navigation finishes the activity and then shows the ad; the super result is still
            // returned.
            AdDisplayHelper.instance.showAd(this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        try {
            // Paired with unregisterListener in onStop, so the sensor is read only while the
            // activity is started.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }

        // One-shot check 1 s after stopping. run cancels its own timer so the timer thread ends.
        // If the screen is off or another package is in the foreground, finishAffinity closes this
        // activity and those below it in the task. Errors are only printed.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if (!(AppUtils.isScreenOn(powerManager) && AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())))
                        IntruderSettingActivity.this.finishAffinity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        super.onStop();
    }
}
