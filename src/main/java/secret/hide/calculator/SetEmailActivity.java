/*
 * Lets the user register a recovery email and, optionally, a security question and answer, all
 * stored in the default shared preferences. Unless the screen was opened with "fromReset", it
 * first opens the system Google account chooser under request code 125, and onActivityResult
 * copies the chosen account name into the email field. The Done button validates the input, writes
 * "regEmail", "question" and "answer" as allowed, returns RESULT_OK and finishes. Back and the
 * toolbar up arrow both go through a confirmation dialog before leaving without a result.
 */
package secret.hide.calculator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import android.accounts.AccountManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.vault.dialog.DialogHelper;

public class SetEmailActivity extends AppCompatActivity {

	EditText emailInput;
	/**
	 * Read once from the launch intent in onCreate; when true the toolbar with up navigation is
	 * shown and the automatic account chooser is skipped.
	 */
	boolean fromReset;
	SharedPreferences pref;
	EditText questionInput;
	EditText answerInput;

	private void refocusEmail(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		emailInput.requestFocus();
	}

	private void dismissAndFinish(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		finish();
	}

	/**
	 * Opens the chooser limited to "com.google" accounts under request code 125, which
	 * onActivityResult matches; any exception is swallowed, so the field can still be filled by
	 * hand.
	 */
	private void startAccountPicker(View view) {
		try {
			startActivityForResult(
				AccountManager.newChooseAccountIntent(
					null,
					null,
					new String[] { "com.google" },
					false,
					null,
					null,
					null,
					null
				),
				125
			);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Runs on the first tap of an empty email field: it opens the chooser, detaches itself from
	 * the field and reveals the inbox button, so later picks go through that button instead.
	 */
	private void enableAccountPicker(View view) {
		try {
			startActivityForResult(
				AccountManager.newChooseAccountIntent(
					null,
					null,
					new String[] { "com.google" },
					false,
					null,
					null,
					null,
					null
				),
				125
			);
		} catch (Exception ignored) {
		}

		emailInput.setOnClickListener(null);
		ImageButton inboxButton = findViewById(R.id.btnInboxes);
		inboxButton.setVisibility(View.VISIBLE);
		inboxButton.setOnClickListener(v ->
			SetEmailActivity.this.startAccountPicker(v)
		);
	}

	private boolean isValidEmail(String email) {
		Pattern emailPattern = Pattern.compile(
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
		);
		Matcher matcher = emailPattern.matcher(email);
		return matcher.matches();
	}

	private void saveEmailSettings(View view) {
		String emailStr = emailInput.getText().toString().trim();
		String question = questionInput.getText().toString().trim();
		String answer = answerInput.getText().toString().trim();
		int errorMsgId;

		// An empty email is accepted only when both question and answer are filled; then only
		// those two are stored and the result carries no intent data.
		if (emailStr.length() < 1) {
			if (!question.isEmpty() && !answer.isEmpty()) {
				{
					SharedPreferences.Editor editor = pref.edit();

					editor.putString("question", question);
					editor.putString("answer", answer.trim());
					editor.apply();
					SetEmailActivity.this.setResult(Activity.RESULT_OK, null);
					SetEmailActivity.this.finish();
					return;
				}
			} else {
				emailInput.setError(getString(R.string.enter_email));
				errorMsgId = R.string.enter_email;
			}
		} else if (this.isValidEmail(emailStr)) {
			SharedPreferences.Editor editor = pref.edit();

			// save mail
			editor.putString("regEmail", emailStr);

			// save question
			if (question.length() > 0) {
				if (answer.length() > 0) {
					editor.putString("question", question);
					editor.putString("answer", answer.trim());
				}
			}

			editor.apply();
			Intent mailData = new Intent();
			mailData.putExtra("newMail", emailStr);
			SetEmailActivity.this.setResult(Activity.RESULT_OK, mailData);
			SetEmailActivity.this.finish();
			return;
		} else {
			emailInput.setError(getString(R.string.please_enter_valid_mail_address));
			errorMsgId = R.string.please_enter_valid_mail_address;
		}

		// Only the two error branches reach here, since both success paths return, so errorMsgId
		// is always set.
		String errorMsg = getString(errorMsgId);
		Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
	}

	private void showWhyMailDialog(View view) {
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		final String title = getString(R.string.why_mail);
		final String message = getString(R.string.dialog_msg_3);
		final String positiveString = getString(R.string.ok);

		builder.setTitle(title).setMessage(message).setPositiveButton(positiveString, null).create().show();
	}

	public void applySecureFlag() {
		if (pref.getBoolean("isSSOff", true)) {
			// FLAG_SECURE blocks screenshots and hides the window in the recents
			// list. A missing "isSSOff" key reads as true, so the flag is set by default.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful chooser result fills the field; "authAccount" is the account-name key
		// AccountManager returns, and a cancelled chooser leaves the field unchanged.
		if (requestCode == 125 && resultCode == RESULT_OK) {
			String account = data.getStringExtra("authAccount");
			emailInput.setText(account);
			return;
		}
	}

	@Override
	public void onBackPressed() {
		// The first button keeps the user on the screen with focus on the email field; the second
		// closes the screen without calling setResult.
		DialogHelper.showTwoButtonAlert(this, R.string.alert, R.string.you_are_avoiding_, R.string.setup_email, R.string.skip, (dialog, id) -> {
			refocusEmail(dialog, id);
		}, (dialog, id) -> {
			dismissAndFinish(dialog, id);
		});

	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The soft keyboard stays hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.activity_set_email);
		pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// adding ActionBar
		fromReset = this.getIntent().getBooleanExtra("fromReset", false);
		if (fromReset) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			this.setSupportActionBar(toolbar);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else
			findViewById(R.id.toolbar).setVisibility(View.GONE);

		emailInput = findViewById(R.id.editText1);
		questionInput = findViewById(R.id.et_question);
		answerInput = findViewById(R.id.et_answer);
		if (!fromReset) {
			try {
				startActivityForResult(
					AccountManager.newChooseAccountIntent(
						null,
						null,
						new String[] { "com.google" },
						false,
						null,
						null,
						null,
						null
					),
					125
				);
			} catch (Exception ignored) {
			}
		}
		// A stored email longer than two characters is prefilled and no chooser listener is
		// attached; otherwise the first tap on the field opens the chooser.
		if (pref.getString("regEmail", "").length() > 2) {
			emailInput.setText(pref.getString("regEmail", ""));
		} else emailInput.setOnClickListener(view -> SetEmailActivity.this.enableAccountPicker(view));

		findViewById(R.id.btnDone).setOnClickListener(view -> SetEmailActivity.this.saveEmailSettings(view));
		// Runs after setContentView so the "isSSOff" preference decides screen-capture blocking
		// before the screen is shown.
		this.applySecureFlag();
		this.findViewById(R.id.textViewDisclosure).setOnClickListener(view -> SetEmailActivity.this.showWhyMailDialog(view));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
// handling back action
		if (menuItem.getItemId() == android.R.id.home) {
			// The up arrow reuses the back-press confirmation rather than closing directly.
			onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}

}
