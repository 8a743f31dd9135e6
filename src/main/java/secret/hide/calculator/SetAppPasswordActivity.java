package secret.hide.calculator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Changes the calculator password: the current one, then the new one twice.
 */
public class SetAppPasswordActivity extends AppCompatActivity {
    SharedPreferences prefs;
    EditText currentInput;
    EditText newInput;
    EditText confirmInput;

    /**
     * The rule of the calculator's first run: 4 to 12 digits, typed the same twice.
     * Returns the message to show, or 0 when the password is valid.
     */
    public static int checkNewPassword(String password, String confirm) {
        if (!password.matches("[0-9]{4,12}")) {
            return R.string.password_validation;
        }
        if (!password.equals(confirm)) {
            return R.string.password_not_matched;
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_app_password);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        currentInput = findViewById(R.id.et_current_password);
        newInput = findViewById(R.id.et_new_password);
        confirmInput = findViewById(R.id.et_confirm_password);
        findViewById(R.id.btn_save_password).setOnClickListener(v -> save());
    }

    private void save() {
        if (!currentInput.getText().toString().equals(prefs.getString("password", ""))) {
            Toast.makeText(this, R.string.wrong_current_password, Toast.LENGTH_SHORT).show();
            return;
        }
        String password = newInput.getText().toString();
        int error = checkNewPassword(password, confirmInput.getText().toString());
        if (error != 0) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        prefs.edit().putString("password", password).apply();
        Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show();
        finish();
    }
}
