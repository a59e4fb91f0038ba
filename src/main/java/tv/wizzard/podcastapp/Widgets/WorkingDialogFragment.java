package tv.wizzard.podcastapp.Widgets;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import tv.wizzard.podcastapp.R;

/**
 * A "working" dialog with a spinner, shown while a sign-in or page load runs.
 */
public class WorkingDialogFragment extends DialogFragment {

    /**
     * The fragment manager needs this empty public constructor to recreate the dialog after a
     * configuration change.
     */
    public WorkingDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, because the running work reports no progress.
        dialog.setIndeterminate(true);
        dialog.setMessage(getActivity().getString(R.string.widget_working));
        // Back still cancels it, so a failed request cannot leave the screen blocked.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Shows a working dialog tagged tag over host, unless one with that tag is already there.
     */
    public static void startWorkingFragment(Fragment host, String tag) {
        FragmentManager fragmentManager = host.getFragmentManager();
        // A host that is not attached has no fragment manager. In that case nothing is shown.
        if (fragmentManager == null) {
            return;
        }
        // The tag check stops repeated starts from stacking several dialogs.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            new WorkingDialogFragment().show(fragmentManager, tag);
        }
    }

    /**
     * Dismisses the working dialog tagged tag. Returns true if one was showing.
     */
    public static boolean stopWorkingFragment(Fragment host, String tag) {
        FragmentManager fragmentManager = host.getFragmentManager();
        if (fragmentManager == null) {
            return false;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // instanceof also rejects null and any other fragment that uses the same tag, so only a
        // working dialog is dismissed.
        if (fragment instanceof WorkingDialogFragment) {
            ((WorkingDialogFragment) fragment).dismiss();
            return true;
        }
        return false;
    }
}
