package secret.hide.calculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.ads.TemplateView;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.vault.dialog.AppUtils;

/**
 * Plays the tracks in the static songPaths list, starting at the "position" extra. It also runs
 * the optional face-down action and closes the app task once it is no longer in the foreground.
 */
public class MusicPlayerActivity extends androidx.appcompat.app.AppCompatActivity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    private ImageButton playButton;
    MediaPlayer mediaPlayer;
    AppCompatImageView coverImage;
    private SeekBar progressBar;
    private MaterialTextView currentDurationLabel, totalDurationLabel;
    private FileUtils playerUtils;
    Random random;

    public int faceDownAction;
    boolean faceDownTriggered;
    String faceDownUrl;
    SharedPreferences prefs;
    PowerManager powerManager;

    private final Handler progressHandler = new Handler();
    private final int seekForwardMs = 10000;
    private final int seekBackwardMs = 10000;
    private boolean repeatEnabled = false;

    /**
     * Reposts itself every 100 ms. It stops only when its callbacks are removed, either on
     * seek-bar touch or in onDestroy.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long duration = mediaPlayer.getDuration();
            long position = mediaPlayer.getCurrentPosition();
            totalDurationLabel.setText("" + playerUtils.formatDuration(duration));
            currentDurationLabel.setText("" + playerUtils.formatDuration(position));
            // The seek bar's range is fixed at 0–100 in playSong, so position and duration are
            // turned into that scale here.
            int progress = playerUtils.getProgressPercent(position, duration);
            progressBar.setProgress(progress);
            progressHandler.postDelayed(this, 100);
        }
    };

    int currentIndex = 0;
    /**
     * Shared by every instance and by the animation listeners. It must hold String paths, because
     * playSong casts each element.
     */
    public static ArrayList songPaths;
    boolean shuffleEnabled = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 carries a "songIndex" extra. Any other result leaves playback
        // unchanged.
        if (resultCode == 100) {
            currentIndex = data.getExtras().getInt("songIndex");
            playSong(currentIndex);
        }
    }

    /**
     * reset() puts MediaPlayer back in its idle state, and setDataSource is only valid from idle.
     * A bad path, or a file that fails to prepare, shows a toast and closes the player. Other
     * failures in prepare/start are only logged, and the player stays unprepared.
     */
    public void playSong(int songIndex) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource((String) songPaths.get(songIndex));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.file_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            mediaPlayer.prepare();
            mediaPlayer.start();
            String displayName = new File((String) songPaths.get(songIndex)).getName();
            getSupportActionBar().setTitle(displayName);
            playButton.setImageResource(R.drawable.baseline_pause_circle_24);
            progressBar.setProgress(0);
            progressBar.setMax(100);
            scheduleProgressUpdate();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.file_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void scheduleProgressUpdate() {
        progressHandler.postDelayed(this.progressUpdater, 100);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Repeat is checked first, so it wins when shuffle is also on.
        if (repeatEnabled) {
            playSong(currentIndex);
        } else if (shuffleEnabled) {
            Random rand = new Random();
            currentIndex = rand.nextInt(songPaths.size());
            playSong(currentIndex);
        } else if (currentIndex < songPaths.size() - 1) {
            playSong(currentIndex + 1);
            currentIndex = currentIndex + 1;
        } else {
            playSong(0);
            currentIndex = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme has to be set before setContentView so the inflated views pick it up.
        setTheme(FileUtils.getCurrentStyle(prefs));
        // onDestroy clears this same window flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_music_player);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        coverImage = findViewById(R.id.ivCover);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playButton = findViewById(R.id.btnPlay);
        ImageButton forwardButton = findViewById(R.id.btnForward);
        ImageButton backwardButton = findViewById(R.id.btnBackward);
        ImageButton nextButton = findViewById(R.id.btnNext);
        ImageButton previousButton = findViewById(R.id.btnPrevious);

        progressBar = findViewById(R.id.songProgressBar);
        currentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
        totalDurationLabel = findViewById(R.id.songTotalDurationLabel);

        mediaPlayer = new MediaPlayer();
        playerUtils = new FileUtils();

        progressBar.setOnSeekBarChangeListener(this);
        mediaPlayer.setOnCompletionListener(this);

        random = new Random();

        // The index defaults to 0 when the launching intent has no "position" extra.
        currentIndex = getIntent().getIntExtra("position", 0);
        playSong(currentIndex);

        playButton.setOnClickListener(v -> togglePlayPause(v));
        forwardButton.setOnClickListener(v -> fastForward(v));
        backwardButton.setOnClickListener(v -> animateRewind(v));
        nextButton.setOnClickListener(v -> animateNext(v));
        previousButton.setOnClickListener(v -> animatePrevious(v));

        // sensorManager is only set when the face-down preference is on. onStart and onStop check
        // it for null. Exceptions are swallowed so a missing sensor does not stop the player from
        // opening.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                // Action codes: 0 opens the home screen, 1 launches the stored package, and 2
                // opens the stored URL.
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ex) {
        }
        applyScreenSecurity();
        // The ad is loaded unless "hideAd" is true. It is absent by default.
        if (!prefs.getBoolean("hideAd", false)) {
            showTemplateAd();
        }
    }

    private void animateRewind(View v) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_item);
        animation.setAnimationListener(new RewindAnimationListener(this));
        v.startAnimation(animation);
    }

    private void animateNext(View v) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_item);
        animation.setAnimationListener(new NextAnimationListener(this));
        v.startAnimation(animation);
    }

    private void animatePrevious(View v) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_item);
        animation.setAnimationListener(new PreviousAnimationListener(this));
        v.startAnimation(animation);
    }

    private void fastForward(View v) {
        int currentPosition = mediaPlayer.getCurrentPosition();
        int seek = currentPosition + seekForwardMs;
        // Clamps to the track end. Example: at 55 000 ms of a 60 000 ms track, the target 65 000
        // becomes 60 000.
        if (seek <= mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(seek);
        } else {
            mediaPlayer.seekTo(mediaPlayer.getDuration());
        }
    }

    @Override
    protected void onStart() {
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        try {
            // isPlaying can throw IllegalStateException in some player states, so any exception
            // here is swallowed.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {

        }
        super.onPause();
    }


    // Face Down Feature
    SensorManager sensorManager;
    Sensor accelerometer;

    private final SensorEventListener faceDownListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // Only the face-down range triggers the action
                if (!(sensorEvent.values[2] > 9.0f && sensorEvent.values[2] < 10.0f) && sensorEvent.values[2] > -10.0f && sensorEvent.values[2] < -9.0f) {
                    if (faceDownTriggered)
                        return;
                    // Set before acting, so later sensor events do nothing while the flag stays
                    // true.
                    faceDownTriggered = true;

                    if (faceDownAction == 1) {
                        // Launch App Feature
                        String packageName = prefs.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }
                    if (faceDownAction == 2) {
                        // Open Url Feature
                        faceDownUrl = prefs.getString("URL_Name", null);
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(faceDownUrl));
                        startActivity(urlIntent);
                    }
                    if (faceDownAction == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception exception) {

            }
        }
    };

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception exception) {
        }

        // The check runs one second after stopping. If the screen is off or another package is in
        // the foreground, finishAffinity closes every activity in this task.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                        finishAffinity();
                    }
                } catch (Exception exception) {
                }
            }
        };
        timer.schedule(timerTask, 1000L);

        super.onStop();
    }
    // End Face Down Feature

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_music, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        // Callbacks are removed before release so the updater never reads a released player.
        if (this.progressHandler != null) {
            this.progressHandler.removeCallbacks(this.progressUpdater);
        }
        // stop() throws IllegalStateException when the player was never prepared. Catching it here
        // keeps onDestroy from failing.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_shuffle) {
            if (shuffleEnabled) {
                shuffleEnabled = false;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_shuffle_off), Toast.LENGTH_SHORT).show();
            } else {
                shuffleEnabled = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_shuffle_on), Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.action_repeat) {
            if (repeatEnabled) {
                repeatEnabled = false;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_repeat_off), Toast.LENGTH_SHORT).show();
            } else {
                repeatEnabled = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_repeat_on), Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing updates while dragging stops the updater from moving the thumb under the user's
        // finger.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        progressHandler.removeCallbacks(progressUpdater);
        int totalDuration = mediaPlayer.getDuration();
        // The dragged 0–100 value is turned back into milliseconds before seeking. The updater is
        // then restarted.
        int currentPosition = playerUtils.getPercentValue(seekBar.getProgress(), totalDuration);
        mediaPlayer.seekTo(currentPosition);
        scheduleProgressUpdate();
    }

    private void togglePlayPause(View v) {
        if (mediaPlayer.isPlaying()) {
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.baseline_play_circle_24);
        } else {
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.baseline_pause_circle_24);
        }
    }

    public void applyScreenSecurity () {
        // "isSSOff" defaults to true, so FLAG_SECURE is applied unless the preference is
        // explicitly false. The flag blocks screenshots and screen recording of this window.
        if (prefs.getBoolean("isSSOff", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void showTemplateAd() {
        TemplateView template = findViewById(R.id.my_template);
        String actName = getClass().getSimpleName();
        if (MyApplication.actNamesContainer.contains(actName)) {
            // This expects the remote string to contain "<ActivityName>_size:<size>-". For
            // "MusicPlayerActivity_size:small-", adSize is "small".
            int startIndex = MyApplication.actNamesContainer.indexOf(actName + "_size:") + (actName + "_size:").length();
            String adSize = MyApplication.actNamesContainer.substring(startIndex, MyApplication.actNamesContainer.indexOf("-", startIndex));
            int adLayout;
            if (adSize.equals("small")) {
                adLayout = R.layout.gnt_small_template_view;
            } else if (adSize.equals("big")) {
                adLayout = R.layout.gnt_large_template_view;
            } else {
                adLayout = R.layout.gnt_medium_template_view;
            }
            template.inflateLayout(this, adLayout);
            template.loadAd();
        } else {
            template.setVisibility(View.GONE);
        }
    }
}
