package secret.hide.calculator;

import com.google.android.gms.tasks.Task;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import ads.AdDisplayHelper;
import com.google.firebase.FirebaseApp;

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
    static public long albumAdTimeMillis;
    static public boolean adsEnabled;
    public static MyApplication instance;
    /*****************************        End Ad Bouncer        ******************************/

    /***************************** Recreate Activities ******************************/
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

    public void recreateActivities() {
        // There is nothing to recreate when no tracked activity is alive.
        if (activeActivities.size() == 0) {
            return;
        }
        Iterator iterator = Lists.newArrayList(activeActivities).iterator();
        while (iterator.hasNext()) ActivityCompat.recreate((Activity) iterator.next());
    }
    /*****************************     End Recreate Activities     ******************************/

    @Override
    public void onCreate() {
        // Set before super.onCreate so other code can reach the instance as early as possible.
        instance = this;
        super.onCreate();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The hide mode chosen in AdvancedSettings (keep or delete the originals) holds after a restart.
        FileUtils.copyOnHide = sharedPrefs.getBoolean("doCopy", false);

        FirebaseApp.initializeApp(this);

        final FirebaseRemoteConfig firebaseRemoteFlags = FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        firebaseRemoteFlags.setConfigSettingsAsync(configSettings);
        firebaseRemoteFlags.setDefaultsAsync(R.xml.remote_config_defaults);

        // Initialize Remote Config Parameters
        actNamesContainer = firebaseRemoteFlags.getString("actNamesContainer");
        firebaseRemoteFlags.fetchAndActivate()
                .addOnCompleteListener(task -> onRemoteConfigFetched(firebaseRemoteFlags, task));

        AdDisplayHelper.instance = new AdDisplayHelper(this);

        registerActivityCallbacks();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                AppLockPolicy.applyLock();
            }
        });
    }

    private static void onRemoteConfigFetched(FirebaseRemoteConfig firebaseRemoteFlags, Task<Boolean> task) {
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
