/*
 * Static helpers shared across the package: broadcast action strings, a per-package integer table,
 * bitmap sample-size and dp-to-pixel arithmetic, two ways of finding the foreground app (usage
 * events, or running processes read through reflection), a screen-interactivity check and a
 * storage-permission list chosen by API level. The methods keep no state of their own and work
 * only from their arguments and the platform services handed to them.
 */
package app.vault.dialog;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

public abstract class AppUtils {
    public static String stopSelfAction = "applock.stopself";
    public static String refreshListAction = "applock.secret.refreshList";
    public static String updateSettingsAction = "finger.applock.update.settings";
    public static String secretStopSelfAction = "applock.secret.stopself";
    public static String removeAppAction = "com.secret.vault.removeapp";
    /**
     * Insertion-ordered map from package name to an integer value, filled by the instance
     * initializer of an anonymous subclass.
     */
    public static LinkedHashMap<String, Integer> packageColors = new LinkedHashMap<String, Integer>() {
        {
            put("com.whatsapp", -13584316);
            put("com.facebook.katana", -12887656);
            put("com.tencent.mm", -16723443);
            put("com.facebook.orca", -16743169);
            put("com.viber.voip", -7381577);
            put("jp.naver.line.android", -16727296);
            put("com.imo.android.imoim", -14722642);
            put("com.google.android.apps.messaging", -16733193);
            put("com.instagram.android", -2019220);
            put("com.snapchat.android", -1024);
            put("com.twitter.android", -11162386);
            put("org.telegram.messenger", -16742196);
            put("com.skype.raider", -16732691);
            put("com.bsb.hike", -12733957);
            put("com.nimbuzz", -25572);
            put("com.tinder", -957340);
            put("com.bbm", -12500671);
        }
    };

    /**
     * Doubles the factor while both halved dimensions divided by it stay above the request, so it
     * returns 1 when neither dimension exceeds the request. For example, 4000x3000 bounds with a
     * 500x500 request give halves of 2000 and 1500; the factor goes 1, 2, 4 and stops at 4 because
     * 1500/4 = 375 is not above 500. The options must already hold decoded bounds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 10 dp at 480 dpi gives 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * (((float) context.getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Queries usage events from 95 seconds before now to 5 seconds after. The package of the last
     * move-to-foreground event in that window wins, and null is returned when the window holds
     * none.
     */
    public static String getForegroundPackageFromUsage(UsageStatsManager usageStatsManager) {
        long endTime = System.currentTimeMillis();
        UsageEvents appEvents = usageStatsManager.queryEvents(endTime - 95000, 5000 + endTime);
        // A single event object is reused and overwritten by each getNextEvent call.
        UsageEvents.Event event = new UsageEvents.Event();
        String currentApp = null;
        while (appEvents.hasNextEvent()) {
            appEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentApp = event.getPackageName();
            }
        }
        return currentApp;
    }

    public static String getCurrentForegroundPackage(Context context) {
        return getRunningForegroundProcess(context);
    }

    public static String getForegroundPackage(UsageStatsManager usageStatsManager, Context context) {
        return getForegroundPackageFromUsage(usageStatsManager);
    }

    /**
     * Returns the name of the first running process that is foreground-important, has an unknown
     * reason code and whose hidden processState field reads 2. It returns an empty string when no
     * process matches.
     */
    public static String getRunningForegroundProcess(Context context) {
        String foregroundPackage = "";
        Field processStateField;
        try {
            // If this lookup fails, the field stays null, so every later getInt throws,
            // processState becomes null and no process can match.
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            processStateField = null;
        }
        try {
            for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    Integer processState;
                    try {
                        processState = processStateField.getInt(process);
                    } catch (Exception e) {
                        processState = null;
                    }
                    if (processState != null && processState == 2) {
                        foregroundPackage = process.processName;
                        break;
                    }
                }
            }
            return foregroundPackage;
        } catch(Exception ex){
            return "";
        }
    }

    public static boolean isScreenOn(PowerManager powerManager) {
        return powerManager.isInteractive();
    }

    /**
     * Deletes every lowercase m and leaves all other characters in place.
     */
    public static String removeCharM(String DATE) {
        return DATE.replace("m", "");
    }

    /**
     * From API 33 the three granular media read permissions are returned; earlier levels get the
     * single external-storage write permission.
     */
    public static String[] getStoragePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"} : new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    }
}
