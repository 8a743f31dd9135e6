/*
 * Plays the videos of the album open in AlbumViewerActivity as one looping ExoPlayer playlist,
 * starting at the tapped item. onCreate builds a videos-only list from
 * AlbumViewerActivity.instance and reads the face-down and screenshot preferences. It then binds
 * views, sets up the toolbar and builds the player, in that order, so the title update at the end
 * of setupPlayer finds contentBinding already bound. Gestures from PlayerTouchListener come back
 * through the PlayerGestureListener callbacks and drive the volume, brightness, seek and zoom
 * overlays. The toolbar menu shares, opens externally or unhides the current video; unhiding goes
 * through a folder chooser, a storage permission check and RestoreTask. onStart and onStop
 * register the face-down accelerometer listener, and one second after stopping the task is closed
 * unless the app is still in front or an external activity was allowed.
 */
package secret.hide.calculator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import androidx.transition.TransitionManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.Lists;

import secret.hide.calculator.databinding.VideoControllerBinding;
import secret.hide.calculator.databinding.VideoViewBinding;

import hb.SystemUiHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import player.DurationFormatter;
import player.PlayerGestureListener;
import player.PlayerTouchListener;

import app.gallery.MediaItem;
import app.gallery.PathListAdapter;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import app.unhide.HideCallback;
import app.unhide.HideResult;
import app.unhide.MediaType;
import app.unhide.RestoreTask;

import app.vault.dialog.AppUtils;
import app.vault.dialog.DialogHelper;

import ads.AdDisplayHelper;

/**
 * Acts as its own listener for controller visibility, player and analytics events, touch gestures,
 * clicks, toolbar menu items and EasyPermissions results, so each of these arrives as a method on
 * this activity.
 */
