/*
 * Shows one intruder photo whose path, time, app name and list position arrive as Intent extras,
 * and lets the user delete it or copy it into a vault folder. onCreate reads the default
 * preferences, loads the image with Glide and, when the face-down option is on, registers an
 * accelerometer listener that runs one configured action once the phone is turned over. Delete
 * goes through a confirm dialog to deleteIntruderPhoto, and save goes through a dialog to
 * pickSaveFolder, whose folder chooser calls back onFolderChosen or onFolderCreated. onStop
 * unregisters the sensor and, a second later, closes the task if the screen is off or another
 * package is in front.
 */
package secret.hide.calculator;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.vault.dialog.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.vault.dialog.DialogHelper;

import database.IntruderPhotoDatabase;

import files.FileCopier;

public class ExpandIntruderActivity extends AppCompatActivity implements DialogHelper.FolderCallback {
    /**
     * Index of this photo's row in AppIntruderActivity's list, from extra "pos" (0 if missing);
     * deleteIntruderPhoto uses it to remove that row.
     */
    int position;
    String filePath, url;
    SharedPreferences preferences;
    PowerManager powerManager;
    /**
     * Read from "selectedPos": 0 goes to the home screen, 1 launches the stored package, 2 opens
     * the stored URL; any other value does nothing.
     */
    public int actionType;
    /**
     * Latches on the first face-down reading so the action runs once per activity instance;
     * nothing here resets it.
     */
    boolean actionTaken;
    Sensor accelerometer;
    SensorManager sensorManager;
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the screen's z axis in m/s², so gravity gives
                // about +9.8 lying face up and about -9.8 lying face down.
                float z = event.values[2];

                // The face-up band has an empty body, so a face-up reading changes nothing.
                if (z > 9 && z < 10) {

                }

