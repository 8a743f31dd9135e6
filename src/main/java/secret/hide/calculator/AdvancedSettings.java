/*
 * Settings screen for picking a theme colour, a slideshow transition and whether hiding keeps a
 * copy, and for clearing the app's caches. onCreate reads SharedPreferences, applies the theme
 * before inflating the layout and wires the click listeners. When the face-down option is on, it
 * prepares an accelerometer listener that onStart registers and onStop removes. Choices are
 * written back through the shared prefsEditor or a separate editor, and the static
 * FileUtils.copyOnHide is updated alongside the stored value. onStop also schedules a one-second
 * check that closes the app's task if the screen went off or another app came to the front.
 */
package secret.hide.calculator;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import app.gallery.ColorAdapter;
import app.vault.dialog.AppUtils;

import com.ads.TemplateView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import files.FileCopier;

import ads.AdDisplayHelper;

public class AdvancedSettings extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    public int themeId;
    /**
     * Index of the selected theme in themeColors, mirroring the stored currentStyleNew value; it
     * lets a repeat selection of the same theme do nothing.
     */
    private int currentStyle;
    MaterialSwitch hideSwitch;
    MaterialTextView cacheSizeText;
    MaterialTextView effectText;
    String url;
    /**
     * Chooses the face-down action: 0 goes to the home screen, 1 launches the stored package, 2
     * opens the stored URL.
     */
    public int selectedPos;
    /**
     * Runs when a grid colour is tapped. The index is written with commit, which finishes before
     * returning, so the value is stored before MyApplication.instance.recreateActivities() runs;
     * this activity's onCreate reads it back as currentStyle.
     */
    private void onThemeSelected(
            AlertDialog dialog, AdapterView parent, View itemView, int position, long id) {
        dialog.dismiss();
        
        if (position == currentStyle) {
            return;
        }
        currentStyle = position;
        prefsEditor.putInt("currentStyleNew", position);
        prefsEditor.commit();
        
        MyApplication.instance.recreateActivities();
    }
    /**
     * The switch is shown as the inverse of the stored doCopy flag, so checked means doCopy is
     * false. The static FileUtils.copyOnHide is set too, so running code sees the change without
     * rereading preferences.
     */
    private static void onHideToggled(
            SharedPreferences.Editor editor, CompoundButton button, boolean isChecked) {
        final boolean doCopy = !isChecked;
        FileUtils.copyOnHide = doCopy;
        editor.putBoolean("doCopy", doCopy);
        editor.apply();
    }
    
    /**
     * Tapping the whole row flips the switch, which fires the checked-change listener, so the new
     * value is stored through onHideToggled.
     */
    private void toggleHideSwitch(View view) {
        hideSwitch.setChecked(!hideSwitch.isChecked());
    }
    /**
     * Positions in this array are what gets stored under effect, so reordering entries changes
     * which effect a saved setting refers to.
     */
    CharSequence effectNames[] = new CharSequence[] {
        "None",
        "Random",
        "Accordion",
        "Background To Foreground",
        "Cube Out",
        "Depth Page",
        "Draw From Back",
        "Flip Horizontal",
        "Flip Vertical",
        "Foreground To Background",
        "Rotate Down",
        "Rotate Up",
        "Stack",
        "Tablet Transformer",
        "Zoom In",
        "ZoomOut Slide",
        "Zoom Out"};
    /**
     * Twelve theme colours indexed by the same position stored as currentStyleNew, so grid
     * position n selects theme n.
     */
    private final int[] themeColors = {R.color.md_theme1_primary,
            R.color.md_theme2_primary, R.color.md_theme3_primary,
            R.color.md_theme4_primary, R.color.md_theme5_primary,
            R.color.md_theme6_primary, R.color.md_theme7_primary,
            R.color.md_theme8_primary, R.color.md_theme9_primary,
            R.color.md_theme10_primary, R.color.md_theme11_primary,
            R.color.md_theme12_primary};
    /**
     * Updates the label and stores the tapped index under effect with commit.
     */
    private void onEffectSelected(DialogInterface dialogInterface, int position) {
        effectText.setText(effectNames[position]);
        
        prefsEditor.putInt("effect", position);
        prefsEditor.commit();
    }
    
    /**
     * Searches MyApplication.actNamesContainer for this class's simple name followed by _size: and
     * a size word that ends at the next dash. For example, AdvancedSettings_size:small- selects
     * the small template. Any word other than small or big gets the medium layout, and if the name
     * is absent the ad view is hidden.
     */
    private void loadTemplateAd() {
        
        TemplateView template = findViewById(R.id.my_template);
        
        String currentActName = getClass().getSimpleName();
        
        if (MyApplication.actNamesContainer.contains(currentActName)) {
            
            String searchKeyword = currentActName + "_size:";
            // Start of the size word, just past the keyword.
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
    
    /**
     * The tapped index goes to onEffectSelected, which stores it and updates the label.
     */
    private void showTransitionDialog() {
        new MaterialAlertDialogBuilder(this)
        .setTitle(getResources().getString(R.string.descr_slideshow_transitions))
        .setItems(effectNames, (dialog, position) -> {
            onEffectSelected(dialog, position);
        })
        .create().show();
    }
    
    /**
     * unit is the whole part of log base 1024 of size. For 1536 bytes, log10(1536) / log10(1024)
     * is about 1.06, so unit is 1 and 1536 / 1024 prints as 1.5 kB. Non-positive sizes return
     * early because the logarithm of zero or a negative number is not finite.
     */
    public static String formatSize(long size) {
        if (size <= 0) {
            return "0 Bytes";
        }
        String[] units = {"Bytes", "kB", "MB", "GB", "TB"};
        int unit = (int) (Math.log10((double) size) / Math.log10(1024.0d));
        // The pattern groups thousands and keeps at most one decimal digit.
        return new DecimalFormat("#,##0.#").format(((double) size) / Math.pow(1024.0d, (double) unit)) + " " + units[unit];
    }
    
    /**
     * Sums file lengths recursively. A null or nonexistent file counts as 0, and children that are
     * neither files nor directories add nothing.
     */
    public long directorySize(File file) {
        long size = 0;
        if (file != null) {
            if (file.exists()) {
                for (File child : file.listFiles()) {
                    size = child != null && child.isDirectory() ? size + directorySize(child) : (child == null || !child.isFile()) ? size : size + child.length();
                }
            }
        }
        return size;
    }
    
    /**
     * Covers both the internal cache and the external cache directory.
     */
    private String getCacheSize() {
        return formatSize(directorySize(getCacheDir()) + directorySize(getExternalCacheDir()));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the default back handling first, then passes this activity to
        // AdDisplayHelper.instance.showAd.
        AdDisplayHelper.instance.showAd(this, null);
    
    }
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.llTransitions) {
            showTransitionDialog();
            
        } else if (id == R.id.llClearCache) {
            
            // Both cache directories are deleted and the label is recomputed from disk, so it
            // shows what remains afterwards.
            FileCopier.delete(getCacheDir());
            FileCopier.delete(getExternalCacheDir());
            cacheSizeText.setText(getString(R.string.memory_use_by_cache) + getCacheSize());
            
        } else if (id == R.id.llThemeColors) {
            
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.grid_dialog_color, null);
            // The dialog is built before the item listener is attached because onThemeSelected
            // needs this instance to dismiss it.
            final AlertDialog themeDialog = new MaterialAlertDialogBuilder(this)
            .setView(dialogView).create();
            ((MaterialTextView) dialogView.findViewById(R.id.textView1)).setText(getResources().getString(R.string.descr_select_theme));
            final GridView gridView = dialogView.findViewById(R.id.gvColorList);
            // The adapter receives the full colour list and the colour at currentStyle.
            gridView.setAdapter(new ColorAdapter(this, themeColors, themeColors[this.currentStyle]));
            gridView.setOnItemClickListener((parent, itemView, position, itemId) -> {
                onThemeSelected(themeDialog, parent, itemView, position, itemId);
            });
            themeDialog.show();
        }
    }
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        
        // Preferences are read first because the theme id taken from them must be set with
        // setTheme before setContentView inflates the layout.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentStyle = prefs.getInt("currentStyleNew", 0);
        themeId = FileUtils.getCurrentStyle(prefs);
        
        setTheme(themeId);
        setContentView(R.layout.activity_advanced_settings);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // prefsEditor is shared by the theme and effect handlers; edit, on the next line, is a
        // second editor captured only by the hide-switch listener.
        prefsEditor = prefs.edit();
        SharedPreferences.Editor edit = prefs.edit();
        
        hideSwitch = findViewById(R.id.btnHide);
        // doCopy defaults to false, so the switch starts checked on a fresh install.
        hideSwitch.setChecked(!prefs.getBoolean("doCopy", false));
        hideSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onHideToggled(edit, buttonView, isChecked);
        });
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        findViewById(R.id.rlHide).setOnClickListener((view) -> {
            toggleHideSwitch(view);
        });
        try {
            // When the face-down option is on, the stored action and the first listed
            // accelerometer are loaded here, and registration happens in onStart. Any failure is
            // swallowed so the screen still opens.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                
            }
        } catch (Exception e) {
        }
        // Ads load only while hideAd is false.
        if( !prefs.getBoolean("hideAd", false)) {
            {
                loadTemplateAd();
            }
        }
        
        effectText = findViewById(R.id.tvEffect);
        cacheSizeText = findViewById(R.id.tvCacheSize);
        
        // The stored effect index selects the label; the default 0 shows None.
        effectText.setText(effectNames[prefs.getInt("effect", 0)]);
        cacheSizeText.setText(getString(R.string.memory_use_by_cache) + getCacheSize());
        
        
        findViewById(R.id.llTransitions).setOnClickListener(this);
        findViewById(R.id.llThemeColors).setOnClickListener(this);
        findViewById(R.id.llClearCache).setOnClickListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Finishes first, then hands the activity to showAd.
            finish();
            AdDisplayHelper.instance.showAd(this, null);
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    protected void onStart() {
        try {
            if (sensorManager != null) {
                // The listener is registered here and unregistered in onStop, so the gesture acts
                // only between those two calls.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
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
        // Sets up a one-shot check one second after the screen is left. If the screen is off or
        // another package is in front, finishAffinity closes this app's task. The delay gives a
        // switch to another screen of this app time to complete; in that case the foreground
        // package matches and nothing is closed.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from its only task ends the timer's thread after this run.
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                        finishAffinity();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        timer.schedule(task, 1000L);
        
        
        super.onStop();
    }
    
    boolean launchedUrl = false;
    /**
     * Latches after the first face-down reading; nothing in this class clears it, so the action
     * fires at most once per activity instance.
     */
    boolean actionTriggered;
    SensorManager sensorManager;
    Sensor sensor;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        public void onSensorChanged(SensorEvent sensorEvent) {
            float z = sensorEvent.values[2];
            // A z reading between -10 and -9 m/s² means gravity points out through the back of the
            // screen, so the device is lying face down.
            if ((!(z > 9.0f) || !(z < 10.0f)) && z > -10.0f && z < -9.0f) {
                if (actionTriggered) {
                    return;
                }
                actionTriggered = true;
                if (selectedPos == 1) {
                    FileUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    
                }
                if (selectedPos == 2) {
                    // The stored URL is parsed and opened with ACTION_VIEW.
                    url = prefs.getString("URL_Name", null);
                    
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    launchedUrl = true;
                    selectedPos = 2;
                }
                if (selectedPos == 0) {
                    // Opens the home screen in a new task.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                
            }
        }
    };
    /**
     * Both are set in onCreate before any listener that uses them can fire.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
}
