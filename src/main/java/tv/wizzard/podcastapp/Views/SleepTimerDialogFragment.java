/*
 * newInstance stores the current setting under the same key that is later used for the result.
 * onCreateDialog preselects that setting in a single-choice list. A tap sends the tapped index
 * straight back to the target fragment and closes the dialog. Cancel and other dismissals send
 * nothing.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.wizzard.podcastapp.R;

/**
 * Picks the sleep timer setting. The choice index is MediaPlayerService's setting code (0 off,
 * 1-6 = 5/10/15/30/45/60 minutes, 7 end of track); it goes back to the target fragment's
 * onActivityResult as the int extra "tv.wizzard.podcastapp.sleepTime".
 */
public class SleepTimerDialogFragment extends DialogFragment {
    public static final String EXTRA_SLEEP_TIME = "tv.wizzard.podcastapp.sleepTime";

    public static SleepTimerDialogFragment newInstance(int currentSetting) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_SLEEP_TIME, currentSetting);
        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults to the first choice when the argument is missing.
        int current = getArguments().getInt(EXTRA_SLEEP_TIME, 0);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.views_sleep_dialog_title)
                .setSingleChoiceItems(R.array.views_sleep_choices, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // There is no OK button: a tap sends the result at once, even when it
                        // re-picks the current entry.
                        sendResult(which);
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void sendResult(int setting) {
        // Without a target fragment the choice is dropped silently.
        if (getTargetFragment() == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_SLEEP_TIME, setting);
        // Calls the target's onActivityResult directly, with its target request code and
        // RESULT_OK.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
