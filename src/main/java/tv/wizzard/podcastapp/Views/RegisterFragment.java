/*
 * The email field is prefilled from LoginFragment's stored login email. Register validates the
 * address against Android's email pattern, sends it with the show id through MobileBackend, and
 * shows a confirmation. Dismissing that confirmation finishes the host activity, and Cancel
 * finishes it directly. The show id comes only from the newInstance arguments.
 */
package tv.wizzard.podcastapp.Views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Asks the backend to send premium registration instructions for one show to an email address,
 * confirms it and closes.
 */
public class RegisterFragment extends LibsynFragment {
    private static final String TAG = "RegisterFragment";
    private static final String ARG_DEST_ID = "tv.wizzard.podcastapp.register_destId";

    /**
     * Stored in the arguments so it survives a re-creation; the click handler reads it back at tap
     * time.
     */
    public static Fragment newInstance(long destId) {
        Bundle args = new Bundle();
        args.putLong(ARG_DEST_ID, destId);
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        final EditText emailField = (EditText) v.findViewById(R.id.registerEmail);
        // The field stays empty when no login email is stored.
        String email = LoginFragment.getLoginEmail();
        if (!Utils.empty(email)) {
            emailField.setText(email);
        }

        Button register = (Button) v.findViewById(R.id.registerButton);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so surrounding spaces do not fail the pattern. An invalid address only
                // sets the field's error and sends nothing.
                String address = emailField.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    emailField.setError(getResources().getString(R.string.views_register_invalid_email));
                    return;
                }

                // Sent as a decimal string: for example, 42 becomes "42".
                long destId = getArguments().getLong(ARG_DEST_ID);
                Log.d(TAG, "Registration for show " + destId);
                // Sends in the background.
                new MobileBackend().sendRegistration(address, destId + "");

                // Confirmed on this screen, which closes once it is dismissed.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Registration Requested")
                        .setMessage("Please check " + address + " for registration email.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Any dismissal finishes the activity, whether by OK, Back or a
                                // tap outside, so one request ends the screen.
                                getActivity().finish();
                            }
                        })
                        .show();
            }
        });

        // Cancel sends nothing.
        Button cancel = (Button) v.findViewById(R.id.registerCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        return v;
    }
}
