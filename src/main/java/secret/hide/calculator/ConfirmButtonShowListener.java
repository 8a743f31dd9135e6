/*
 * When the dialog appears, this disables its positive button and hands it, with its current label,
 * to a six-second countdown timer that relabels the button and later re-enables it.
 */
package secret.hide.calculator;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class ConfirmButtonShowListener implements DialogInterface.OnShowListener {
    final ImageViewerActivity activity;

    ConfirmButtonShowListener(ImageViewerActivity activity) {
        this.activity = activity;
    }

    public void onShow(DialogInterface dialog) {
        Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        CharSequence text = button.getText();
        // The timer runs 6000 ms with a tick every 100 ms. The label is read before the timer
        // starts so each tick can append the seconds to the original text.
        new ConfirmCountDownTimer(this, 6000, 100, button, text, dialog).start();
    }
}
