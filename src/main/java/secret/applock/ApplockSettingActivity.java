/*
 * Settings screen for the app lock: each row opens another screen, flips a switch or shows a
 * dialog. Every choice is written at once to the default SharedPreferences through one shared
 * editor, often followed by a broadcast. Freezing schedules an alarm at now plus the chosen
 * duration and stores the end time as text, and re-enabling cancels that same alarm. A backup
 * pattern is created through LockPatternActivity with request code 114 and can be removed again.
 * When faceDown is on, an accelerometer listener runs between onStart and onStop, and onStop also
 * schedules a check that may close the whole task a second later.
 */
package secret.applock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textview.MaterialTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ads.AdDisplayHelper;

import secret.applock.lockpattern.LockPatternActivity;
import secret.hide.calculator.AppIntruderActivity;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

import app.vault.dialog.AppUtils;

public class ApplockSettingActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Set in onCreate to the most recently created instance and cleared when that instance is
   * destroyed.
   */
  public static ApplockSettingActivity instance;
  /**
   * One editor is reused for every write, and each handler commits or applies right after its
   * puts, so edits are not held across handlers.
   */
  SharedPreferences preferences;
  SharedPreferences.Editor editor;
  PowerManager powerManager;
  /**
   * Set by the first matching face-down reading and not cleared anywhere in this class, so each
   * instance performs its face-down action at most once.
   */
  boolean sensorTriggered;
  MaterialTextView patternText;
  MaterialTextView freezeTimeText;
  MaterialTextView immediatelyText;
  TextView newPatternBadge;
  TextView newIntruderBadge;
  MaterialSwitch soundSwitch;
  MaterialSwitch vibSwitch;
  MaterialButton removePatternButton;
  
  
  /**
   * Face-down action read from selectedPos: 0 goes to the home screen, 1 launches the package in
   * Package_Name, 2 opens URL_Name, and any other value does nothing.
   */
  public int actionType;
  
  
  SensorManager sensorManager;
  /**
   * Stays null unless faceDown is on in onCreate and the device lists an accelerometer.
   */
  Sensor sensor;
  String url;
  /**
   * When true, the delayed check scheduled in onStop leaves the task running; onStart clears it
   * again.
   */
  boolean finishSuppressed;

  @Override
  public void onClick(View view) {
    // Troubleshooting is handled first and returns, so it never reaches the shared transition code
    // at the end.
    int id = view.getId();
    if (id == R.id.rlTroubleshoot) {
      startActivity(new Intent(getApplicationContext(), TroubleShootingActivity.class));
      return;
    }
    Intent screenIntent = null;
    // Themes falls through to the else branch. Only themes and backgrounds set screenIntent, so
    // only they get the custom transition below.
    if (id != R.id.rl_lock_themes) {
      if (id == R.id.rl_background) {
        screenIntent = new Intent(getApplicationContext(), BackgroundsActivity.class);
      } else if (id == R.id.rlSound) {
        // Tapping the row only toggles the switch; the switch's own listener stores the new value.
        soundSwitch.setChecked(!soundSwitch.isChecked());
        return;
      } else if (id == R.id.rlVib) {
        vibSwitch.setChecked(!vibSwitch.isChecked());
        return;
      } else if (id == R.id.flKeypad || id == R.id.flUnlock) {
        // Keypad and unlock rows share this branch; the tapped view's tag is passed on as the
        // "tag" extra so the sounds screen knows which row started it.
        String tag = (String) view.getTag();
        Intent intent = new Intent(getApplicationContext(), ViewSoundsActivity.class);
        intent.putExtra("tag", tag);
        startActivity(intent);
      } else if (id == R.id.rl_pattern) {
        // The badge defaults to visible, and storing false here keeps it hidden on later visits.
        if (newPatternBadge.getVisibility() == View.VISIBLE) {
          newPatternBadge.setVisibility(View.GONE);
          editor.putBoolean("tvNewPtn", false);
          editor.commit();
        }
        startPatternSetup();
      } else if (id == R.id.rl_intruder) {
        Intent intent = new Intent(getApplicationContext(), AppIntruderActivity.class);
        startActivity(intent);
        if (newIntruderBadge.getVisibility() == View.VISIBLE) {
          newIntruderBadge.setVisibility(View.GONE);
          editor.putBoolean("tvNewIntruder", false);
          editor.commit();
        }
      }
      
    } else {
      screenIntent = new Intent(getApplicationContext(), ThemesActivity.class);
    }
    if (screenIntent != null) {
      startActivity(screenIntent);
      overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Preferences are loaded before anything else because the theme is chosen from them, and
    // setTheme must run before setContentView to affect the inflated views.
    preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    setTheme(FileUtils.getCurrentStyle(preferences));
    setContentView(R.layout.activity_applock_setting);
    instance = this;
    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    editor = preferences.edit();

    patternText = findViewById(R.id.tvPattern);
    // With a pattern already saved, the row reads as change and the remove button is shown and
    // wired; otherwise the button keeps its layout visibility and removePatternButton stays null.
    if (preferences.getBoolean("isPatternSet", false)) {
      patternText.setText(getResources().getString(R.string.descr_change_backup_pattern));
      removePatternButton = findViewById(R.id.btnRemovePtn);
      removePatternButton.setVisibility(View.VISIBLE);
      removePatternButton.setOnClickListener(this::onRemovePatternTap);
    }

    findViewById(R.id.rl_lock_themes).setOnClickListener(this);
    findViewById(R.id.rl_background).setOnClickListener(this);
    findViewById(R.id.rlSound).setOnClickListener(this);
    findViewById(R.id.rlVib).setOnClickListener(this);
    findViewById(R.id.flKeypad).setOnClickListener(this);
    findViewById(R.id.flUnlock).setOnClickListener(this);
    findViewById(R.id.rl_pattern).setOnClickListener(this);
    findViewById(R.id.rl_intruder).setOnClickListener(this);
    freezeTimeText = findViewById(R.id.tvFreezeTime);
    immediatelyText = findViewById(R.id.tvImmediately);
    newIntruderBadge = findViewById(R.id.tvNewIntruder);
    newPatternBadge = findViewById(R.id.tvNewPtn);
    newPatternBadge.setVisibility(preferences.getBoolean("tvNewPtn", true) ? View.VISIBLE : View.GONE);
    newIntruderBadge.setVisibility(preferences.getBoolean("tvNewIntruder", true) ? View.VISIBLE : View.GONE);
    // frozenTime holds the text written by freezeUntil, so the label repeats the end time saved
    // when the freeze began.
    if (preferences.getBoolean("isFrozen", false))
      freezeTimeText.setText(getResources().getString(R.string.descr_disable_untill) + " " + preferences.getString("frozenTime", ""));
    immediatelyText.setText(preferences.getBoolean("immediately", false) ? getResources().getString(R.string.descr_immediately) : getResources().getString(R.string.descr_after_screen_off));
    soundSwitch = findViewById(R.id.sound_btn);
    vibSwitch = findViewById(R.id.vib_btn);
    // Switch states are restored before their listeners are attached, so restoring does not write
    // the same values back.
    soundSwitch.setChecked(preferences.getBoolean("sound_flag_app", true));
    vibSwitch.setChecked(preferences.getBoolean("vib_flag_app", false));
    soundSwitch.setOnCheckedChangeListener(this::saveSoundFlag);
    vibSwitch.setOnCheckedChangeListener(this::saveVibFlag);
    findViewById(R.id.rlTroubleshoot).setOnClickListener(this);
    findViewById(R.id.rlFreeze).setOnClickListener(this::onFreezeClick);
    findViewById(R.id.rlRelock).setOnClickListener(this::onRelockClick);
    // getSensorList(...).get(0) throws when the device lists no accelerometer; the catch keeps the
    // screen working without the face-down action.
    try {
      if (preferences.getBoolean("faceDown", false)) {
        actionType = preferences.getInt("selectedPos", 0);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
      }
    } catch (Exception ignored) {
    }
  }


  private final SensorEventListener sensorListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      try {
        // values[2] is acceleration along z in m/s²; for example -9.6 passes the check below,
        // while 9.6 lying face up or -5 when tilted returns early.
        float valueZ = event.values[2];
        // React only when the device lies face down (z-axis close to -g)
        if ((valueZ > 9 && valueZ < 10) || !(valueZ > -10 && valueZ < -9))
          return;
        // Continued face-down readings arrive many times per second, so this flag limits the
        // action to the first one.
        if (sensorTriggered)
          return;
        sensorTriggered = true;
        if (actionType == 1) {
          String packageName = preferences.getString("Package_Name", null);
          FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
        }
        if (actionType == 2) {
          url = preferences.getString("URL_Name", null);
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
        }
        if (actionType == 0) {
          Intent backIntent = new Intent(Intent.ACTION_MAIN);
          backIntent.addCategory(Intent.CATEGORY_HOME);
          backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // Going to the home screen moves this activity to the background, which in turn runs
          // onStop and its delayed check.
          startActivity(backIntent);
        }
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  };

  @Override
  protected void onStart() {
    // Cleared on every return to the foreground so an earlier suppression does not carry over to
    // later stops.
    if (finishSuppressed) finishSuppressed = false;
    try {
      // Registered only while started and removed in onStop, so sensor readings are handled only
      // while this screen is visible.
      if (sensorManager != null)
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    } catch (Exception ignored) {
    }
    super.onStart();
  }

  @Override
  protected void onStop() {
    try {
      if (sensorManager != null)
        sensorManager.unregisterListener(sensorListener);
    } catch (Exception ignored) {
    }
    // Close the app once the screen is off or another app is in the foreground
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // The timer cancels itself inside its only task, so each stop schedules exactly one check
        // and the timer thread ends after it.
        timer.cancel();
        try {
          // Checked one second after stopping so that a move to another screen of this app finds
          // this package still in front and keeps the task alive.
          if (!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) {
            if (!finishSuppressed)
              finishAffinity();
          }
        } catch (Exception ignored) {
        }
      }
    };
    timer.schedule(task, 1000);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Only clears the static reference when no newer instance has replaced it in the meantime.
    if (instance == this)
      instance = null;
    super.onDestroy();
  }

  private void onFreezeClick(View view) {
    showFreezeDialog();
  }

  private void onRelockClick(View view) {
    showRelockDialog();
  }

  private void showFreezeDialog() {
    // Item order must match optionValues: index 0 re-enables the lock, and index n disables it for
    // the duration at the same index.
    CharSequence[] options = new CharSequence[]{
            getResources().getString(R.string.descr_enable_applock),
            getResources().getString(R.string.descr_disable_for) + " 1 " + getResources().getString(R.string.descr_hour),
            getResources().getString(R.string.descr_disable_for) + " 3 " + getResources().getString(R.string.descr_hour),
            getResources().getString(R.string.descr_disable_for) + " 6 " + getResources().getString(R.string.descr_hour),
            getResources().getString(R.string.descr_disable_for) + " 9 " + getResources().getString(R.string.descr_hour),
            getResources().getString(R.string.descr_disable_for) + " 12 " + getResources().getString(R.string.descr_hour)
    };

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setTitle(getResources().getString(R.string.descr_set_time));
    // Durations in milliseconds: 3600000 is 1 h, 10800000 is 3 h, up to 43200000 for 12 h; entry 0
    // is never read because index 0 re-enables instead.
    final long[] optionValues = {0L, 3600000L, 10800000L, 21600000L, 32400000L, 43200000L};
    builder.setItems(options, (dialog, which) -> onFreezeDurationSelected(optionValues, dialog, which)).create().show();
  }

  private void showRelockDialog() {
    CharSequence[] options = new CharSequence[]{
            getResources().getString(R.string.descr_immediately),
            getResources().getString(R.string.descr_after_screen_off)
    };

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MyAlertDialogStyle)
        .setTitle(getResources().getString(R.string.descr_relock));
    builder.setItems(options, (dialog, which) -> onRelockModeSelected(dialog, which)).create().show();
  }

  private void showRemovePatternDialog() {
    new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.text_confirm)
        .setMessage(R.string.remove_patter_applock)
        .setPositiveButton(R.string.text_remove, (dialog, which) -> onPatternRemoved(dialog, which))
        .setNegativeButton(R.string.cancel, null).create().show();
  }

  private void startPatternSetup() {
    Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
    // Request code 114 is the one onActivityResult checks for.
    startActivityForResult(intent, 114);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 114) {
      // Any other result, including the user backing out, only shows the failure toast and leaves
      // isPatternSet unchanged.
      if (resultCode == RESULT_OK) {
        editor.putBoolean("isPatternSet", true);
        editor.commit();
        patternText.setText(getResources().getString(R.string.descr_change_backup_pattern));
        removePatternButton = findViewById(R.id.btnRemovePtn);
        removePatternButton.setVisibility(View.VISIBLE);
        // The button is wired here because onCreate only wires it when a pattern already existed
        // at launch.
        removePatternButton.setOnClickListener(this::onRemovePatternClick);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.descr_pattern_set), Toast.LENGTH_LONG).show();
        sendBroadcast(new Intent(AppUtils.updateSettingsAction));
      } else {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.descr_unsuccessfull), Toast.LENGTH_LONG).show();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      // finish runs first, so the ad is shown while this screen is already closing.
      AdDisplayHelper.instance.showAd(this, null);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    AdDisplayHelper.instance.showAd(this, null);
  }

  private void onRemovePatternTap(View view) {
    showRemovePatternDialog();
  }

  private void onFreezeDurationSelected(long[] optionValues, DialogInterface dialog, int which) {
    if (which == 0) {
      Intent alarmIntent = new Intent(getApplicationContext(), AlarmReciever.class);
      // Same context, request code 1, component and flags as in freezeUntil, so this resolves to
      // the PendingIntent of any pending freeze alarm; cancelling both stops the scheduled
      // unfreeze.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      pendingIntent.cancel();
      AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);

      freezeTimeText.setText(getResources().getString(R.string.descr_applock_enabled));
      // startApplock and isFrozen are flipped together and committed before the service restarts
      // and the list refresh is broadcast.
      editor.putBoolean("startApplock", true);
      editor.putBoolean("isFrozen", false);
      editor.commit();
      startService(new Intent(getApplicationContext(), MyAppLockService.class));
      sendBroadcast(new Intent(AppUtils.refreshListAction));
    } else {
      // Example: which 3 adds 21600000 ms, so a freeze chosen at 10:00 ends at 16:00.
      long endTime = System.currentTimeMillis() + optionValues[which];
      freezeUntil(endTime);
      editor.putBoolean("startApplock", false);
      editor.putBoolean("isFrozen", true);
      // Committed before the broadcast, so any receiver that reads the preferences already sees
      // the frozen state.
      editor.commit();
      sendBroadcast(new Intent(AppUtils.secretStopSelfAction));
    }
  }

  private void onRelockModeSelected(DialogInterface dialog, int which) {
    // Only indices 0 and 1 exist in the dialog, and the commit and broadcast below run after
    // either.
    if (which == 0) {
      editor.putBoolean("immediately", true);
      immediatelyText.setText(getResources().getString(R.string.descr_immediately));
    } else if (which == 1) {
      editor.putBoolean("immediately", false);
      immediatelyText.setText(getResources().getString(R.string.descr_after_screen_off));
    }
    editor.commit();
    sendBroadcast(new Intent(AppUtils.updateSettingsAction));
  }

  /**
   * Schedules AlarmReciever at endTime and records the end time as text for the label.
   * FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent, so AlarmManager.set replaces
   * any earlier freeze alarm instead of adding a second.
   */
  public void freezeUntil(long endTime) {
    Intent alarmIntent = new Intent(getApplicationContext(), AlarmReciever.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP: the time is wall-clock milliseconds, and the alarm can wake the
    // device.
    alarmManager.set(AlarmManager.RTC_WAKEUP, endTime, pendingIntent);
    // hh:mm aa is 12-hour time with an AM/PM marker; in an English locale 16:05 becomes 04:05 PM,
    // and no date is kept.
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
    String formattedTime = timeFormat.format(new Date(endTime));
    freezeTimeText.setText(getResources().getString(R.string.descr_disable_untill) + " " + formattedTime);
    editor.putString("frozenTime", formattedTime);
    editor.commit();
  }

  private void onRemovePatternClick(View view) {
    showRemovePatternDialog();
  }

  private void onPatternRemoved(DialogInterface dialog, int which) {
    editor.putBoolean("isPatternSet", false);
    editor.commit();
    // removePatternButton has been looked up before this dialog can appear, since the dialog is
    // only opened from that button.
    removePatternButton.setVisibility(View.GONE);
    patternText.setText(getResources().getString(R.string.descr_backup_pattern));
  }

  private void saveVibFlag(CompoundButton button, boolean isChecked) {
    editor.putBoolean("vib_flag_app", isChecked);
    editor.commit();
  }

  private void saveSoundFlag(CompoundButton button, boolean isChecked) {
    editor.putBoolean("sound_flag_app", isChecked);
    // apply writes to disk in the background, unlike the commit used for vibration; the in-memory
    // preferences change at once either way.
    editor.apply();

  }
}
