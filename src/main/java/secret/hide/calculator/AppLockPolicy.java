package secret.hide.calculator;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import app.vault.dialog.AppUtils;

/**
 * One flag that a screen sets before it opens a system screen or another app on purpose (a
 * picker, the settings, a share target), so that its onStop timer does not close the app while
 * the user is away; the screen clears it when it is back, and so does the return of the process
 * to the foreground.
 */
public final class AppLockPolicy {
    private static volatile boolean externalActivityAllowed;

    private AppLockPolicy() {
    }

    public static void allowExternalActivity() {
        externalActivityAllowed = true;
    }

    public static void resetExternalActivity() {
        externalActivityAllowed = false;
    }

    public static boolean isExternalActivityAllowed() {
        return externalActivityAllowed;
    }

    /** The process is in front again: the allowance given before it left has been used. */
    public static void applyLock() {
        resetExternalActivity();
    }

    /**
     * The close-on-leave check a screen runs from onStop, as the other screens do: one second
     * later the whole task closes when the screen is off or another app is in front, unless a
     * screen allowed leaving on purpose.
     */
    public static void closeWhenLeft(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if ((!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(activity.getApplicationContext()).equals(activity.getPackageName()))
                            && !isExternalActivityAllowed()) {
                        activity.finishAffinity();
                    }
                } catch (Exception ignored) {
                }
            }
        }, 1000);
    }
}
