package secret.hide.calculator;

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

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.material.appbar.MaterialToolbar;

import cd.VideoControllerBinding;
import cd.VideoViewBinding;

import g6.f_2;

import hb.SystemUiHelper;

import i9.k0_2;

import j1.n_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jb.Methods;
import jb.PlayerGestureListener;
import jb.PlayerTouchListener;

import app.gallery.MediaItem;
import app.gallery.PathListAdapter;

import pub.devrel.easypermissions.AppSettingsDialog;

import q6.g0_2;

import s4.c0_2;
import s4.f2_2;
import s4.o4_2;
import s4.p2_2;
import s4.q3_2;
import s4.r3_2;
import s4.t3_2;
import s4.t4_2;
import s4.x1_2;
import s4.y_2;

import u6.e0_2;

import v5.u_2;
import v5.x_2;

import w4.h_2;
import w4.l_2;

import x6.i_2;

import app.unhide.HideCallback;
import app.unhide.HideResult;
import app.unhide.MediaType;
import app.unhide.RestoreTask;

import app.vault.dialog.AppUtils;
import app.vault.dialog.DialogHelper;

import zc.AdDisplayHelper;

/**
 * Full-screen player for the video entries of AlbumViewerActivity.instance.items, with a controls
 * lock mode, an optional face-down action, share, open-with and unhide actions. The activity
 * cannot open without that album instance. It closes the whole task once the app leaves the
 * foreground.
 */
public class VideoViewNEWActivity extends AppCompatActivity implements PlayerControlView.VisibilityListener, r3_2.d_2, t4.c_2, PlayerGestureListener, View.OnClickListener, Toolbar.OnMenuItemClickListener, wc.b_2.a_2, wc.b_2.b_3 {
    SharedPreferences prefs;

    PowerManager powerManager;
    boolean triggered;
    SensorManager sensorManager;
    Sensor sensor;
    String currentPath;
    ArrayList videos = new ArrayList();
    private c0_2 player;
    private final List resizeModes = k0_2.k(new Integer[]{0, 1, 2, 3, 4});
    private float videoScale = 1.0f;
    private VideoViewBinding binding;
    private VideoControllerBinding contentBinding;
    public int launchMode;
    String launchUrl;
    private SystemUiHelper displayHelper;

