package secret.hide.calculator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the decoy PIN: typed on the calculator with "=", it opens a separate, decoy vault.
 */
public class FakePinActivity extends AppCompatActivity {
    SharedPreferences prefs;
    CompoundButton fakeSwitch;
    EditText pinInput;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_fake_pin);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fakeSwitch = findViewById(R.id.switch_fake);
        pinInput = findViewById(R.id.et_fake_pin);
        fakeSwitch.setChecked(prefs.getBoolean("fakeEnabled", false));
        pinInput.setText(prefs.getString("fakePin", ""));
        findViewById(R.id.btn_save_fake).setOnClickListener(v -> save());
    }

    private void save() {
        String pin = pinInput.getText().toString().trim();
        boolean enabled = fakeSwitch.isChecked();
        if (enabled) {
            // the calculator checks the decoy PIN before the password and keeps "7777" for recovery
            if (!pin.matches("[0-9]{1,12}")) {
                Toast.makeText(this, R.string.fake_pin_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            if (pin.equals(prefs.getString("password", "")) || pin.equals("7777")) {
                Toast.makeText(this, R.string.fake_pin_taken, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fakeEnabled", enabled);
        if (enabled) {
            editor.putString("fakePin", pin);
        }
        editor.apply();
        Toast.makeText(this, enabled ? R.string.fake_pin_saved : R.string.fake_pin_off, Toast.LENGTH_SHORT).show();
        finish();
    }
}
