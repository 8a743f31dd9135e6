package secret.applock.lockpattern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import secret.hide.calculator.R;

/**
 * ACTION_CREATE_PATTERN: the user draws a pattern twice and its hash is saved. ACTION_COMPARE_PATTERN:
 * a drawn pattern that matches the saved one returns RESULT_OK; from the lock screen (isFromLock)
 * a wrong one counts as a failed attempt there.
 */
public class LockPatternActivity extends AppCompatActivity implements LockPatternView.OnPatternListener {
    public static final String ACTION_CREATE_PATTERN = "secret.applock.lockpattern.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "secret.applock.lockpattern.COMPARE_PATTERN";
    static final String KEY_PATTERN = "patternHash";
    static final int MIN_CELLS = 4;

    private SharedPreferences prefs;
    private LockPatternView patternView;
    private TextView infoText;
    private String firstHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        infoText = findViewById(R.id.tvPatternInfo);
        patternView = findViewById(R.id.lockPatternView);
        patternView.setInStealthMode(getIntent().getBooleanExtra("isStealthMode", false));
        patternView.setOnPatternListener(this);
        infoText.setText(isCreating() ? R.string.pattern_draw_new : R.string.pattern_draw_unlock);
    }

    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        String hash = PatternUtils.hashPattern(pattern);
        if (isCreating()) {
            if (pattern.size() < MIN_CELLS) {
                showWrong(R.string.pattern_too_short);
            } else if (firstHash == null) {
                firstHash = hash;
                patternView.clearPattern();
                infoText.setText(R.string.pattern_confirm);
            } else if (firstHash.equals(hash)) {
                prefs.edit().putString(KEY_PATTERN, hash).commit();
                setResult(RESULT_OK);
                finish();
            } else {
                firstHash = null;
                showWrong(R.string.pattern_mismatch);
            }
        } else if (hash.equals(prefs.getString(KEY_PATTERN, null))) {
            setResult(RESULT_OK);
            finish();
        } else {
            showWrong(R.string.pattern_wrong);
            if (getIntent().getBooleanExtra("isFromLock", false)) {
                sendBroadcast(new Intent("APPLOCK_CALCULATOR_SELFIE").setPackage(getPackageName()));
            }
        }
    }

    private void showWrong(int message) {
        patternView.setWrong();
        infoText.setText(message);
    }
}