    private final Handler handler = new Handler();
    private final Runnable hideLockTask = () -> {
        hideLockButton();
    };
    private final SensorEventListener faceDownListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // The z axis reads about -9.8 when the screen faces the floor, so only the band
                // from -10 to -9 counts. A phone tilted a little off flat falls outside it and
                // does nothing.
                float z1 = event.values[2];
                // Phone lying face down: run the configured action once
                if (z1 > -10.0f && z1 < -9.0f) {
                    // The shown code never sets triggered back to false. The action runs at most
                    // once for the life of this activity.
                    if (triggered) {
                        return;
                    }
                    triggered = true;

                    // launchMode comes from "selectedPos": 0 goes home, 1 starts the package saved
                    // in "Package_Name", 2 opens "URL_Name" in a browser. Any other value does
                    // nothing. A missing package or URL throws, and the catch below swallows it.
                    if (launchMode == 1) {
                        String pkgPack = prefs.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), pkgPack);
                    }
                    if (launchMode == 2) {
                        launchUrl = prefs.getString("URL_Name", null);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
                        startActivity(browserIntent);
                    }
                    if (launchMode == 0) {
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
    private void updateTitle(f2_2 mediaItem) {
        try {
            // Any exception is ignored, so a missing title or binding leaves the old title in
            // place.
            contentBinding.errorLayout.setVisibility(View.GONE);
            contentBinding.toolbar.setTitle(mediaItem.r.n);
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
        // photo, video] with index 3 gives videos_position 1. An index that points at a non-video
        // item falls back to 0.
        int clickedVideoPosInVideosList = getIntent().getIntExtra("index", 0);
        if (AlbumViewerActivity.instance == null) {
            finish();
            Toast.makeText(this, R.string.something_went_wrong_please_restart_app, Toast.LENGTH_SHORT).show();
            return;
        }
        int videos_position = 0;
        for (int i = 0, k = 0; i < AlbumViewerActivity.instance.items.size(); i++) {
            MediaItem item = (MediaItem) AlbumViewerActivity.instance.items.get(i);
            if (item.fileType == MediaType.VIDEO) {
                if (i == clickedVideoPosInVideosList) videos_position = k;
                videos.add(item);
                k++;
            }
        }
        if (videos.size() == 0) {
            Toast.makeText(this, R.string.something_went_wrong_please_try_later, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        try {
            // The sensor fields stay null unless "faceDown" is on, so onStart registers no
            // listener. With no accelerometer, get(0) throws and the catch leaves sensor unset.
            if (prefs.getBoolean("faceDown", false)) {
                launchMode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }

        } catch (Exception ex) {
        }
        // bindViews must run before setupPlayer, because setupPlayer calls updateTitle, which uses
        // contentBinding.
        bindViews();
        setupToolbar();
        setupPlayer(videos_position);
        applySecureFlag();
    }

    private void setupSystemBars() {
        // The alpha bytes give translucent bars: 0x66 = 102/255, about 40% black, for status; 0x55
        // = 85/255, about 33%, for navigation.
        getWindow().setStatusBarColor(Color.parseColor("#66000000"));
        getWindow().setNavigationBarColor(Color.parseColor("#55000000"));
        if (Build.VERSION.SDK_INT >= 28) {
            i_2.a(getWindow().getAttributes(), 1);
        }
        displayHelper = new SystemUiHelper(this, 3, 1, null);
        displayHelper.show();
    }

    private void bindViews() {
        contentBinding = VideoControllerBinding.bind(findViewById(R.id.clController));
        binding.lockToggle.setOnClickListener(this);
        binding.ivUnlock.setOnClickListener(this);
        contentBinding.resizeButton.setOnClickListener(this);
        contentBinding.retryButton.setOnClickListener(this);
        contentBinding.lockButton.setOnClickListener(this);
    }

    private void setupPlayer(int position) {
        player = new c0_2.b_2(this)
                .j(10 * 1000)
                .k(10 * 1000)
                .e();
        player.b(1);

        binding.playerView.setPlayer(player);
        binding.playerView.u();
        binding.playerView.setControllerVisibilityListener(this);

        player.T(2);
        player.a0(this);
        player.c(this);

        PlayerTouchListener onTouchListener = new PlayerTouchListener(this, this, player, binding.playerView);
        View overlayFrameLayout = binding.playerView.getOverlayFrameLayout();
        if (overlayFrameLayout != null) {
            overlayFrameLayout.setOnTouchListener(onTouchListener);
        }
        binding.playerView.getOverlayFrameLayout().setOnClickListener(this::togglePlayback);

        List mediaItems = k0_2.l(
                videos,
                item -> toMediaItem((MediaItem) item)
        );

        // The position here is an index into the filtered videos list, matching the list built in
        // onCreate.
        player.D(mediaItems, position, 0);
        player.i();
        player.j();

        player.G(position);
        updateTitle(player.q());
    }

    private static f2_2 toMediaItem(MediaItem item) {
        return new f2_2.c_2()
                .h(item.path)
                .d(new p2_2.b_2().m0(new File(item.path).getName()).H())
                .a();
    }

    private void setupToolbar() {
        Toolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        toolbar.setOnMenuItemClickListener(this);
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    /**
     * Returns null if any step throws, for example when there is no current item. Callers treat
     * null as nothing to act on.
     */
    private String getCurrentVideoPath() {
        try {
            return player.q().o.n.toString();
        } catch (Exception ex) {
            return null;
        }
    }
    private void showRestoreChooser() {
        ArrayList<String> dirsDesc = new ArrayList<>();
        // dirsDesc and dirs are parallel lists. The adapter shows one and onFolderChosen reads the
        // other by the same position, so both must be kept in step.
        ArrayList<String> dirs = new ArrayList<>();

        dirsDesc.add(getString(R.string.calc_folder_internal));
        dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Calculator");

        View restoreChooser = getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        ListView dirList = restoreChooser.findViewById(R.id.lvDirs);
        dirList.setAdapter(new PathListAdapter(dirsDesc, dirs, this));
        dirList.setOnItemClickListener((parent, view, position, id) -> {
            onFolderChosen(dirs, parent, view, position, id);
        });

        new k8.b_2(this)
                .setView(restoreChooser)
                .create()
                .show();
    }

    private void onFolderChosen(ArrayList<String> dirs, AdapterView<?> parent, View view, int position, long id) {
        FileUtils.sourcePath = dirs.get(position);
        // This falls back to the same Downloads/Calculator folder that the chooser offers.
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

    private boolean hasStoragePermission() {
        return wc.b_2.a(this, AppUtils.getStoragePermissions());
    }



    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Clear the external-activity allowance as soon as the folder picker returns. From here
        // on, leaving the app again makes the onStop timer finish the task.
        AppLockPolicy.resetExternalActivity();
        // 142 is the request code passed to openExternalStorageTree in onStoragePermissionResult.
        if (requestCode == 142) {
            if (resultCode == RESULT_OK) {
                //the selected directory
                Uri treeUri = resultData.getData();

                // Only the SD card root is accepted. Any other folder shows a toast and reopens
                // the request, which repeats until the root is picked or the user cancels.
                if (!FileUtils.isSdCardRoot(treeUri)) {
                    Toast.makeText(getApplicationContext(), R.string.grant_failed_please_choose_the_root_directory_of_sd_card, Toast.LENGTH_SHORT).show();
                    requestStorageAccess();
                } else {
                    // Only the read and write grant bits from the result are kept, since those are
                    // what can be persisted for the tree Uri.
                    int takeFlags = resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("treeUri", String.valueOf(treeUri));
                    editor.putString("extSdCardPath", FileUtils.targetPath);
                    editor.apply();
                    try {
                        // Retry the restore with permissionAcquired set now that the tree Uri is
                        // stored. A failure here is dropped without a message.
                        restoreVideo(getCurrentVideoPath(), true);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    public void restoreVideo(String fileURL, final boolean permissionAcquired) {
        // Without storage permission, the request goes out with code 124 and this call restores
        // nothing.
        if (hasStoragePermission()) {
            ArrayList<String> mList = new ArrayList<>();
            mList.add(fileURL);
            RestoreTask restoreTask = new RestoreTask(VideoViewNEWActivity.this, mList, permissionAcquired, new HideCallback() {
                @Override
                public void onStart2() {

                }

                @Override
                public void onComplete(HideResult h, int restoredCount, int ignoredCount, ArrayList skippedFiles, ArrayList skippedExternal) {
                    // A restore that moves zero files leaves the player open and shows nothing. On
                    // success, the album reloads, sourcePath goes back to the default Downloads
                    // folder, and the activity closes before the ad is shown.
                    if (restoredCount > 0) {
                        try {
                            AlbumViewerActivity.instance.reloadOnUiThread();
                            FileUtils.sourcePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calculator";
                            VideoViewNEWActivity.this.finish();
                            AdDisplayHelper.INSTANCE.show(VideoViewNEWActivity.this, null);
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

            // The thread pool lets this task run alongside other AsyncTasks instead of waiting
            // behind them on the serial default.
            restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            wc.b_2.e(this, getString(R.string.storage), 124, AppUtils.getStoragePermissions());
    }

    private void requestStorageAccess() {
        DialogHelper.showSdCardDialog(this, this::onStoragePermissionResult, true);
    }

    private void onStoragePermissionResult(boolean granted) {
        if (granted) {
            // Allow an external activity before opening the system folder picker. Without this,
            // the onStop timer would finish the task while the picker is in front.
            AppLockPolicy.allowExternalActivity();
            FileUtils.openExternalStorageTree(this, 142);
        } else {
            FileUtils.showToast(getApplicationContext(), getString(R.string.choose_internal_storage_to_restore_));
            showRestoreChooser();
        }
    }

    private void togglePlayback(View view) {
        if (binding.playerView.v()) {
            binding.playerView.u();
        } else {
            binding.playerView.E();
        }
    }

    private void scheduleHideLock() {
        // This clears every pending message on the handler, not just hideLockTask. It works
        // because the handler only ever carries that task. Each tap restarts the full 4000 ms
        // delay.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(hideLockTask, 4000);
    }

    //Esconde o botão de desbloquear
    private void hideLockButton() {
        binding.ivUnlock.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exoSize) {
            // The next mode wraps over the five entries: from mode 4, (4 + 1) % 5 = 0. Changing
            // the list length changes the cycle.
            int nextResizeModeId = (binding.playerView.getResizeMode() + 1) % resizeModes.size();
            View videoSurfaceView = binding.playerView.getVideoSurfaceView();
            if (videoSurfaceView != null) {
                // only resize mode 4 keeps the pinch-zoom scale
                if (nextResizeModeId != 4) {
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
            player.i();
            return;
        }

        else if (v.getId() == R.id.ivLock) {
            // Lock mode hides and disables the controller, shows the unlock and toggle buttons,
            // and pins the current orientation. Then it falls through to scheduleHideLock, so the
            // unlock button vanishes after 4 s while lockToggle stays to bring it back.
            binding.playerView.u();
            binding.playerView.setUseController(false);
            binding.ivUnlock.setVisibility(View.VISIBLE);
            binding.lockToggle.setVisibility(View.VISIBLE);
            applyRotationOrientation();
        } else if (v.getId() == R.id.ivUnlock) {
            // Cancel any pending hide before restoring the controls, so a late hideLockTask cannot
            // act after unlock. The return skips rescheduling.
            handler.removeCallbacksAndMessages(null);
            binding.ivUnlock.setVisibility(View.GONE);
            binding.lockToggle.setVisibility(View.GONE);
            binding.playerView.setUseController(true);
            binding.playerView.E();
            // Unlocking hands orientation back to the sensor, undoing the fixed orientation set
            // when locking.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            return;
        } else if (v.getId() == R.id.lockToggle) {
            n_2.a(binding.lockToggle);
            // If the unlock button was showing, tapping hides it with no timer. If it was hidden,
            // tapping shows it again and the code below schedules the 4 s hide.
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
        // With no current path, the click is still reported as handled, and no action runs.
        if (currentVideoPath == null) return true;
        DialogInterface.OnClickListener dismisser = null;

        if (itemId == R.id.btnShare) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The authority string must match the FileProvider declared for this package. Sharing
            // a content Uri with a read grant lets the receiving app open the hidden file without
            // storage access.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    "secret.hide.calculator.provider", new File(currentVideoPath)));
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
        } else if (itemId == R.id.btnUnhide) {
            new k8.b_2(this)
                    .o(R.string.text_unhide)
                    .f(R.string.text_unhide_video_back)
                    .setPositiveButton(R.string.text_unhide, this::onUnhideConfirmed)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else if (itemId == R.id.btnOpenWith) {
            new k8.b_2(this)
                    .o(R.string.video_play_with)
                    .f(R.string.video_play_with_warning)
                    .setPositiveButton(R.string.descr_play, (d, which) -> openWithExternalApp(currentVideoPath, d, which))
                    .setNegativeButton(R.string.cancel, dismisser)
                    .create()
                    .show();
        }

        return true;
    }

    private void onUnhideConfirmed(DialogInterface dialog, int which) {
        showRestoreChooser();
    }

    private void openWithExternalApp(String currentVideoPath, DialogInterface d, int which) {
        // Same provider authority and read grant as sharing, so the external player can read the
        // file only through this Uri.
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

        // The allowance set before the folder picker ends when this activity is visible again,
        // even if onActivityResult did not run.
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
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try
                {
                    // This runs one second after onStop on the Timer's thread. The task survives
                    // only if the screen is on and this package is still in front, or if
                    // AppLockPolicy has allowed an external activity. Pressing home, switching
                    // apps or turning the screen off finishes every activity in the task. If the
                    // check throws, nothing is finished.
                    if ((AppUtils.isScreenOn(powerManager) && AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) || AppLockPolicy.isExternalActivityAllowed()) {
                        // ok
                    } else {
                        finishAffinity();
                    }
                }
                catch(Exception ex){}
            }

        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 1000);
        super.onStop();

    }

    protected void onDestroy() {
        // Stops and releases the videoplayer.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.a();
        }
        super.onDestroy();

    }

    public void onBackPressed() {
        // super finishes the activity first. The ad is then shown from the finishing activity.
        super.onBackPressed();
        AdDisplayHelper.INSTANCE.show(this, null);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (player != null) {
            player.F(hasFocus);
        }
    }

    @Override
    public void onZoomStateChanged(boolean visible) {
        if (visible && binding.zoomText.getVisibility() != View.VISIBLE) {
            binding.zoomText.setVisibility(View.VISIBLE);
        } else if (!visible && binding.zoomText.getVisibility() == View.VISIBLE) {
            binding.zoomText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSeekChanged(boolean fromTrackingTouch, long currentPositionMs, long maxPositionMs) {
        String positionAndDuration = Methods.formatDuration(currentPositionMs, false) + '/' + Methods.formatDuration(maxPositionMs, false);
        binding.seekText.setText(positionAndDuration);
        binding.seekLayout.setVisibility(View.VISIBLE);
        // Only drags on the seek bar move the player. Other changes just refresh the label.
        if (fromTrackingTouch) {
            player.B(currentPositionMs);
        }
    }

    @Override
    public void onVolumeChanged(int currentPosition) {
        binding.playerView.u();
        binding.volumeLayout.setVisibility(View.VISIBLE);
        binding.volumeProgress.setProgress(currentPosition);
    }

    @Override
    public void onBrightnessChanged(int bufferingPosition) {
        binding.playerView.u();
        binding.brightnessLayout.setVisibility(View.VISIBLE);
        binding.brightnessProgress.setProgress(bufferingPosition);
    }

    @Override
    public void onGestureEnd() {
        binding.volumeLayout.setVisibility(View.GONE);
        binding.brightnessLayout.setVisibility(View.GONE);
        binding.seekLayout.setVisibility(View.GONE);
    }

    @Override
    public void onZoomChanged(int i, float videoScale) {
        // The scale is kept so that cycling back to resize mode 4 restores the pinch zoom.
        this.videoScale = videoScale;

        binding.zoomText.setText(i + "%");
    }

    @Override
    public void f0(t4.c_2.a_2 eventTime, r3_2.e_2 oldPosition, r3_2.e_2 newPosition, int reason) {
        t4.b_2.U(this, eventTime, oldPosition, newPosition, reason);
    }

    @Override
    public void k0(r3_2.e_2 oldPosition, r3_2.e_2 newPosition, int reason) {
        if (oldPosition.p != newPosition.p) {
            updateTitle(newPosition.q);
        }
    }

    @Override
    public void w0(int state) {
        // In ExoPlayer's numbering, 2 is buffering and 1 is idle. A playback error leaves the
        // player idle, so the error layout shown by O0 stays up until the state changes.
        contentBinding.loadingProgress.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (state != 1) contentBinding.errorLayout.setVisibility(View.GONE);
    }

    @Override
    public void O0(s4.n3_2 error) {
        contentBinding.errorLayout.setVisibility(View.VISIBLE);
        Toast.makeText(this, R.string.something_went_wrong_please_try_later, Toast.LENGTH_SHORT).show();
    }

    public void applySecureFlag() {
        // Missing "isSSOff" counts as true, so FLAG_SECURE is on by default. That blocks
        // screenshots and hides the window in the recents preview.
        if (prefs.getBoolean("isSSOff", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void applyRotationOrientation() {
        // The current display rotation maps to the matching fixed orientation, so turning the
        // device while locked does not rotate the player. An unknown rotation keeps the
        // orientation already requested.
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
        wc.b_2.d(requestCode, permissions, grantResults, this);
    }

    @Override
    public void Z(int requestCode, List perms) {
        // The dialog theme is set before the settings dialog, which opens only when wc.b_2.i
        // returns true for the denied permissions.
        setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        if (wc.b_2.i(this, perms))
            new AppSettingsDialog.Builder(this).build().show();
    }

    ///---------------player--------------------
    @Override
    public void L0(t4.c_2.a_2 eventTime) {
        t4.b_2.t(this, eventTime);
    }

    @Override
    public void i(q3_2 playbackParameters) {
        t3_2.n(this, playbackParameters);
    }

    @Override
    public void J(int shuffleModeEnabled) {
        t3_2.t(this, shuffleModeEnabled);
    }

    @Override
    public void T1(t4.c_2.a_2 eventTime) {
        t4.b_2.X(this, eventTime);
    }

    @Override
    public void A0(t4.c_2.a_2 eventTime, l5.a_2 cueGroup) {
        t4.b_2.K(this, eventTime, cueGroup);
    }

    @Override
    public void b(boolean skipSilenceEnabled) {
        t3_2.y(this, skipSilenceEnabled);
    }

    @Override
    public void e0(t4.c_2.a_2 eventTime) {
        t4.b_2.y(this, eventTime);
    }

    @Override
    public void F1(t4.c_2.a_2 eventTime, Exception cause) {
        t4.b_2.x(this, eventTime, cause);
    }

    @Override
    public void v1(int videoChangeFrameRateStrategy) {
        t3_2.w(this, videoChangeFrameRateStrategy);
    }

    @Override
    public void T(t4.c_2.a_2 eventTime, x1_2 mediaItem, l_2 mediaLoadData) {
        t4.b_2.n0(this, eventTime, mediaItem, mediaLoadData);
    }

    @Override
    public void n(f_2 videoSize) {
        t3_2.b(this, videoSize);
    }

    @Override
    public void p1(p2_2 mediaMetadata) {
        t3_2.k(this, mediaMetadata);
    }

    @Override
    public void l0(t4.c_2.a_2 eventTime, q3_2 playbackParameters) {
        t4.b_2.M(this, eventTime, playbackParameters);
    }

    @Override
    public void X0(t4.c_2.a_2 eventTime, int width, int height) {
        t4.b_2.a0(this, eventTime, width, height);
    }

    @Override
    public void i0(t4.c_2.a_2 eventTime, int droppedFrames, long elapsedMs, long uptimeMs) {
        t4.b_2.k(this, eventTime, droppedFrames, elapsedMs, uptimeMs);
    }

    @Override
    public void i2(t4.c_2.a_2 eventTime, int count) {
        t4.b_2.N(this, eventTime, count);
    }

    @Override
    public void d(e0_2 trackGroups) {
        t3_2.D(this, trackGroups);
    }

    @Override
    public void s0(t4.c_2.a_2 eventTime) {
        t4.b_2.v(this, eventTime);
    }

    @Override
    public void K0(boolean shuffleModeEnabled) {
        t3_2.x(this, shuffleModeEnabled);
    }

    @Override
    public void h2(t4.c_2.a_2 eventTime, Exception error) {
        t4.b_2.f0(this, eventTime, error);
    }

    @Override
    public void c0(boolean loading) {
        t3_2.g(this, loading);
    }

    @Override
    public void d0(t4.c_2.a_2 eventTime, String videoCodecName) {
        t4.b_2.d(this, eventTime, videoCodecName);
    }

    @Override
    public void K(s4.n3_2 error) {
        t3_2.r(this, error);
    }

    @Override
    public void X(y_2 mediaMetadata) {
        t3_2.d(this, mediaMetadata);
    }

    @Override
    public void G(boolean shuffleModeEnabled) {
        t3_2.i(this, shuffleModeEnabled);
    }

    @Override
    public void B1(int windowIndex, List mediaItems) {
    }

    @Override
    public void f1(r3_2 player1, t4.c_2.b_2 events) {
        t4.b_2.A(this, player1, events);
    }

    @Override
    public void Z1(int width, int height) {
        t3_2.z(this, width, height);
    }

    @Override
    public void V(t4.c_2.a_2 eventTime, int windowIndex, boolean isRepeatingAd) {
        t4.b_2.q(this, eventTime, windowIndex, isRepeatingAd);
    }

    @Override
    public void e2(t4.c_2.a_2 eventTime, p2_2 mediaMetadata) {
        t4.b_2.J(this, eventTime, mediaMetadata);
    }

    @Override
    public void p(List cues) {
        t3_2.c(this, cues);
    }

    @Override
    public void N(int progressLoadingPercentage) {

    }

    @Override
    public void g2(t4.c_2.a_2 eventTime, h_2 decoderCounters) {
        t4.b_2.f(this, eventTime, decoderCounters);
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // The system bars follow the controller, showing with it and hiding with it.
        if (visibility == View.VISIBLE) {
            displayHelper.show();
        } else {
            displayHelper.hide();
        }
    }

    @Override
    public void m1(t4.c_2.a_2 eventTime, s4.n3_2 error) {
        t4.b_2.Q(this, eventTime, error);
    }

    @Override
    public void x0(t4.c_2.a_2 eventTime, h_2 decoderCounters) {
        t4.b_2.k0(this, eventTime, decoderCounters);
    }

    @Override
    public void p2(boolean keepScreenOn) {
        binding.playerView.setKeepScreenOn(keepScreenOn);
    }

    @Override
    public void B0(r3_2 player, r3_2.c_2 events) {
        t3_2.f(this, player, events);
    }

    @Override
    public void R1(g0_2 metadata) {
        t3_2.B(this, metadata);
    }

    @Override
    public void Q(t4.c_2.a_2 eventTime, boolean loading) {
        t4.b_2.C(this, eventTime, loading);
    }

    @Override
    public void Y1(t4.c_2.a_2 eventTime, r3_2.b_2 availableCommands) {
        t4.b_2.l(this, eventTime, availableCommands);
    }

    @Override
    public void n0(t4.c_2.a_2 eventTime, int state) {
        t4.b_2.b0(this, eventTime, state);
    }

    @Override
    public void o2(t4.c_2.a_2 eventTime, Exception cause) {
        t4.b_2.j(this, eventTime, cause);
    }

    @Override
    public void R0(t4.c_2.a_2 eventTime, long totalLoadTimeMs, int totalBytesLoaded) {
        t4.b_2.l0(this, eventTime, totalLoadTimeMs, totalBytesLoaded);
    }

    @Override
    public void y0(t4.c_2.a_2 eventTime, f2_2 mediaItem, int reason) {
        t4.b_2.I(this, eventTime, mediaItem, reason);
    }

    @Override
    public void p0(t4.c_2.a_2 eventTime, x_2 mediaLoadData) {
        t4.b_2.r(this, eventTime, mediaLoadData);
    }

    @Override
    public void C(int state) {
        t3_2.p(this, state);
    }

    @Override
    public void n1(t4.c_2.a_2 eventTime, boolean shuffleModeEnabled) {
        t4.b_2.H(this, eventTime, shuffleModeEnabled);
    }

    @Override
    public void z1(t4.c_2.a_2 eventTime, int positionDiscontinuityReason) {
        t4.b_2.O(this, eventTime, positionDiscontinuityReason);
    }

    @Override
    public void N1(boolean playWhenReady, int reason) {
        t3_2.m(this, playWhenReady, reason);
    }

    @Override
    public void x1() {
        t3_2.v(this);
    }

    @Override
    public void e1(boolean playWhenReady, int playbackState) {
        t3_2.s(this, playWhenReady, playbackState);
    }

    @Override
    public void u0(t4.c_2.a_2 eventTime, x1_2 mediaItem, l_2 mediaLoadData) {
        t4.b_2.h(this, eventTime, mediaItem, mediaLoadData);
    }

    @Override
    public void G1(int error) {

    }

    @Override
    public void q0(t4.c_2.a_2 eventTime, x_2 mediaLoadData) {
        t4.b_2.e0(this, eventTime, mediaLoadData);
    }

    @Override
    public void I(t4.c_2.a_2 eventTime, Exception cause) {
        t4.b_2.a(this, eventTime, cause);
    }

    @Override
    public void I1(t4.c_2.a_2 eventTime) {
        t4.b_2.R(this, eventTime);
    }

    @Override
    public void E0(t4.c_2.a_2 eventTime, x1_2 mediaItem) {
        t4.b_2.m0(this, eventTime, mediaItem);
    }

    @Override
    public void d1(int volume, boolean muted) {
        t3_2.e(this, volume, muted);
    }

    @Override
    public void V1(t4.c_2.a_2 eventTime, y_2 mediaMetadata) {
        t4.b_2.p(this, eventTime, mediaMetadata);
    }

    @Override
    public void A1(t4.c_2.a_2 eventTime) {
        t4.b_2.s(this, eventTime);
    }

    @Override
    public void r0(t4.c_2.a_2 eventTime, h_2 decoderCounters) {
        t4.b_2.j0(this, eventTime, decoderCounters);
    }

    @Override
    public void r1(t4.c_2.a_2 eventTime, e0_2 trackGroups) {
        t4.b_2.p0(this, eventTime, trackGroups);
    }

    @Override
    public void q1(t4.c_2.a_2 eventTime, x1_2 mediaItem) {
        t4.b_2.g(this, eventTime, mediaItem);
    }

    @Override
    public void U0(t4.c_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        t4.b_2.h0(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void j0(t4.c_2.a_2 eventTime, String decoderName, long initializationDurationMs) {
        t4.b_2.b(this, eventTime, decoderName, initializationDurationMs);
    }

    @Override
    public void S1(t4.c_2.a_2 eventTime, int playbackSuppressionReason) {
        t4.b_2.W(this, eventTime, playbackSuppressionReason);
    }

    @Override
    public void E(t4.c_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        t4.b_2.c(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void P1(t4.c_2.a_2 eventTime, boolean playWhenReady, int playbackState) {
        t4.b_2.S(this, eventTime, playWhenReady, playbackState);
    }

    @Override
    public void P(t4.c_2.a_2 eventTime, f_2 videoSize) {
        t4.b_2.n(this, eventTime, videoSize);
    }

    @Override
    public void Q0(t4.c_2.a_2 eventTime, int playbackState) {
        t4.b_2.T(this, eventTime, playbackState);
    }

    @Override
    public void Q1(t4.c_2.a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        t4.b_2.o0(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void Y0(t4.c_2.a_2 eventTime, boolean isPlaying) {
        t4.b_2.B(this, eventTime, isPlaying);
    }

    @Override
    public void Z0(t4.c_2.a_2 eventTime, h_2 decoderCounters) {
        t4.b_2.e(this, eventTime, decoderCounters);
    }

    @Override
    public void l2(t4.c_2.a_2 eventTime) {
        t4.b_2.u(this, eventTime);
    }

    @Override
    public void s1(t4.c_2.a_2 eventTime, u_2 loadEventInfo, x_2 mediaLoadData) {
        t4.b_2.E(this, eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void F0(t4.c_2.a_2 eventTime, u_2 l, x_2 mediaLoadData) {
        t4.b_2.G(this, eventTime, l, mediaLoadData);
    }

    @Override
    public void W(t4.c_2.a_2 eventTime, t4_2 cueGroup) {
        t4.b_2.d0(this, eventTime, cueGroup);
    }

    @Override
    public void W0(t4.c_2.a_2 eventTime, List cues) {
        t4.b_2.o(this, eventTime, cues);
    }

    @Override
    public void b0(t4.c_2.a_2 eventTime, Object output, long renderTimeMs) {
        t4.b_2.V(this, eventTime, output, renderTimeMs);
    }

    @Override
    public void w(l5.a_2 cueGroup) {
        t3_2.l(this, cueGroup);
    }

    @Override
    public void w1(o4_2 timeline, int reason) {
        t3_2.A(this, timeline, reason);
    }

    @Override
    public void k2(t4.c_2.a_2 eventTime, long droppedFrames) {
        t4.b_2.i(this, eventTime, droppedFrames);
    }

    @Override
    public void K1(t4.c_2.a_2 eventTime, String decoderName) {
        t4.b_2.i0(this, eventTime, decoderName);
    }

    @Override
    public void o1(t4_2 cues) {
        t3_2.C(this, cues);
    }

    @Override
    public void D1(t4.c_2.a_2 eventTime, int playbackState) {
        t4.b_2.w(this, eventTime, playbackState);
    }

    @Override
    public void j1(f2_2 mediaItem, int reason) {
        t3_2.j(this, mediaItem, reason);
    }

    @Override
    public void b2(r3_2.b_2 availableCommands) {
        t3_2.a(this, availableCommands);
    }

    @Override
    public void O1(t4.c_2.a_2 eventTime, s4.n3_2 error) {
        t4.b_2.P(this, eventTime, error);
    }

    @Override
    public void J1(t4.c_2.a_2 eventTime, u_2 l, x_2 mediaLoadData) {
        t4.b_2.D(this, eventTime, l, mediaLoadData);
    }

    @Override
    public void c2(t4.c_2.a_2 eventTime, String decoderName, long initializedTimestampMs) {
        t4.b_2.g0(this, eventTime, decoderName, initializedTimestampMs);
    }

    @Override
    public void W1(t4.c_2.a_2 eventTime, u_2 l, x_2 mediaLoadData, IOException error, boolean wasCanceled) {
        t4.b_2.F(this, eventTime, l, mediaLoadData, error, wasCanceled);
    }

    @Override
    public void h1(t4.c_2.a_2 eventTime, int audioSessionId, long elapsedRealtimeMs) {
        t4.b_2.z(this, eventTime, audioSessionId, elapsedRealtimeMs);
    }

    @Override
    public void R(t4.c_2.a_2 eventTime, boolean shuffleModeEnabled) {
        t4.b_2.Y(this, eventTime, shuffleModeEnabled);
    }

    @Override
    public void V0(t4.c_2.a_2 eventTime, boolean enabled) {
        t4.b_2.Z(this, eventTime, enabled);
    }

    @Override
    public void l1(t4.c_2.a_2 eventTime, boolean playWhenReady, int reason) {
        t4.b_2.L(this, eventTime, playWhenReady, reason);
    }

    @Override
    public void n2(t4.c_2.a_2 eventTime, g0_2 parameters) {
        t4.b_2.c0(this, eventTime, parameters);
    }

    @Override
    public void D0(t4.c_2.a_2 eventTime, int droppedFrames, long elapsedMs, long uptimeMs) {
        t4.b_2.m(this, eventTime, droppedFrames, elapsedMs, uptimeMs);
    }
}
