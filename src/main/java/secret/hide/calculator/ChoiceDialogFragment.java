/*
 * Shows a single-choice dialog of three actions and, when OK is pressed, reports the checked index
 * to the hosting activity. onAttach captures the activity as the listener, and onCreateDialog
 * preselects the option at the index given in the "position" argument. Cancel closes the dialog
 * without any callback.
 */
package secret.hide.calculator;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ChoiceDialogFragment extends DialogFragment {
    ChoiceListener listener;
    String[] options = {"Close app", "Open another app", "Open website"};
    DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The item listener is null, so the choice is read from the list's checked row at OK
            // time; if nothing is checked this passes ListView.INVALID_POSITION (-1).
            listener.onChoiceSelected(((AlertDialog) dialog).getListView().getCheckedItemPosition());
        }
    };

    interface ChoiceListener {
        void onChoiceSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement ChoiceListener fails here, at attach time,
            // rather than later on OK.
            this.listener = (ChoiceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AlertPositiveListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null; a missing "position" key reads as 0, which preselects
        // "Close app".
        return new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(this.options, getArguments().getInt("position"), null).setPositiveButton(R.string.ok, this.choiceClickListener).setNegativeButton(R.string.cancel, null).create();
    }
}
