/*
 * This countdown runs on a disabled dialog button. On each tick it shows the saved label followed
 * by the remaining whole seconds in parentheses. When the countdown ends, it puts back an enabled
 * confirm button, but only if the dialog is still showing.
 */
package secret.hide.calculator;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class ConfirmCountDownTimer extends CountDownTimer {
    final ConfirmButtonShowListener owner;
    final Button button;
    final CharSequence text;
    final DialogInterface dialog;

    ConfirmCountDownTimer(ConfirmButtonShowListener owner, long millisInFuture, long countDownInterval, Button button, CharSequence text, DialogInterface dialog) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.button = button;
        this.text = text;
        this.dialog = dialog;
    }

    public void onFinish() {
        // If the dialog was dismissed before the countdown ended, the button is left untouched.
        // Otherwise its label becomes the text_confirm string rather than the saved text.
        if (((AlertDialog) this.dialog).isShowing()) {
            this.button.setText(R.string.text_confirm);
            this.button.setEnabled(true);
        }
    }

    public void onTick(long millisUntilFinished) {
        // toSeconds truncates, so adding 1 rounds up. A tick at 5950 ms shows "(6)" and one at 950
        // ms shows "(1)".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1;
        this.button.setText(String.format(Locale.getDefault(), "%s (%d)", this.text, seconds));
    }
}
