/*
 * Shows a loading screen while an ad loads, then moves on to AllItemActivity. The activity
 * observes its own lifecycle: onStart(owner) starts a timer whose ticks run the task built in
 * onCreate, and onStop(owner) pauses and cancels it. Each tick does one of two things. If the ad
 * is loaded, it opens the next screen and shows the ad. Otherwise it counts toward a limit derived
 * from the remote "LoadTime"; once the limit is reached, it opens the next screen without an ad
 * and finishes.
 */
package secret.hide.calculator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Timer;
import java.util.TimerTask;

import ads.AdDisplayHelper;

public final class LoadingActivity extends AppCompatActivity implements DefaultLifecycleObserver {
    private Timer timer;
    private TimerTask task;
    /**
     * Written on the main thread by lifecycle callbacks and read on the timer thread, hence
     * volatile.
     */
    private volatile boolean paused;
    /**
     * Counts ticks that found no ready ad. Only the timer thread changes it, and it is not reset
     * on restart, so ticks from earlier starts still count.
     */
    private int elapsedTicks;

    public static final void stopTimer(LoadingActivity activity) {
        activity.cancelTimer();
    }

    public static final int getElapsedTicks(LoadingActivity activity) {
        return activity.elapsedTicks;
    }

    public static final void setElapsedTicks(LoadingActivity activity, int ticks) {
        activity.elapsedTicks = ticks;
    }

    /**
     * Exceptions are ignored, so a repeated call after cancellation is harmless.
     */
    private final void cancelTimer() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
    }

    public final boolean isAdReady() {
        return AdDisplayHelper.instance.isLoaded();
    }

    public final boolean isPaused() {
        return this.paused;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // The first tick runs after 1 s, then every 500 ms on the timer thread. A cancelled timer
        // and its task cannot be scheduled again, so each start gets a new timer running the task.
        this.paused = false;
        this.timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, 1000L, 500L);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        this.paused = true;
        cancelTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        long loadTime = FirebaseRemoteConfig.getInstance().getLong("LoadTime");
        // Zero falls back to 5000 ms.
        if (loadTime == 0L) {
            loadTime = 5000L;
        }
        // number of 500 ms ticks that add up to the load time
        final long maxTicks = loadTime * 2 / 1000;

        // Added while the activity is in CREATED, so the observer's onStart runs only after
        // onCreate has assigned task below, and the first tick finds task set.
        getLifecycle().addObserver(this);

        this.task = new TimerTask() {
            private void showAd(LoadingActivity loadingActivity) {
                AdDisplayHelper.instance.showLoadingAd(loadingActivity, null, true);
            }

            @Override
            public void run() {
                if (LoadingActivity.this.isPaused()) {
                    return;
                }
                // AllItemActivity is started first, and the ad is then shown on the UI thread.
                // This branch leaves the loading activity open.
                if (LoadingActivity.this.isAdReady()) {
                    LoadingActivity.stopTimer(LoadingActivity.this);
                    startActivity(new Intent(LoadingActivity.this, AllItemActivity.class));
                    LoadingActivity loadingActivity = LoadingActivity.this;
                    loadingActivity.runOnUiThread(() -> {
                        showAd(loadingActivity);
                    });
                } else if (LoadingActivity.getElapsedTicks(LoadingActivity.this) >= maxTicks) {
                    LoadingActivity.stopTimer(LoadingActivity.this);
                    startActivity(new Intent(LoadingActivity.this, AllItemActivity.class));
                    finish();
                } else {
                    LoadingActivity loadingActivity = LoadingActivity.this;
                    LoadingActivity.setElapsedTicks(loadingActivity, LoadingActivity.getElapsedTicks(loadingActivity) + 1);
                }
            }
        };


    }
}
