/*
 * Handles the alarm broadcast by restoring the app-lock flags and starting the lock service again.
 */
package secret.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Fired by the alarm that ApplockSettingActivity.freezeUntil sets: ends the freeze and starts the
 * lock service again.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // commit writes synchronously, so the service reads the new flags when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("startApplock", true)
                .putBoolean("isFrozen", false)
                .commit();
        Intent service = new Intent(context, MyAppLockService.class);
        try {
            context.startService(service);
        } catch (Exception e) {
            // Android 8 and later refuse background starts with an exception; a foreground start
            // is accepted, but the service must then call startForeground promptly.
            context.startForegroundService(service);
        }
    }
}
