/*
 * Shows how to allow the app to start automatically, swapping in realme-specific hint images and
 * texts when the launching intent carries isRealme. Its button opens this app's details page on
 * realme or general system settings otherwise, first calling AppLockPolicy.allowExternalActivity
 * and taking the system settings package out of MyAppLockService.lockedPackages so the user can
 * reach it. onResume undoes both, and the one-second check scheduled in onStop closes the task
 * only while no external activity is allowed.
 */
package secret.applock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;

import java.util.Timer;
import java.util.TimerTask;

import secret.hide.calculator.R;
import secret.hide.calculator.AppLockPolicy;

import app.vault.dialog.AppUtils;

public class AutostartActivity extends AppCompatActivity {
  PowerManager powerManager;
  /**
   * True only when remove actually found settings in the locked set, so onResume puts it back only
   * in that case.
   */
  boolean settingsHidden;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.auto_start_layout);
    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    boolean isHonor = false;
    boolean isRealme = false;
    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    ((MaterialTextView) findViewById(R.id.tvHeading)).setText(R.string.app_launch);
    // isHonor is tested first, so when both extras are true only isHonor is set.
    if (getIntent() != null && getIntent().getBooleanExtra("isHonor", false)) {
      isHonor = true;
    } else if (getIntent() != null && getIntent().getBooleanExtra("isRealme", false)) {
      isRealme = true;
    }
    if (isRealme) {
      ((ImageView) findViewById(R.id.ivHint1)).setImageResource(R.drawable.realme1);
      ((ImageView) findViewById(R.id.ivHint2)).setImageResource(R.drawable.realme2);
      ((MaterialTextView) findViewById(R.id.tvOption1)).setText(R.string.click_battery);
      ((MaterialTextView) findViewById(R.id.tvDescription)).setText(R.string.allow_auto_launch);
      ((MaterialTextView) findViewById(R.id.tvPath)).setText(R.string.appinfo_battery_usage);
      findViewById(R.id.ivArrow).setPadding(20, 0, 20, 0);
    }
    boolean finalIsRealme = isRealme;
    boolean finalIsHonor = isHonor;
    // The flags are copied into locals because the lambda needs effectively final values.
    findViewById(R.id.btnSettings).setOnClickListener(view -> openSettings(finalIsHonor, finalIsRealme, view));
  }

  private void openSettings(boolean isHonor, boolean isRealme, View view) {
    Intent intent;
    AppLockPolicy.allowExternalActivity();
    // Temporarily unlock the system settings app while the user is sent there
    if (MyAppLockService.lockedPackages != null && !MyAppLockService.lockedPackages.isEmpty())
      settingsHidden = MyAppLockService.lockedPackages.remove("com.android.settings");
    intent = new Intent(Settings.ACTION_SETTINGS);
    // Only the realme path has a fallback: if the details screen cannot be found, a toast says
    // what to open and general settings start instead.
    if (!isHonor && isRealme) {
      try {
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, R.string.open_app_settings, Toast.LENGTH_LONG).show();
        startActivity(new Intent(Settings.ACTION_SETTINGS));
      }
      return;
    }

    startActivity(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home)
      finish();
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Returning here ends the allowance from openSettings, so later stops may close the task
    // again.
    AppLockPolicy.resetExternalActivity();
    // Settings is re-added only if openSettings removed it, and clearing the flag makes a second
    // resume do nothing.
    if (MyAppLockService.lockedPackages != null && settingsHidden)
      MyAppLockService.lockedPackages.add("com.android.settings");
    settingsHidden = false;
  }

  @Override
  protected void onStop() {
    // Close the app once the screen is off or another app is in the foreground
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        try {
          // Same one-second foreground check as other screens, except that the exemption comes
          // from AppLockPolicy, which stays allowed while the user is in settings.
          if (!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) {
            if (!AppLockPolicy.isExternalActivityAllowed())
              finishAffinity();
          }
        } catch (Exception ignored) {
        }
      }
    };
    timer.schedule(task, 1000);
    super.onStop();
  }
}
