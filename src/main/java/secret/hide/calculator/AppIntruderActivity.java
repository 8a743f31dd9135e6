/*
 * Lists intruder records from IntruderPhotoDatabase in reverse of the order getAll returns, and
 * shows a placeholder when the list is empty. Other code reaches the live screen through the
 * static instance and calls removeItem to drop an entry, which keeps the adapter and the
 * placeholder in step. Like the settings screen, it applies the theme and screenshot protection
 * from SharedPreferences and can run a face-down accelerometer action. A second after stopping, it
 * closes the app's task if the screen is off or another app is in front.
 */
package secret.hide.calculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.IntruderAdapter;
import app.vault.dialog.AppUtils;

import com.ads.TemplateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import database.IntruderPhotoDatabase;

import ads.AdDisplayHelper;

public class AppIntruderActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Shared with the adapter, so removals made here reach the RecyclerView once the adapter is
     * notified.
     */
    private ArrayList items;
    private IntruderAdapter adapter;
    LinearLayout demoLayout;
    /**
     * The demo layout is shown only while the list has no items.
     */
    public void updateEmptyView() {
        demoLayout.setVisibility(items.size() < 1 ? View.VISIBLE : View.GONE);
    }
    /**
     * isSSOff defaults to true, so FLAG_SECURE, which blocks screenshots and screen recording of
     * the window, stays on unless the user turned it off.
     */
    public void applySecureFlag() {
        if (prefs.getBoolean("isSSOff", true)) {
            getWindow()
            .addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
    /**
     * Removes the entry from the shared list and notifies the adapter of the exact position so it
     * can animate, then refreshes the placeholder; position must be a valid index.
     */
    public void removeItem(int position) {
        items.remove(position);
        adapter.notifyItemRemoved(position);
        updateEmptyView();
    }
    /**
     * Set in onCreate to the most recently created instance so other classes can call removeItem.
     */
    public static AppIntruderActivity instance;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdDisplayHelper.instance.showAd(this,null);
    
    }
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        themeId = FileUtils.getCurrentStyle(prefs);
        
        setTheme(themeId);
        setContentView(R.layout.applock_intruder);
        instance = this;
        // Clears the isNew flag once this screen has been opened.
        if (prefs.getBoolean("isNew", false)) {
            edit.putBoolean("isNew", false);
            edit.apply();
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        demoLayout = findViewById(R.id.llDemo);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        RecyclerView recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setHasFixedSize(true);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        items =
            new IntruderPhotoDatabase(getApplicationContext())
        .getAll();
        // Reversed in place before the adapter is created, so the last record getAll returns
        // appears at the top.
        Collections.reverse(items);
        adapter = new IntruderAdapter(getApplicationContext(), items);
        recyclerview.setAdapter(adapter);
        // Called after the list loads, so an empty database shows the placeholder at once.
        updateEmptyView();
        try {
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                // Registered here and again in onResume; onStop removes it.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        applySecureFlag();
        
        // The ad template loads only while hideAd is false.
        if( !prefs.getBoolean("hideAd", false)) {
            {
                loadTemplateAd();
            }
        }
    }
    
    /**
     * Uses the same lookup as the settings screen: AppIntruderActivity_size:big- picks the large
     * template, any other word the medium one, and an absent name hides the view.
     */
    private void loadTemplateAd() {
        
        TemplateView template = findViewById(R.id.my_template);
        
        String currentActName = getClass().getSimpleName();
        
        if (MyApplication.actNamesContainer.contains(currentActName)) {
            
            String searchKeyword = currentActName + "_size:";
            int index = MyApplication.actNamesContainer.indexOf(searchKeyword) + searchKeyword.length();
            int dashIndex = MyApplication.actNamesContainer.indexOf("-", index);
            String sizeStr = MyApplication.actNamesContainer.substring(index, dashIndex);
            
            int templateLayoutWithSize;
            if (sizeStr.equals("small")) {
                templateLayoutWithSize = R.layout.gnt_small_template_view;
            } else if (sizeStr.equals("big")) {
                templateLayoutWithSize = R.layout.gnt_large_template_view;
            } else {
                templateLayoutWithSize = R.layout.gnt_medium_template_view;
            }
            
            template.inflateLayout(this, templateLayoutWithSize);
            template.loadAd();
            
        } else {
            template.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.intruder, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The settings item opens IntruderSettingActivity and consumes the event.
        if (R.id.action_settings == menuItem.getItemId()) {
            startActivity(
                new Intent(getApplicationContext(), IntruderSettingActivity.class));
            return true;
        }
        if (menuItem.getItemId() == android.R.id.home) {
            // Up navigation goes through onBackPressed so the ad call there runs too.
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    protected void onResume() {
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }
    PowerManager powerManager;
    
    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        // After one second the task is closed with finishAffinity if the screen is off or another
        // package is in the foreground; the delay lets a switch to another screen of this app
        // settle first.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from its only task ends the timer's thread after this run.
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager)
                        || !AppUtils.getCurrentForegroundPackage(
                            getApplicationContext())
                        .equals(getPackageName())) {
                        finishAffinity();
                    }
                    
                    
                } catch (Exception e) {
                }
            }
        };
        timer.schedule(task, 1000);
        
        super.onStop();
    }
    String url;
    SharedPreferences prefs;
    
    private final SensorEventListener sensorListener =
        new SensorEventListener() {
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Any exception raised while launching the chosen action is swallowed rather than
            // ending the app.
            try {
                float z = sensorEvent.values[2];
                // Face down is a z value between -10 and -9 m/s². actionTriggered then latches, so
                // only the first such reading acts.
                if ((!(z > 9.0f) || !(z < 10.0f))
                    && z > -10.0f
                    && z < -9.0f) {
                    if (actionTriggered) {
                        return;
                    }
                    actionTriggered = true;
                    // 0 opens the home screen, 1 launches the stored Package_Name, 2 opens the
                    // stored URL_Name.
                    if (selectedPos == 1) {
                        FileUtils.launchApp(
                            getApplicationContext(),
                            getPackageManager(),
                            prefs.getString("Package_Name", null));
                    }
                    if (selectedPos == 2) {
                        url = prefs.getString("URL_Name", null);
                        
                        startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    if (selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Nothing in this class resets it, so at most one action fires per activity instance.
     */
    boolean actionTriggered;
    SensorManager sensorManager;
    Sensor sensor;
    public int selectedPos;
    public int themeId;
}