public class VideoViewNEWActivity extends AppCompatActivity implements PlayerControlView.VisibilityListener, Player.Listener, AnalyticsListener, PlayerGestureListener, View.OnClickListener, Toolbar.OnMenuItemClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Default shared preferences: read for the face-down settings and the screenshot flag, and
     * written with the granted SD card tree URI and card path.
     */
    SharedPreferences prefs;

    PowerManager powerManager;
    boolean faceDownTriggered;
    /**
     * Stays null when the faceDown preference is false, and onStart and onStop check it before
     * registering or unregistering the listener.
     */
    SensorManager sensorManager;
    Sensor sensor;
    String currentPath;
    /**
     * Holds the album's app.gallery.MediaItem entries of type VIDEO in album order, so its
     * positions match the playlist indices handed to the player.
     */
    ArrayList videos = new ArrayList();
    private ExoPlayer player;
    /**
     * Only the size of this list is used, as the modulus when onClick cycles resize modes. The
     * mode value read from the view doubles as the index, which works because these five constants
     * are the values 0 to 4.
     */
    private final List resizeModes = Lists.newArrayList(new Integer[]{AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM});
    /**
     * Last pinch scale reported by onZoomChanged; it stays 1.0 until the first zoom gesture.
     */
    private float videoScale = 1.0f;
    private VideoViewBinding binding;
    private VideoControllerBinding contentBinding;
    /**
     * Read from the "selectedPos" preference in onCreate and only when the face-down option is
     * enabled.
     */
    public int faceDownAction;
    String faceDownUrl;
    private SystemUiHelper displayHelper;
    /**
     * Kept in a field so that the list click handler, built before the dialog exists, can dismiss
     * it before the restore starts.
     */
    private Dialog restoreDialog;

    /**
     * Only hideLockTask is ever posted here, so removeCallbacksAndMessages(null) cancels just the
     * pending auto-hide of the unlock button.
     */
    private final Handler handler = new Handler();
    private final Runnable hideLockTask = () -> {
        hideLockButton();
    };
    private final SensorEventListener faceDownListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // With gravity at about 9.8 m/s², a z value between -10 and -9 means the screen
                // points at the floor. Example: -9.7 passes, while a tilted -8.5 does not.
                float z = event.values[2];
                // Phone lying face down: run the configured action once
                if (z > -10.0f && z < -9.0f) {
                    // Nothing here sets faceDownTriggered back to false. The action runs at most
                    // once for the life of this activity.
                    if (faceDownTriggered) {
                        return;
                    }
                    faceDownTriggered = true;

                    // faceDownAction comes from "selectedPos": 0 goes home, 1 starts the package
                    // saved in "Package_Name", 2 opens "URL_Name" in a browser. Any other value does
                    // nothing. A missing package or URL throws, and the catch below swallows it.
                    if (faceDownAction == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }
                    if (faceDownAction == 2) {
                        faceDownUrl = prefs.getString("URL_Name", null);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(faceDownUrl));
                        startActivity(browserIntent);
                    }
                    if (faceDownAction == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

            } catch (Exception e) {
            }
        }
    };
    /**
     * Clears any error layout left by onPlayerError and shows the item's title, which toMediaItem
     * set to the file name. A null item throws here, and the exception is ignored.
     */
    private void updateTitle(com.google.android.exoplayer2.MediaItem mediaItem) {
        try {
            contentBinding.errorLayout.setVisibility(View.GONE);
            contentBinding.toolbar.setTitle(mediaItem.mediaMetadata.title);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupSystemBars();

        currentPath = getIntent().getStringExtra("currentPath");
        binding = VideoViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // "index" is a position in the full album list, which also holds non-video items. The loop
        // below turns it into a position in the videos-only list. Example: items [photo, video,
        // photo, video] with index 3 gives videoPosition 1. An index that points at a non-video
        // item falls back to 0.
        int clickedIndex = getIntent().getIntExtra("index", 0);
        // The video list comes from the album screen's live instance; without it there is nothing
        // to play, so the activity closes with a message.
        if (AlbumViewerActivity.instance == null) {
            finish();
            Toast.makeText(this, R.string.something_went_wrong_please_restart_app, Toast.LENGTH_SHORT).show();
            return;
        }
        int videoPosition = 0;
        for (int i = 0, k = 0; i < AlbumViewerActivity.instance.items.size(); i++) {
            MediaItem item = (MediaItem) AlbumViewerActivity.instance.items.get(i);
            if (item.fileType == MediaType.VIDEO) {
                if (i == clickedIndex) videoPosition = k;
                videos.add(item);
                k++;
            }
        }
        // Reached when the album holds items but none of them are videos.
        if (videos.size() == 0) {
            Toast.makeText(this, R.string.something_went_wrong_please_try_later, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // A device with no accelerometer makes get(0) throw. The exception is swallowed and
        // face-down detection stays off, with sensor left null.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }

        } catch (Exception ex) {
        }
        // applySecureFlag runs last, after the player is built; it reads prefs, which is already
        // set.
        bindViews();
        setupToolbar();
        setupPlayer(videoPosition);
        applySecureFlag();
    }

    /**
     * Translucent bars and short-edge cutout mode let the video draw under the status bar and the
     * notch. SystemUiHelper then shows or hides the bars, as driven by onVisibilityChange.
     */
    private void setupSystemBars() {
        getWindow().setStatusBarColor(Color.parseColor("#66000000"));
        getWindow().setNavigationBarColor(Color.parseColor("#55000000"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        displayHelper = new SystemUiHelper(this, 3, 1, null);
        displayHelper.show();
    }

    /**
     * The controller layout sits inside the PlayerView, so it is bound by looking up clController
     * after setContentView. Every button wired here reports to onClick.
     */
    private void bindViews() {
        contentBinding = VideoControllerBinding.bind(findViewById(R.id.clController));
        binding.lockToggle.setOnClickListener(this);
        binding.ivUnlock.setOnClickListener(this);
        contentBinding.resizeButton.setOnClickListener(this);
        contentBinding.retryButton.setOnClickListener(this);
        contentBinding.lockButton.setOnClickListener(this);
    }

    /**
     * Seek back and forward both move by 10 s. REPEAT_MODE_ALL wraps from the last video back to
     * the first.
     */
    private void setupPlayer(int position) {
        player = new ExoPlayer.Builder(this)
                .setSeekBackIncrementMs(10 * 1000)
                .setSeekForwardIncrementMs(10 * 1000)
                .build();
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        binding.playerView.setPlayer(player);
        binding.playerView.hideController();
        binding.playerView.setControllerVisibilityListener(this);

        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.addListener(this);
        player.addAnalyticsListener(this);

        // The touch listener reports gestures back through this activity's PlayerGestureListener
        // methods.
        PlayerTouchListener onTouchListener = new PlayerTouchListener(this, this, player, binding.playerView);
        View overlayFrameLayout = binding.playerView.getOverlayFrameLayout();
        if (overlayFrameLayout != null) {
            overlayFrameLayout.setOnTouchListener(onTouchListener);
        }
        // A tap on the overlay shows or hides the controller; it does not pause playback.
        binding.playerView.getOverlayFrameLayout().setOnClickListener(this::togglePlayback);

        // Lists.transform gives a lazy view, so each MediaItem is converted when the player reads
        // that element.
        List mediaItems = Lists.transform(
                videos,
                item -> toMediaItem((MediaItem) item)
        );

        // Passing the video index with a start position of 0 ms makes the player open at the
        // tapped video.
        player.setMediaItems(mediaItems, position, 0);
        player.prepare();
        player.play();

        player.seekToDefaultPosition(position);
        updateTitle(player.getCurrentMediaItem());
    }

    /**
     * Uses the file path as the URI and the file name as the title. For example, a path ending in
     * /clip.mp4 gets the title clip.mp4.
     */
    private static com.google.android.exoplayer2.MediaItem toMediaItem(MediaItem item) {
        return new com.google.android.exoplayer2.MediaItem.Builder()
                .setUri(item.path)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(new File(item.path).getName()).build())
                .build();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon acts like the back key, so the ad in onBackPressed also shows on
        // this path.
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        toolbar.setOnMenuItemClickListener(this);
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    /**
     * Recovers the file path from the current item's URI, which toMediaItem built from item.path.
     * It returns null when there is no current item or no local configuration.
     */
    private String getCurrentVideoPath() {
        try {
            return player.getCurrentMediaItem().localConfiguration.uri.toString();
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Offers a single destination folder under the public Downloads directory, shown by name
     * through PathListAdapter.
     */
    private void showRestoreChooser() {
        ArrayList<String> dirNames = new ArrayList<>();
        // dirNames and dirPaths are parallel lists. The adapter shows one and
        // onRestoreFolderSelected reads the other by the same position, so both must be kept in
        // step.
        ArrayList<String> dirPaths = new ArrayList<>();

        dirNames.add(getString(R.string.calc_folder_internal));
        dirPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Calculator");

        View restoreChooser = getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        ListView dirList = restoreChooser.findViewById(R.id.lvDirs);
        dirList.setAdapter(new PathListAdapter(dirNames, dirPaths, this));
        dirList.setOnItemClickListener((parent, view, position, id) -> {
            restoreDialog.dismiss();
            onRestoreFolderSelected(dirPaths, parent, view, position, id);
        });

        restoreDialog = new MaterialAlertDialogBuilder(this)
                .setView(restoreChooser)
                .show();
    }

    /**
     * Sets the static FileUtils.sourcePath to the chosen folder, or to the Downloads default if
     * the entry is null, and then restores the video now playing. The local currentPath here
     * shadows the field of the same name.
     */
    private void onRestoreFolderSelected(ArrayList<String> dirPaths, AdapterView<?> parent, View view, int position, long id) {
        FileUtils.sourcePath = dirPaths.get(position);
        if (FileUtils.sourcePath == null) {
            FileUtils.sourcePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calculator";
        }
        String currentPath = getCurrentVideoPath();
        if (currentPath != null) {
            restoreVideo(currentPath, false);
        } else {
            Toast.makeText(this, R.string.something_went_wrong_please_try_later, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The storage permissions checked here come from AppUtils.getStoragePermissions, so they can
     * differ by platform level.
     */
    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, AppUtils.getStoragePermissions());
    }



    /**
     * Handles the SD card tree picker opened by onStorageAccessResult. The reset at the top ends
     * the allowance that let the picker cover this activity without onStop closing the task.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        AppLockPolicy.resetExternalActivity();
        // 142 is the request code passed to openExternalStorageTree in onStorageAccessResult.
        if (requestCode == 142) {
            if (resultCode == RESULT_OK) {
                //the selected directory
                Uri treeUri = resultData.getData();

                // A tree other than the card's root is refused and the SD card dialog is shown
                // again, so this repeats until the root is chosen or the user declines.
                if (!FileUtils.isSdCardRoot(treeUri)) {
                    Toast.makeText(getApplicationContext(), R.string.grant_failed_please_choose_the_root_directory_of_sd_card, Toast.LENGTH_SHORT).show();
                    requestStorageAccess();
                } else {
                    // Only the read and write grant bits that the picker actually returned are
                    // made persistent, so access survives restarts. The tree URI and the card path
                    // are saved for later restores.
                    int takeFlags = resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("treeUri", String.valueOf(treeUri));
                    editor.putString("extSdCardPath", FileUtils.extSdCardPath);
                    editor.apply();
                    try {
                        // Retries the restore with permissionAcquired set to true now that tree
                        // access exists.
                        restoreVideo(getCurrentVideoPath(), true);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Wraps the single path in a list for RestoreTask and runs it on the shared thread pool.
     * Without storage permission it requests it with code 124 instead; onPermissionsGranted is
     * empty, so the unhide is not retried and has to be started again.
     */
    public void restoreVideo(String filePath, final boolean permissionAcquired) {
        if (hasStoragePermission()) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(filePath);
            RestoreTask restoreTask = new RestoreTask(VideoViewNEWActivity.this, paths, permissionAcquired, new HideCallback() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onComplete(HideResult result, int restoredCount, int failCount, ArrayList pendingPaths, ArrayList movedPaths) {
                    // When at least one file is restored, the album reloads, sourcePath goes back
                    // to the Downloads default, this player closes and an ad is shown. If nothing
                    // is restored, the player stays open with no message.
                    if (restoredCount > 0) {
                        try {
                            AlbumViewerActivity.instance.reloadOnUiThread();
                            FileUtils.sourcePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calculator";
                            VideoViewNEWActivity.this.finish();
                            AdDisplayHelper.instance.showAd(VideoViewNEWActivity.this, null);
                        } catch (Exception ex) {
                        }
                    }
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onFileHidden(String item) {

                }
            }, FileUtils.currentPath, "");

            restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            EasyPermissions.requestPermissions(this, getString(R.string.storage), 124, AppUtils.getStoragePermissions());
    }

    /**
     * Asks the user to grant SD card access; the answer arrives in onStorageAccessResult.
     */
    private void requestStorageAccess() {
        DialogHelper.showSdCardDialog(this, this::onStorageAccessResult, true);
    }

    /**
     * On consent, the external-activity allowance is set before the picker opens so onStop does
     * not close the task. On refusal, the internal folder chooser is shown again.
     */
    private void onStorageAccessResult(boolean granted) {
        if (granted) {
            AppLockPolicy.allowExternalActivity();
            FileUtils.openExternalStorageTree(this, 142);
        } else {
            FileUtils.showToast(getApplicationContext(), getString(R.string.choose_internal_storage_to_restore_));
            showRestoreChooser();
        }
    }

    private void togglePlayback(View view) {
        if (binding.playerView.isControllerVisible()) {
            binding.playerView.hideController();
        } else {
            binding.playerView.showController();
        }
    }

    /**
     * Restarts the 4 s countdown after which the unlock button hides. Clearing first means
     * repeated taps never stack timers.
     */
    private void scheduleHideLock() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(hideLockTask, 4000);
    }

    // Hides the unlock button
    private void hideLockButton() {
        binding.ivUnlock.setVisibility(View.GONE);
    }

    /**
     * Clicks on the lock and on the lock toggle fall through to scheduleHideLock at the end; every
     * other branch returns early.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exoSize) {
            // Example: in ZOOM mode the value is 4, so (4 + 1) % 5 = 0 wraps back to FIT.
            int nextResizeModeId = (binding.playerView.getResizeMode() + 1) % resizeModes.size();
            View videoSurfaceView = binding.playerView.getVideoSurfaceView();
            if (videoSurfaceView != null) {
                // only RESIZE_MODE_ZOOM keeps the pinch-zoom scale
                if (nextResizeModeId != AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                    videoSurfaceView.setScaleX(1.0f);
                    videoSurfaceView.setScaleY(1.0f);
                } else {
                    videoSurfaceView.setScaleX(videoScale);
                    videoSurfaceView.setScaleY(videoScale);
                }

            }

            binding.playerView.setResizeMode(nextResizeModeId);
            return;
        }
        else if (v.getId() == R.id.btRetry) {
            player.prepare();
            return;
        }

        else if (v.getId() == R.id.ivLock) {
            // Locking turns off the controller entirely so touches cannot bring it back, and it
            // pins the current orientation.
            binding.playerView.hideController();
            binding.playerView.setUseController(false);
            binding.ivUnlock.setVisibility(View.VISIBLE);
            binding.lockToggle.setVisibility(View.VISIBLE);
            applyRotationOrientation();
        } else if (v.getId() == R.id.ivUnlock) {
            // Unlocking cancels the pending auto-hide, restores the controller and lets the sensor
            // rotate the screen again.
            handler.removeCallbacksAndMessages(null);
            binding.ivUnlock.setVisibility(View.GONE);
            binding.lockToggle.setVisibility(View.GONE);
            binding.playerView.setUseController(true);
            binding.playerView.showController();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            return;
        } else if (v.getId() == R.id.lockToggle) {
            // The toggle area flips the unlock button; only showing it starts the 4 s auto-hide.
            TransitionManager.beginDelayedTransition(binding.lockToggle);
            boolean isVisible = binding.ivUnlock.getVisibility() == View.VISIBLE;
            binding.ivUnlock.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            if (isVisible) {
                return;
            }
        } else {
            return;
        }
        scheduleHideLock();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        final String currentVideoPath = getCurrentVideoPath();
        // With no current item, every menu click is consumed and ignored.
        if (currentVideoPath == null) return true;

        if (itemId == R.id.btnShare) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // FileProvider turns the private file into a content URI that the receiving app can
            // read through the granted read flag.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    "secret.hide.calculator.provider", new File(currentVideoPath)));
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
        } else if (itemId == R.id.btnUnhide) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.text_unhide)
                    .setMessage(R.string.text_unhide_video_back)
                    .setPositiveButton(R.string.text_unhide, this::onUnhideConfirmed)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else if (itemId == R.id.btnOpenWith) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.video_play_with)
                    .setMessage(R.string.video_play_with_warning)
                    .setPositiveButton(R.string.descr_play, (d, which) -> openWithExternalApp(currentVideoPath, d, which))
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }

        return true;
    }

    /**
     * Unhiding always starts by choosing the destination folder.
     */
    private void onUnhideConfirmed(DialogInterface dialog, int which) {
        showRestoreChooser();
    }

    /**
     * Gives the chosen player read access to a content URI for the file rather than its raw path.
     */
    private void openWithExternalApp(String currentVideoPath, DialogInterface d, int which) {
        Uri uri = FileProvider.getUriForFile(
                this,
                "secret.hide.calculator.provider",
                new File(currentVideoPath)
        );
        Intent externalIntent = new Intent();
        externalIntent.setAction(Intent.ACTION_VIEW);
        externalIntent.setDataAndType(uri, "video/*");
        externalIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(externalIntent);
    }

    ///-------------lifecyle------------
    @Override
    protected void onStart() {

        // Clears any external-activity allowance before starting to listen for face-down, which is
        // registered only while the activity is started.
        AppLockPolicy.resetExternalActivity();
        try
        {
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        catch(Exception ex){}
        super.onStart();

    }

    @Override
    protected void onStop() {

        try
        {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        }
        catch(Exception ex){}
        // Example: pressing Home with the screen on leaves another package in front, so
        // finishAffinity closes this task after one second. A dialog or the picker keeps this
        // package in front or sets the allowance, so the task survives.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer runs once; cancelling it inside run ends its background thread.
                timer.cancel();
                try
                {
                    if ((AppUtils.isScreenOn(powerManager) && AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) || AppLockPolicy.isExternalActivityAllowed()) {
                        // ok
                    } else {
                        finishAffinity();
                    }
                }
                catch(Exception ex){}
            }

        };
        timer.schedule(timerTask, 1000);
        super.onStop();

    }

    protected void onDestroy() {
        // Stops and releases the videoplayer.
        handler.removeCallbacksAndMessages(null);
        // The null check covers the early finish() paths in onCreate, which return before
        // setupPlayer builds the player.
        if (player != null) {
            player.release();
        }
        super.onDestroy();

    }

    public void onBackPressed() {
        super.onBackPressed();
        // The ad is requested after the back handling has begun finishing this activity.
        AdDisplayHelper.instance.showAd(this, null);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Playback pauses whenever the window loses focus, such as under a dialog, and resumes
        // when focus returns.
        if (player != null) {
            player.setPlayWhenReady(hasFocus);
        }
    }

    @Override
    public void onZoomStateChanged(boolean visible) {
        // The visibility checks avoid setting the same visibility again on every zoom event.
        if (visible && binding.zoomText.getVisibility() != View.VISIBLE) {
            binding.zoomText.setVisibility(View.VISIBLE);
        } else if (!visible && binding.zoomText.getVisibility() == View.VISIBLE) {
            binding.zoomText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSeekChanged(boolean fromTrackingTouch, long currentPositionMs, long maxPositionMs) {
        // Only a seek from a touch drag moves the player; other calls only update the position
        // text.
        String positionAndDuration = DurationFormatter.formatDuration(currentPositionMs, false) + '/' + DurationFormatter.formatDuration(maxPositionMs, false);
        binding.seekText.setText(positionAndDuration);
        binding.seekLayout.setVisibility(View.VISIBLE);
        if (fromTrackingTouch) {
            player.seekTo(currentPositionMs);
        }
    }

    @Override
    public void onVolumeChanged(int percent) {
        // Hides the controller so that it does not cover the volume overlay while the gesture
        // lasts.
        binding.playerView.hideController();
        binding.volumeLayout.setVisibility(View.VISIBLE);
        binding.volumeProgress.setProgress(percent);
    }

    @Override
    public void onBrightnessChanged(int percent) {
        binding.playerView.hideController();
        binding.brightnessLayout.setVisibility(View.VISIBLE);
        binding.brightnessProgress.setProgress(percent);
    }

    @Override
    public void onGestureEnd() {
        binding.volumeLayout.setVisibility(View.GONE);
        binding.brightnessLayout.setVisibility(View.GONE);
        binding.seekLayout.setVisibility(View.GONE);
    }

    @Override
    public void onZoomChanged(int percent, float videoScale) {
        // The scale is kept so that cycling back to RESIZE_MODE_ZOOM restores the pinch zoom.
        this.videoScale = videoScale;

        binding.zoomText.setText(percent + "%");
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // The title changes only when playback moves to another item, for example on auto-advance
        // or a skip; a seek within one video keeps it.
        if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) {
            updateTitle(newPosition.mediaItem);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // A playback error leaves the player idle, so the error layout shown by onPlayerError
        // stays up until the state changes.
        contentBinding.loadingProgress.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        if (state != Player.STATE_IDLE) contentBinding.errorLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // The retry button in this layout calls player.prepare again through onClick.
        contentBinding.errorLayout.setVisibility(View.VISIBLE);
        Toast.makeText(this, R.string.something_went_wrong_please_try_later, Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing "isSSOff" preference counts as true, so FLAG_SECURE is on by default and blocks
     * screenshots and screen recording of this window.
     */
    public void applySecureFlag() {
        if (prefs.getBoolean("isSSOff", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Maps the current display rotation to the matching fixed orientation so a lock keeps the
     * position the user holds. For example, ROTATION_90 pins LANDSCAPE and ROTATION_270 pins
     * REVERSE_LANDSCAPE; any other value keeps the current request.
     */
    private void applyRotationOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int requestedOrientation = this.getRequestedOrientation();
        if (rotation == Surface.ROTATION_0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (rotation == Surface.ROTATION_90) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (rotation == Surface.ROTATION_180) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (rotation == Surface.ROTATION_270) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        this.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so EasyPermissions can call the granted and denied callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
        // The dialog theme is set before the settings dialog, which opens only when
        // somePermissionPermanentlyDenied returns true for the denied permissions.
        setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
            new AppSettingsDialog.Builder(this).build().show();
    }

    ///---------------player--------------------
    @Override
    public void onPermissionsGranted(int requestCode, List perms) {
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onVisibilityChange(int visibility) {
        // The system bars follow the controller: they show with it and hide with it for
        // full-screen playback.
        if (visibility == View.VISIBLE) {
            displayHelper.show();
        } else {
            displayHelper.hide();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Keeps the screen awake only while a video is actually playing.
        binding.playerView.setKeepScreenOn(isPlaying);
    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

}