                // Phone is lying face down
                if (z > -10 && z < -9) {
                    // Example: successive readings of -9.7 and -9.8 both fall in the band; the
                    // first sets the flag and acts, the second returns here.
                    if (actionTaken) return;
                    actionTaken = true;
                    if (actionType == 1) {
                        // Launch prank app
                        String packageName = preferences.getString("Package_Name", null);
                        // Package_Name may be unset; the catch at the end of this method swallows
                        // any exception from this branch.
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }

                    if (actionType == 2) {
                        // Launch prank url
                        url = preferences.getString("URL_Name", null);
                        // URL_Name defaults to null when unset; as above, any exception raised
                        // here is swallowed.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }

                    if (actionType == 0) {
                        // Exit Vault.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        // ACTION_MAIN with CATEGORY_HOME brings the launcher to the front without
                        // finishing this activity; NEW_TASK lets the launcher open in its own
                        // task.
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }

            } catch (Exception e) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Removes the database row, then the file, then the list row, and closes the screen; it relies
     * on AppIntruderActivity.instance being the list screen that opened this one.
     */
    private void deleteIntruderPhoto(DialogInterface dialogInterface, int which) {
        IntruderPhotoDatabase db = new IntruderPhotoDatabase(getApplicationContext());

        db.deleteEntry(filePath);

        // Also delete the physical file
        File file = new File(filePath);
        // File.delete returns false rather than throwing when the file is already gone, and the
        // list row is still removed.
        file.delete();

        // Remove from the intruder list
        AppIntruderActivity.instance.removeItem(position);
        finish();
    }

    /**
     * The chooser takes a list, so the single path is wrapped; passing this routes the result to
     * onFolderChosen or onFolderCreated.
     */
    private void pickSaveFolder(DialogInterface dialogInterface, int which) {
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(filePath);

        DialogHelper.showFolderChooser(
                ExpandIntruderActivity.this,
                filePaths,
                false,
                this,  // Callback
                null,
                false,
                false
        );
    }

    /**
     * Copies rather than moves, so the intruder photo and its database row stay in place. The name
     * is kept: "/a/img1.jpg" into "/vault/A" becomes "/vault/A/img1.jpg".
     */
    @Override
    public void onFolderChosen(String newVaultPath) {
        File oldFile = new File(filePath);
        // Create destination path
        File newFile = new File(newVaultPath + "/" + oldFile.getName());
        try {
            // Copy file to the chosen folder
            FileCopier.copy(oldFile, newFile);
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.text_selfie_saved),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.text_error_copying_picture),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same copy as onFolderChosen, then the new folder path is passed to
     * AllItemActivity.currentInstance when one exists so that screen can show it.
     */
    @Override
    public void onFolderCreated(String newVaultFolderPath) {
        File oldFile = new File(filePath);
        // Create destination path
        File newFile = new File(newVaultFolderPath + "/" + oldFile.getName());
        try {
            // Copy file to the new folder
            FileCopier.copy(oldFile, newFile);
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.text_selfie_saved),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.text_error_copying_picture),
                    Toast.LENGTH_SHORT).show();
        }

        // Let an open AllItemActivity know about the new folder
        AllItemActivity allItemActivity = AllItemActivity.currentInstance;
        if (allItemActivity != null) {
            allItemActivity.onFolderCreated(newVaultFolderPath);
        }
    }

    public void applySecureFlag() {
        // "isSSOff" defaults to true, so screenshots and screen recording of the photo are blocked
        // unless the user turned the option off.
        boolean secure = preferences.getBoolean("isSSOff", true);
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme is set before setContentView so the layout inflates with the chosen style.
        setTheme(FileUtils.getCurrentStyle(preferences));
        setContentView(R.layout.act_view_selfie);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        String pictureTime = getIntent().getStringExtra("time");
        String appName = getIntent().getStringExtra("appName");
        filePath = getIntent().getStringExtra("path");
        // Missing extras give null strings and position 0.
        position = getIntent().getIntExtra("pos", 0);

        MaterialTextView tvTime = findViewById(R.id.tvTime);
        MaterialTextView tvAppName = findViewById(R.id.tvAppName);

        tvTime.setText(pictureTime);
        // Example: appName "Gallery" becomes the text_this_guy string followed by " Gallery.".
        tvAppName.setText(getResources().getString(R.string.text_this_guy) + " " + appName + ".");

        GestureImageView imageView = findViewById(R.id.ivImage);
        imageView.getController().getSettings().setRotationEnabled(true).setRestrictRotation(true);

        Glide.with(this).load(filePath).into(imageView);

        try {
            boolean isFaceActionEnabled = preferences.getBoolean("faceDown", false);
            if (isFaceActionEnabled) {
                // get(0) throws on a device with no accelerometer; the catch below then leaves the
                // face-down feature off and sensorManager may stay set.
                actionType = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

        // Applied last, once preferences are loaded and the window exists.
        applySecureFlag();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_selfie, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.text_delete)
                    .setMessage(R.string.text_delete_intruder)
                    .setPositiveButton(R.string.delete, (dialog,which)-> deleteIntruderPhoto(dialog,which));
            builder.create().show();
        } else if (itemId == R.id.action_save) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.text_lock_selfie)
                    .setMessage(R.string.text_save_selfie)
                    .setPositiveButton(R.string.text_lock, (dialog,which)-> pickSaveFolder(dialog,which))
                    .setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        }

        // The superclass also sees every item, including home after onBackPressed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Start listening to the sensor again
        try {
            // sensorManager is only assigned when the face-down option is on, so this skips
            // registration otherwise.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stop listening to the sensor
        try {
            if (sensorManager != null) {
                // Unregistering here stops readings while the screen is hidden; onResume registers
                // the listener again.
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }

        // The Timer runs its task once on its own thread; cancelling it inside run lets that
        // thread end.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                try {
                    // Example: the user presses home, and one second later the launcher is the
                    // foreground package, so finishAffinity closes this and the activities below
                    // it in the task. Any exception from these checks leaves the app open.
                    if (!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                        // Screen is off or another app is in front
                        finishAffinity();
                    }
                } catch (Exception ignored) {
                }
            }

        };

        // After the 1,000 ms delay, a move to another screen of this app has finished and that
        // screen is in front, so the check finds this package and nothing closes.
        timer.schedule(timerTask, 1_000);

        super.onStop();
    }

}
