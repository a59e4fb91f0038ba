// Stand-in for support-v4's DialogFragment: a support Fragment whose host (a platform DialogFragment) shows its dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    public DialogFragment() {
    }

    public void show(FragmentManager manager, String tag) {
        // This shows the platform host through the wrapped platform manager, while support-v4
        // commits its own transaction.
        mHost.show(manager.mFm, tag);
    }

    public void dismiss() {
        mHost.dismiss();
    }

    public Dialog getDialog() {
        return mHost.getDialog();
    }

    public void setCancelable(boolean cancelable) {
        mHost.setCancelable(cancelable);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mHost.superCreateDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mHost.superCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mHost.superDismiss(dialog);
    }
}
