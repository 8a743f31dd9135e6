/*
 * Offers two device-setting shortcuts: battery-optimization settings and, where the helper knows
 * of one, the maker's autostart settings. Before opening the battery settings it removes
 * "com.android.settings" from MyAppLockService.lockedPackages and calls
 * AppLockPolicy.allowExternalActivity. onResume calls lockSettingsPackage to undo both when the
 * user returns. settingsHidden records whether the package was actually removed, so it is added
 * back only in that case. While external activity is allowed, the delayed onStop check does not
 * call finishAffinity.
 */
package secret.applock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ads.TemplateView;

import java.util.Timer;
import java.util.TimerTask;

import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;
import secret.hide.calculator.AppLockPolicy;

import app.vault.dialog.AutoStartHelper;
import app.vault.dialog.AppUtils;

import ads.AdDisplayHelper;

public class TroubleShootingActivity extends AppCompatActivity {
    PowerManager powerManager;

    /**
     * True only while this activity has removed the settings package from the locked set.
     */
    boolean settingsHidden;



    private void onBatteryClicked(View v) {

        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

            // Unlocking comes before startActivity, so the settings screen is already out of the
            // locked set when it opens.
            unlockSettingsPackage();
            startActivity(intent);

        } catch (Exception e) {
            // If the intent cannot be started, the settings package is locked again right away, so
            // no exemption lingers.
            lockSettingsPackage();
        }
    }



    private void onAutostartClicked(View v) {
        AutoStartHelper.getInstance().openAutoStartSettings(this);
    }

    private void addNativeAd() {
        TemplateView nativeAd = findViewById(R.id.my_template);
        String actName = this.getClass().getSimpleName();
        boolean isContain = MyApplication.actNamesContainer.contains(actName);
        if (isContain) {
            int indexSize = MyApplication.actNamesContainer.indexOf(actName + "_size:") + (actName + "_size:").length();
            String size = MyApplication.actNamesContainer.substring(indexSize, MyApplication.actNamesContainer.indexOf("-", indexSize));
            nativeAd.inflateLayout(TroubleShootingActivity.this, size.equals("small") ? R.layout.gnt_small_template_view : size.equals("big") ? R.layout.gnt_large_template_view : R.layout.gnt_medium_template_view);
            nativeAd.loadAd();
        } else {
            findViewById(R.id.flContainer).setVisibility(View.GONE);
        }
    }

    /**
     * The package is removed only when the set exists and is not empty; remove returns false if
     * the package was not locked, and then nothing is restored later.
     */
    public void unlockSettingsPackage() {
        AppLockPolicy.allowExternalActivity();
        if (MyAppLockService.lockedPackages != null && !MyAppLockService.lockedPackages.isEmpty())
            settingsHidden = MyAppLockService.lockedPackages.remove("com.android.settings");
    }

    public void lockSettingsPackage() {
        AppLockPolicy.resetExternalActivity();
        // The package is added back only if this activity removed it, so a package that was never
        // locked stays unlocked.
        if (MyAppLockService.lockedPackages != null && settingsHidden) MyAppLockService.lockedPackages.add("com.android.settings");
        settingsHidden = false;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdDisplayHelper.instance.showAd(this, null);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_shooting);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.rl_batery).setOnClickListener(this::onBatteryClicked);
        // Devices without a known autostart screen have the row hidden instead of left without a
        // click handler.
        if (AutoStartHelper.getInstance().hasAutoStartSettings()) {
            findViewById(R.id.rl_autostart).setOnClickListener(this::onAutostartClicked);
        }
        else findViewById(R.id.rl_autostart).setVisibility(View.GONE);

        // The native ad loads only when the "hideAd" preference is false.
        if (!MyApplication.sharedPrefs.getBoolean("hideAd", false))
            addNativeAd();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes and shows the ad directly instead of going through onBackPressed.
            finish();
            AdDisplayHelper.instance.showAd(this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so returning from the battery settings
        // restores the settings lock and clears the external-activity permission.
        lockSettingsPackage();
    }

    @Override
    protected void onStop() {

        // One second after stopping, the task is closed if the screen is off or another app is in
        // front, unless AppLockPolicy reports that an external activity is allowed, as after the
        // battery shortcut.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager) || (!AppUtils.getCurrentForegroundPackage(
                            getApplicationContext()).equals(getPackageName()))) {
                        if (!AppLockPolicy.isExternalActivityAllowed()) {
                            finishAffinity();
                        }

                    }
                } catch (Exception ignored) {
                }
            }
        };

        timer.schedule(timerTask, 1000);
        super.onStop();

    }
}
