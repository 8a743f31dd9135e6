/*
 * Lists selectable sounds and saves the user's choice under the preference key passed in the "tag"
 * intent extra. The key "currentSound" selects the unlock-sound list, and any other key the
 * click-sound list. Each tap saves the position at once and previews the sound through a
 * SoundPool, scaled to the current music-stream volume. Position 0 is "none" and plays nothing.
 */
package secret.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

import ads.AdDisplayHelper;

public class ViewSoundsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    SoundPool soundPool;
    /**
     * Stream of the latest preview; it is stored but not read in this class.
     */
    int streamId;
    int soundId;
    /**
     * Fraction of the maximum music volume, from 0 to 1, used for both channels.
     */
    float volume;
    SharedPreferences.Editor prefsEditor;
    String tagKey;
    boolean isUnlockSounds;

    /**
     * Plays soundId, the most recently loaded sample, rather than sampleId; status is not checked.
     */
    private void onSoundLoaded(SoundPool pool, int sampleId, int status) {
        streamId = this.soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
    }

    protected void initSoundPool() {

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(6).build();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdDisplayHelper.instance.showAd(this, null);
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setTheme(FileUtils.getCurrentStyle(prefs));
        setContentView(R.layout.activity_click_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caller must pass the "tag" extra; a missing extra makes the equals call throw.
        tagKey = getIntent().getStringExtra("tag");
        isUnlockSounds = tagKey.equals("currentSound");

        ListView list = findViewById(R.id.listView1);
        ArrayList<String> soundNames = new ArrayList<String>();
        AudioManager audioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, music volume 7 out of 15 gives about 0.47.
        volume = actualVolume / maxVolume;
        initSoundPool();
        int selectedItem;
        if (isUnlockSounds) {
            // Unlock sounds default to index 0 ("none"); click sounds below default to index 6.
            selectedItem = prefs.getInt(tagKey, 0);
            soundNames.add(getString(R.string.none));
            soundNames.add(getString(R.string.sound_1));
            soundNames.add(getString(R.string.sound_2));
            soundNames.add(getString(R.string.sound_3));
            soundNames.add(getString(R.string.sound_4));
            soundNames.add(getString(R.string.sound_5));
            soundNames.add(getString(R.string.sound_6));
            soundNames.add(getString(R.string.sound_7));
            soundNames.add(getString(R.string.sound_8));
            soundNames.add(getString(R.string.sound_9));
            soundNames.add(getString(R.string.sound_10));
        } else {
            selectedItem = prefs.getInt(tagKey, 6);
            soundNames.add(getString(R.string.none));
            soundNames.add(getString(R.string.click_1));
            soundNames.add(getString(R.string.click_2));
            soundNames.add(getString(R.string.click_3));
            soundNames.add(getString(R.string.click_4));
            soundNames.add(getString(R.string.click_5));
            soundNames.add(getString(R.string.click_6));
            soundNames.add(getString(R.string.click_7));
            soundNames.add(getString(R.string.click_8));
            soundNames.add(getString(R.string.click_9));
            soundNames.add(getString(R.string.click_10));

        }

        prefsEditor = prefs.edit();


        // The list order has to match FileUtils.unlockSounds and clickSounds, because onItemClick
        // uses the position as the array index.
        list.setAdapter(new ArrayAdapter<String>(this,
                R.layout.checked_textview, soundNames));
        list.setItemChecked(selectedItem, true);
        list.setOnItemClickListener(this);
    }

    protected void onDestroy() {

        if (soundPool != null) {
            // Pausing before release stops any preview still playing.
            soundPool.autoPause();
            soundPool.release();

        }
        super.onDestroy();

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the resource before saving, so a position outside the array throws before
        // anything is written.
        int soundRes = isUnlockSounds ? FileUtils.unlockSounds[position] : FileUtils.clickSounds[position];
        prefsEditor.putInt(tagKey, position);
        // commit writes synchronously, so the choice is on disk before the preview starts.
        prefsEditor.commit();
        // Stops any previous preview, so choosing "none" silences the list.
        this.soundPool.autoPause();
        if (position != 0) {
            // Loading is asynchronous; playback starts in onSoundLoaded once the new sample is
            // ready. Each non-zero tap loads a fresh sample into the pool.
            soundId = soundPool.load(this,
                    soundRes, 1);
            soundPool.setOnLoadCompleteListener(this::onSoundLoaded);
        }


    }


    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returns true so the home press is consumed here after the back handling and its ad.
            return true;
        }
        return super.onOptionsItemSelected(item);

    }


}
