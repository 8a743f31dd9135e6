/*
 * A per-process singleton over one preferences file, rebuilt when getInstance receives a different
 * application context. setLocked is the listing path: it records apps without overriding a choice
 * the user already made. putLocked is the user's toggle. getLockedPackages scans every entry for a
 * nonzero integer.
 */
package app.vault.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;

/**
 * Every app the app list has shown, under its package name, with 1 when the user locked it and
 * 0 when not, kept in their own preferences file.
 */
public class AppLockStore {
    private static AppLockStore instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppLockStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("applock_store", Context.MODE_PRIVATE);
    }

    public static synchronized AppLockStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compares by reference after converting to the application context, so every activity of
        // the same app gets the same store.
        if (instance == null || instance.context != app) {
            instance = new AppLockStore(app);
        }
        return instance;
    }

    /**
     * Locks packageName when locked is not 0. A 0 registers a package the store does not know yet,
     * unlocked, and leaves the lock of a known one as it is.
     */
    public synchronized void setLocked(String packageName, int locked) {
        // Example: setLocked(p, 0) on an unknown p writes 0. A later putLocked(p, true) writes 1.
        // Another setLocked(p, 0) then finds p present and leaves the 1 in place.
        if (locked != 0 || !prefs.contains(packageName)) {
            prefs.edit().putInt(packageName, locked).apply();
        }
    }

    /** The user's lock toggle: locks or unlocks packageName. */
    public synchronized void putLocked(String packageName, boolean locked) {
        prefs.edit().putInt(packageName, locked ? 1 : 0).apply();
    }

    public synchronized HashSet<String> getLockedPackages() {
        HashSet<String> packages = new HashSet<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Skips non-integer values, so only what the two setters wrote can count as locked.
            if (entry.getValue() instanceof Integer && (Integer) entry.getValue() != 0) {
                packages.add(entry.getKey());
            }
        }
        return packages;
    }
}
