/*
 * Opens a text note whose path arrives in the filePath extra, creating the file if it is absent or
 * loading its lines into an editor, and writes the editor text back when save is chosen. When the
 * faceDown preference is set, an accelerometer listener fires a configured action once as the
 * device turns face down. The listener is registered in onCreate and onResume and removed in
 * onStop. onStop also schedules a one-second check that closes the whole task when the screen is
 * off or another app is in front.
 */
package secret.hide.calculator;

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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import app.vault.dialog.AppUtils;

public class ViewNoteActivity extends AppCompatActivity {
    /**
     * Read from selectedPos: 0 opens the home screen, 1 launches the app stored under
     * Package_Name, and 2 opens the URL stored under URL_Name; other values do nothing.
     */
    public int faceDownAction;
    Sensor accelerometer;
    /**
     * Never reset once set, so the face-down action runs at most once while this activity lives.
     */
    boolean faceDownTriggered;
    File noteFile;
    EditText noteEditor;
    PowerManager powerManager;
    SensorManager sensorManager;
    SharedPreferences sharedPref;
    String faceDownUrl;
    String filePath;
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Only readings strictly between -10 and -9 pass the test below; for example, -9.8
                // fires, while 9.8 and -8.5 do not.
                float z = event.values[2];
                // The device lies face down; act only once
                if ((z <= 9.0f || z >= 10.0f) && z > -10.0f && z < -9.0f && !ViewNoteActivity.this.faceDownTriggered) {
                    // Set before the action runs, so a launch failure swallowed by the catch still
                    // counts as the single trigger and is not retried.
                    ViewNoteActivity.this.faceDownTriggered = true;
                    if (ViewNoteActivity.this.faceDownAction == 1) {
                        FileUtils.launchApp(ViewNoteActivity.this.getApplicationContext(), ViewNoteActivity.this.getPackageManager(), ViewNoteActivity.this.sharedPref.getString("Package_Name", null));
                    }
                    if (ViewNoteActivity.this.faceDownAction == 2) {
                        ViewNoteActivity.this.faceDownUrl = ViewNoteActivity.this.sharedPref.getString("URL_Name", null);
                        ViewNoteActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ViewNoteActivity.this.faceDownUrl)));
                    }
                    if (ViewNoteActivity.this.faceDownAction == 0) {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ViewNoteActivity.this.startActivity(homeIntent);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Writes the whole editor text, replacing the file contents, then sets RESULT_OK and finishes.
     * On an IOException it stays open with a snackbar and returns false, so the caller does not
     * close the screen.
     */
    private boolean saveNote() {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(this.filePath))) {
            outputStreamWriter.write(this.noteEditor.getText().toString());
            outputStreamWriter.close();
            setResult(RESULT_OK);
            finish();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Snackbar.make(this.noteEditor, getResources().getString(R.string.something_went_wrong_please_try_later), Snackbar.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * isSSOff defaults to true, so screenshots are blocked unless the preference was explicitly
     * set to false.
     */
    public void applyFlagSecure() {
        if (this.sharedPref.getBoolean("isSSOff", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setTheme(FileUtils.getCurrentStyle(this.sharedPref));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_view_note);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        TextView dateText = findViewById(R.id.tv_for_Date);
        this.noteEditor = findViewById(R.id.etText);
        // The filePath extra is required, because a null value makes the File constructor below
        // throw before anything is shown.
        this.filePath = getIntent().getStringExtra("filePath");
        this.noteFile = new File(this.filePath);
        String noteName = this.noteFile.getName();
        try {
            noteName = noteName.substring(0, noteName.lastIndexOf("."));
            getSupportActionBar().setTitle("" + noteName);
        } catch (Exception e) {
        }
        // A missing file is created empty; any failure to create it is ignored.
        if (!this.noteFile.exists()) {
            try {
                this.noteFile.createNewFile();
            } catch (IOException e) {
            }
        } else {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(this.noteFile))) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Each line gets a trailing newline, so loaded text with content always ends
                    // in one.
                    text.append(line + "\n");
                }
                this.noteEditor.setText(text);
                try {
                    // Places the cursor just before that final newline; for an empty file the
                    // index is -1 and the resulting exception is ignored.
                    this.noteEditor.setSelection(text.length() - 1);
                } catch (Exception e) {
                }
                reader.close();
            } catch (IOException e) {
                FileUtils.showToast(this, getString(R.string.something_went_wrong_please_try_later));
                finish();
            }
        }
        Calendar calendar = Calendar.getInstance();
        // Shows the current time rather than the file's modification time, in the form Mar,5
        // 09:30:PM.
        dateText.setText(new SimpleDateFormat("MMM,d hh:mm:a").format(calendar.getTime()));
        try {
            if (this.sharedPref.getBoolean("faceDown", false)) {
                this.faceDownAction = this.sharedPref.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // Takes the first accelerometer; on a device without one this throws, and the
                // catch leaves face-down handling off.
                this.accelerometer = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorEventListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        applyFlagSecure();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Empty text is refused before any write, so a note cannot be saved blank from here.
            if (this.noteEditor.getText().toString().length() < 1) {
                Snackbar.make(this.noteEditor, getResources().getString(R.string.can_not_save_empty_note), Snackbar.LENGTH_SHORT).show();
                return true;
            } else {
                if (!saveNote()) {
                    return true;
                }
                setResult(RESULT_OK);
                finish();
            }
        } else if (id == android.R.id.home) {
            // Leaving through the up arrow does not save.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        try {
            if (this.sensorManager != null) {
                // Repeats the registration from onCreate after onStop removed it; the null check
                // skips this when face-down is off.
                this.sensorManager.registerListener(this.sensorEventListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorEventListener);
            }
        } catch (Exception e) {
        }
        // One second after stopping, finishAffinity closes the task if the screen has gone off or
        // the foreground package is no longer this app. The timer is cancelled inside its only
        // run, which ends its thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(ViewNoteActivity.this.powerManager) || !AppUtils.getCurrentForegroundPackage(ViewNoteActivity.this.getApplicationContext()).equals(ViewNoteActivity.this.getPackageName())) {
                        ViewNoteActivity.this.finishAffinity();
                    }
                } catch (Exception e) {
                }
            }
        }, 1000);
    }
}
