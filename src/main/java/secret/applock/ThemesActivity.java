/*
 * Shows a grid of lock-screen theme thumbnails read from the app's assets and saves the user's
 * pick. Picking a theme decodes its full-size background asset, writes it as a JPEG into private
 * storage, and records the theme and background names in default shared preferences. When the
 * "faceDown" preference is set, an accelerometer listener runs one configured action (go home,
 * launch a stored package or open a stored URL) the first time the phone is turned face down.
 * Depending on remote-config flags and the "hideAd" preference, a banner or native ad fills the
 * bottom container, and after stopping, a one-second timer closes the task if the screen is off or
 * another app is in front.
 */
package secret.applock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ads.TemplateView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.gallery.BackgroundAdapter;
import app.gallery.BackgroundItem;

import secret.hide.calculator.MyApplication;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

import app.vault.dialog.AppUtils;

import ads.AdDisplayHelper;

/**
 * Sensor listener, ad helpers and the click handler share prefs, editor and actionDone, so
 * onCreate must set prefs before any of them run.
 */
public class ThemesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    BackgroundAdapter themeAdapter;
    /**
     * Holds BackgroundItem objects in asset-listing order, so a grid position indexes straight
     * into it.
     */
    ArrayList themeList = new ArrayList();
    Sensor sensor;
    SensorManager sensorManager;
    SharedPreferences.Editor editor;
    DisplayMetrics displayMetrics;
    PowerManager powerManager;
    /**
     * Latches after the first face-down action; nothing shown resets it, so the action fires at
     * most once per activity instance.
     */
    boolean actionDone;
    /**
     * 0 sends the user to the home screen, 1 launches the package stored under "Package_Name", 2
     * opens the URL stored under "URL_Name"; other values do nothing.
     */
    public int actionType;
    String url;
    SharedPreferences prefs;
    int selectedPos;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // Z-axis acceleration in m/s², near -9.8 when the screen faces the ground.
                float valueZ = sensorEvent.values[2];
                // Only act when the device lies face down
                if ((valueZ > 9 && valueZ < 10) || !(valueZ > -10) || !(valueZ < -9))
                    return;

                if (actionDone) return;
                // Set before the action so later sensor events, which keep arriving until onStop,
                // cannot repeat it.
                actionDone = true;

                if (actionType == 1) {
                    String packageName = prefs.getString("Package_Name", null);
                    FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                }

                if (actionType == 2) {
                    url = prefs.getString("URL_Name", null);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                }
                if (actionType == 0) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK brings the launcher up as its own task rather than on top of this
                    // one.
                    startActivity(startMain);
                }
            } catch (Exception e) {
            }

        }
    };
    private AdView adView;
    private boolean adLoaded = false;

    /**
     * Converts the screen width from pixels to dp, which the adaptive banner API expects; for
     * example 1080 px at density 2.75 gives 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = getResources().getDisplayMetrics().density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The global-layout listener fires on every layout pass and is never removed, so this flag
     * keeps the banner request to a single load.
     */
    private void loadAdOnce() {
        if (!adLoaded) {
            adLoaded = true;
            loadBannerAd();
        }
    }

    private void loadBannerAd() {
        adView.setAdUnitId(getString(R.string.banner_themes));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        Bundle extras = new Bundle();
        // Asks for a banner that collapses toward the bottom; these extras are attached only when
        // the "expandableBnBG" remote flag is true.
        extras.putString("collapsible", "bottom");

        boolean enable = FirebaseRemoteConfig.getInstance().getBoolean("expandableBnBG");


        AdRequest adRequest = enable ? new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build() : new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void addBannerAd() {
        final FrameLayout container = findViewById(R.id.flContainer);
        // The banner and the native template share one screen area, so the native view is hidden
        // first.
        findViewById(R.id.my_template).setVisibility(View.GONE);
        adView = new AdView(this);
        container.addView(adView);
        // Loading waits for the first layout so getAdSize measures a laid-out window.
        container.getViewTreeObserver().addOnGlobalLayoutListener(this::loadAdOnce);
    }


    /**
     * actNamesContainer is scanned for "<SimpleClassName>_size:<size>-"; for example
     * "ThemesActivity_size:small-" yields "small" and the small template. "big" gives the large
     * template and any other value the medium one. Without the class name, the ad area is hidden.
     */
    private void addNativeAd() {
        TemplateView nativeAd = findViewById(R.id.my_template);
        String actName = this.getClass().getSimpleName();
        boolean isContain = MyApplication.actNamesContainer.contains(actName);
        if (isContain) {
            int indexSize = MyApplication.actNamesContainer.indexOf(actName + "_size:") + (actName + "_size:").length();
            String size = MyApplication.actNamesContainer.substring(indexSize, MyApplication.actNamesContainer.indexOf("-", indexSize));
            nativeAd.inflateLayout(ThemesActivity.this, size.equals("small") ? R.layout.gnt_small_template_view : size.equals("big") ? R.layout.gnt_large_template_view : R.layout.gnt_medium_template_view);
            nativeAd.loadAd();
        } else {
            findViewById(R.id.flContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Compresses the bitmap at JPEG quality 100 to lock_bg.jpg in the app's files directory on the
     * shared thread pool, so the disk write stays off the UI thread. It uses the editor field,
     * which onItemClick must assign before calling this.
     */
    void saveBackground(Context context, final Bitmap bitmap, final String filename) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    String root = ThemesActivity.this.getFilesDir() + "/lock_bg.jpg";
                    File file = new File(root);
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                } catch (IOException e) {
                    // A failed write is only logged; onPostExecute still runs and records the new
                    // bgPath.
                    e.printStackTrace();
                }
                return null;
            }


            protected void onPostExecute(Void result) {

                // Runs on the main thread after the write and stores the asset URI of the chosen
                // background, not the path of the saved file.
                editor.putString("bgPath", "file:///android_asset/BackGround/" + filename);
                editor.commit();


            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdDisplayHelper.instance.showAd(this, null);
    }


    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        // With the "hideNavBG" remote flag, the navigation bar is hidden in immersive mode.
        if (FirebaseRemoteConfig.getInstance().getBoolean("hideNavBG")) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }


        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme has to be set before setContentView, or the inflated views would not use the
        // stored style.
        setTheme(FileUtils.getCurrentStyle(prefs));
        setContentView(R.layout.activity_themes);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        GridView themeGrid = findViewById(R.id.gridView1);

        AssetManager assets = getAssets();
        displayMetrics = getResources().getDisplayMetrics();

        try {
            // With nothing stored, "circle_thumb.png" is treated as the current theme, so its
            // thumbnail shows as selected.
            String selectedName = prefs.getString("applockThemeName", "circle_thumb.png");
            for (String file : assets.list("themes")) {
                final String path = "file:///android_asset/themes/" + file;
                BackgroundItem item = new BackgroundItem(path, null, true);
                // asset list entries are bare names, so getName returns the same name that
                // onItemClick switches on.
                File themeFile = new File(file);
                item.setSelected(selectedName.equals(themeFile.getName()));
                themeList.add(item);
            }

        } catch (IOException ignored) {
        }

        themeAdapter = new BackgroundAdapter(this, themeList);
        themeGrid.setAdapter(themeAdapter);
        themeGrid.setOnItemClickListener(this);

        try {

            if (prefs.getBoolean("faceDown", false)) {
                // The face-down action comes from the "selectedPos" preference; 0 is the default,
                // which goes home.
                actionType = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // get(0) throws when the device has no accelerometer; the catch below then leaves
                // sensorManager null, so onResume and onStop skip the listener.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            }
        } catch (Exception e) {
        }


        // A banner is tried before a native ad; when "hideAd" is set or neither remote flag is on,
        // the ad container is hidden.
        if (!prefs.getBoolean("hideAd", false)) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("BGBanner"))
                addBannerAd();
            else if (FirebaseRemoteConfig.getInstance().getBoolean("BGNative"))
                addNativeAd();
            else findViewById(R.id.flContainer).setVisibility(View.GONE);

        } else findViewById(R.id.flContainer).setVisibility(View.GONE);

    }


    protected void onDestroy() {

        // Only a hint to the runtime; collection is not guaranteed.
        System.gc();
        super.onDestroy();

    }

    /**
     * Thumbnail names map to full-screen backgrounds in assets/BackGround, for example
     * "star_thumb.png" to "star0.jpg". Each is decoded and sampled to the screen's pixel size
     * before saving.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BackgroundItem item = (BackgroundItem) themeList.get(position);

        if (item.downloaded) {
            // Assigned here so saveBackground's onPostExecute has an editor; the same editor also
            // commits the theme name below.
            editor = prefs.edit();
            Bitmap original;
            String filename;
            String name = new File(item.path).getName();
            switch (name) {
                case "star_thumb.png" -> {
                    filename = "star0.jpg";
                    original = FileUtils.decodeSampledBitmapAsset(this, "BackGround/" + filename, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    saveBackground(this, original, filename);
                }
                case "circle_thumb.png" -> {
                    filename = "circle0.jpg";
                    original = FileUtils.decodeSampledBitmapAsset(this, "BackGround/" + filename, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    saveBackground(this, original, filename);
                }
                case "heart_thumb.png" -> {
                    filename = "heart0.jpg";
                    original = FileUtils.decodeSampledBitmapAsset(this, "BackGround/" + filename, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    saveBackground(this, original, filename);
                }
                case "heart_bubble_thumb.png" -> {
                    filename = "heart_bubble0.jpg";
                    original = FileUtils.decodeSampledBitmapAsset(this, "BackGround/" + filename, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    saveBackground(this, original, filename);
                }
                case "square_thumb.png" -> {
                    filename = "square0.jpg";
                    original = FileUtils.decodeSampledBitmapAsset(this, "BackGround/" + filename, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    saveBackground(this, original, filename);
                }
                case "bubble_thumb.png" -> {
                    filename = "bubble0.jpg";
                    original = FileUtils.decodeSampledBitmapAsset(this, "BackGround/" + filename, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    saveBackground(this, original, filename);
                }
                default -> {
                    Toast.makeText(getApplicationContext(), R.string.theme_unavailable, Toast.LENGTH_LONG).show();
                    // Returning here leaves "applockThemeName" unchanged for thumbnails that have
                    // no background mapped.
                    return;
                }
            }


            editor.putString("applockThemeName", name);
            editor.apply();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.applock_theme_changed), Toast.LENGTH_LONG).show();
            finish();
            // The activity finishes first, then the ad helper is handed this activity to show its
            // ad.
            AdDisplayHelper.instance.showAd(this, null);

        } else {
            // Items not marked downloaded only record their position; nothing is saved.
            selectedPos = position;
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow goes through onBackPressed, so it also triggers the ad shown on back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        try {
            // Registers again only when onCreate set up the sensor, which happens only with
            // "faceDown" enabled; onStop unregisters.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception ignored) {
        }
        // One-shot check one second after stopping. If the screen is off or a different package is
        // in the foreground, finishAffinity closes this activity and those below it with the same
        // affinity. Any exception, such as a null foreground package, skips the check.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the Timer's background thread after this single
                // execution.
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager) || (!AppUtils.getCurrentForegroundPackage(
                            getApplicationContext()).equals(getPackageName()))) {

                        finishAffinity();

                    }
                } catch (Exception ignored) {
                }
            }
        };

        timer.schedule(timerTask, 1000);
        super.onStop();
    }


}
