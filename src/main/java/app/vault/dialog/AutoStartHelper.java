/*
 * Maps the lowercased Build.MANUFACTURER to the component of that maker's autostart screen.
 * hasAutoStartSettings says whether the device is a mapped maker or one of the two guided ones.
 * openAutoStartSettings launches the mapped screen directly and falls back to AutostartActivity
 * when that screen cannot be found. Both methods depend on the same lowercased maker string.
 */
package app.vault.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import secret.applock.AutostartActivity;
import secret.hide.calculator.AppLockPolicy;

/**
 * Opens the manufacturer's screen that lets an app start on its own. Honor and Realme, whose
 * screens have no stable entry point, get the instructions of AutostartActivity instead.
 */
public class AutoStartHelper {
    private static AutoStartHelper instance;
    /**
     * Keys are lowercase maker names, compared with Build.MANUFACTURER lowercased under
     * Locale.ROOT.
     */
    private final Map<String, ComponentName> screens = new HashMap<>();

    private AutoStartHelper() {
        screens.put("xiaomi", new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        screens.put("oppo", new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        screens.put("vivo", new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        screens.put("letv", new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        screens.put("asus", new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));
    }

    public static AutoStartHelper getInstance() {
        if (instance == null)
            instance = new AutoStartHelper();
        return instance;
    }

    private static String manufacturer() {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    public boolean hasAutoStartSettings() {
        String maker = manufacturer();
        return screens.containsKey(maker) || maker.equals("honor") || maker.equals("realme");
    }

    public void openAutoStartSettings(Activity activity) {
        String maker = manufacturer();
        Intent guide = new Intent(activity, AutostartActivity.class);
        if (maker.equals("honor") || maker.equals("realme")) {
            // Passes an isHonor or isRealme flag, so the guide knows which maker's steps to show.
            activity.startActivity(guide.putExtra(maker.equals("honor") ? "isHonor" : "isRealme", true));
            return;
        }
        // AppLockPolicy is told before another app's activity is started, and reset if that start
        // fails.
        AppLockPolicy.allowExternalActivity();
        try {
            activity.startActivity(new Intent().setComponent(screens.get(maker)));
        } catch (ActivityNotFoundException e) {
            AppLockPolicy.resetExternalActivity();
            // The fallback opens the guide without a maker flag.
            activity.startActivity(guide);
        }
    }
}
