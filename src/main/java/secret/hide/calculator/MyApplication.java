package secret.hide.calculator;

import a8.j_2;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.b_2;
import androidx.lifecycle.c_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.v_2;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import i9.k0_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import ya.n_2;

import auth.AuthUtils;

public class MyApplication extends Application {
    public static SharedPreferences sharedPrefs;

    static public ArrayList cachedItems = new ArrayList();
    static public String languageCode = Locale.getDefault().getLanguage();
    static public String currentActivityName;
    /**
     * Order matters if callers select a theme by position in this array.
     */
    static public int[] themeResIds = {R.style.AppTheme, R.style.AppTheme2Teal, R.style.AppTheme3Purple, R.style.AppTheme4Grey, R.style.AppTheme5Orange, R.style.AppTheme6green, R.style.AppTheme7Brown, R.style.AppTheme8DarkPurple, R.style.AppTheme9LightBlue, R.style.AppTheme10Red, R.style.AppTheme11BabyPink, R.style.AppTheme12DeepGrey};

    /***************************** Ad Bouncer Feature ******************************/
    // Firebase Remote Config Parameters
    static public String actNamesContainer = "";
    static public long adBouncerTime = 8000;
    static public long lastAdTimeMillis;
    static public long lastShownMillis;
    static public long firstLaunchMillis;
    static public long bounceCount;
    static public long launchCount;
    static public boolean adsEnabled;
    public static MyApplication instance;
    /*****************************        End Ad Bouncer        ******************************/

    /***************************** Auto Finish Application ******************************/
    private final LinkedHashSet activeActivities = new LinkedHashSet<>();

    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof AppCompatActivity) {
                    activeActivities.add(activity);
                }
            }

            @Override public void onActivityDestroyed(Activity activity) {
                if (activity instanceof AppCompatActivity) {
                    activeActivities.remove(activity);
                }
            }

            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
        });
    }

    public void finishActivities() {
        // There is nothing to finish when no tracked activity is alive.
        if (activeActivities.size() == 0) {
            return;
        }
        Iterator iterator = k0_2.i(activeActivities).iterator();
        while (iterator.hasNext()) b_2.s((Activity) iterator.next());
    }
    /*****************************        End Auto Finish        ******************************/

    @Override
    public void onCreate() {
        // Set before super.onCreate so other code can reach the instance as early as possible.
        instance = this;
        super.onCreate();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        AuthUtils.init(this);

        final FirebaseRemoteConfig firebaseRemoteFlags = FirebaseRemoteConfig.getInstance();
        final n_2 configSettings = new n_2.b_2()
                .d(3600L)
                .c();
        firebaseRemoteFlags.w(configSettings);
        firebaseRemoteFlags.y(R.xml.remote_config_defaults);

        // Initialize Remote Config Parameters
        actNamesContainer = firebaseRemoteFlags.getString("actNamesContainer");
        firebaseRemoteFlags.i()
                .b(task -> fetchRemoteConfig(firebaseRemoteFlags, task));

        registerActivityCallbacks();

        v_2.l().m2().a(new c_2() {
            @Override
            public void E1(m_2 m) {
                AppLockPolicy.applyLock();
            }
        });
    }

    private static void fetchRemoteConfig(FirebaseRemoteConfig firebaseRemoteFlags, j_2 task) {
        // Read Remote Config Values
        actNamesContainer = firebaseRemoteFlags.getString("actNamesContainer");
        adBouncerTime = firebaseRemoteFlags.getLong("AdBouncerTime");
        bounceCount = firebaseRemoteFlags.getLong("countBounce");

        // Firebase Remote Config returns 0 for a missing long key. Zero is treated as unset and
        // replaced with 8000 ms or 3.
        if (adBouncerTime == 0) {
            adBouncerTime = 8000;
        }
        if (bounceCount == 0) {
            bounceCount = 3;
        }
    }
}
