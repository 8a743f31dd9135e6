package secret.applock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;

import app.vault.dialog.AppLockStore;
import app.vault.dialog.AppUtils;
import secret.hide.calculator.R;

/**
 * Foreground service that watches the app in front and shows AppLockActivity over a locked one.
 * lockedPackages holds the locked packages not unlocked since the last relock: with "immediately"
 * an app relocks as soon as another comes to the front, otherwise when the screen goes off.
 */
public class MyAppLockService extends Service {
    static final long CHECK_INTERVAL_MS = 300;
    private static final String CHANNEL_ID = "applock";

    public static HashSet<String> lockedPackages;
    public static String pendingPackage;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkRunnable = this::checkForeground;
    private SharedPreferences prefs;
    private UsageStatsManager usageStatsManager;
    private PowerManager powerManager;
    private boolean immediately;
    private String lastPackage;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppUtils.secretStopSelfAction.equals(action)) {
                stopSelf();
            } else if (AppUtils.updateSettingsAction.equals(action)) {
                immediately = prefs.getBoolean("immediately", false);
            } else {
                // refreshListAction or ACTION_SCREEN_OFF: every chosen app is locked again.
                relockAll();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        immediately = prefs.getBoolean("immediately", false);
        relockAll();
        startInForeground();
        IntentFilter filter = new IntentFilter(AppUtils.secretStopSelfAction);
        filter.addAction(AppUtils.updateSettingsAction);
        filter.addAction(AppUtils.refreshListAction);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The system sends ACTION_SCREEN_OFF; a not-exported receiver still gets it.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (prefs.getBoolean("isFrozen", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        handler.removeCallbacks(checkRunnable);
        handler.post(checkRunnable);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.applock_service_channel), NotificationManager.IMPORTANCE_MIN));
        }
        startForeground(1201, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.applock_service_running))
                .setOngoing(true)
                .build());
    }

    private void relockAll() {
        lockedPackages = AppLockStore.getInstance(this).getLockedPackages();
        lastPackage = null;
    }

    void checkForeground() {
        if (AppUtils.isScreenOn(powerManager)) {
            String current = AppUtils.getForegroundPackage(usageStatsManager, this);
            if (current == null || current.isEmpty()) {
                current = AppUtils.getCurrentForegroundPackage(this);
            }
            if (!current.isEmpty() && !current.equals(lastPackage)) {
                if (immediately && lastPackage != null
                        && AppLockStore.getInstance(this).getLockedPackages().contains(lastPackage)) {
                    lockedPackages.add(lastPackage);
                }
                lastPackage = current;
                if (lockedPackages.contains(current)) {
                    pendingPackage = current;
                    startActivity(new Intent(this, AppLockActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }
            }
        }
        handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS);
    }
}
