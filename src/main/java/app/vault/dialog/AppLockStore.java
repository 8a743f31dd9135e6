package app.vault.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * The packages the user chose to lock, kept in their own preferences file.
 */
public class AppLockStore {
    private static final String KEY_PACKAGES = "lockedPackages";
    private static AppLockStore instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppLockStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("applock_store", Context.MODE_PRIVATE);
    }

    public static synchronized AppLockStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppLockStore(app);
        }
        return instance;
    }

    /** Locks packageName when locked is not 0, else unlocks it. */
    public synchronized void setLocked(String packageName, int locked) {
        HashSet<String> packages = getLockedPackages();
        if (locked != 0 ? packages.add(packageName) : packages.remove(packageName)) {
            prefs.edit().putStringSet(KEY_PACKAGES, packages).apply();
        }
    }

    public synchronized HashSet<String> getLockedPackages() {
        return new HashSet<>(prefs.getStringSet(KEY_PACKAGES, new HashSet<>()));
    }
}
