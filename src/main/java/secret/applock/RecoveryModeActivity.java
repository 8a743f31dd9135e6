package secret.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

import mail.MailSender;
import secret.hide.calculator.CalculatorActivity;
import secret.hide.calculator.R;
import secret.hide.calculator.SetAppPasswordActivity;

/**
 * Lets a user who forgot the password set a new one: after the answer to the saved recovery
 * question or, with only an e-mail saved, after a one-time code mailed to it.
 */
public class RecoveryModeActivity extends AppCompatActivity {
    SharedPreferences prefs;
    boolean fromApplock;
    String expected;
    boolean byCode;
    EditText answerInput;
    View newPasswordPanel;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_recovery_mode);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fromApplock = getIntent().getBooleanExtra("fromApplock", false);
        TextView prompt = findViewById(R.id.tv_recovery_prompt);
        answerInput = findViewById(R.id.et_recovery_answer);
        newPasswordPanel = findViewById(R.id.ll_new_password);
        String question = prefs.getString("question", "");
        if (question.length() > 0) {
            prompt.setText(question);
            expected = prefs.getString("answer", "");
        } else {
            byCode = true;
            String email = prefs.getString("regEmail", "");
            prompt.setText(getString(R.string.recovery_code_sent, email));
            expected = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
            try {
                MailSender.send(this, email, getString(R.string.recovery_mail_subject),
                        getString(R.string.recovery_mail_body, expected));
            } catch (IOException e) {
                Toast.makeText(this, R.string.something_went_wrong_please_try_later, Toast.LENGTH_LONG).show();
            }
        }
        findViewById(R.id.btn_recovery_verify).setOnClickListener(v -> verify());
        findViewById(R.id.btn_save_password).setOnClickListener(v -> savePassword());
    }

    private void verify() {
        String typed = answerInput.getText().toString().trim();
        if (byCode ? typed.equals(expected) : typed.equalsIgnoreCase(expected.trim())) {
            newPasswordPanel.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_recovery_check).setVisibility(View.GONE);
        } else {
            Toast.makeText(this, byCode ? R.string.wrong_code : R.string.wrong_answer, Toast.LENGTH_SHORT).show();
        }
    }

    private void savePassword() {
        String password = ((EditText) findViewById(R.id.et_new_password)).getText().toString();
        String confirm = ((EditText) findViewById(R.id.et_confirm_password)).getText().toString();
        int error = SetAppPasswordActivity.checkNewPassword(password, confirm);
        if (error != 0) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        prefs.edit().putString("password", password).apply();
        Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show();
        if (!fromApplock) {
            startActivity(new Intent(this, CalculatorActivity.class));
        }
        finish();
    }
}
