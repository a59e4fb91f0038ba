/*
 * Adds the premium account section to the settings page. Its text and button follow the login
 * state read from LoginFragment. The button logs out, or opens LoginActivity when nobody is signed
 * in. updateAccount runs when the view is created, right after a logout and on every resume.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * Settings plus the premium account: the signed-in email with a log-out button, or a log-in
 * button that opens the login screen.
 */
public class PremiumSettingsFragment extends SettingsFragment {
    private TextView mAccountText;
    private Button mAccountButton;

    public PremiumSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The base settings code never touches this section; only this subclass makes it visible.
        v.findViewById(R.id.settings_account_section).setVisibility(View.VISIBLE);
        mAccountText = (TextView) v.findViewById(R.id.settings_account_text);
        mAccountButton = (Button) v.findViewById(R.id.settings_account_button);
        mAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LoginFragment.isLoggedIn()) {
                    LoginFragment.logout();
                    // Logging out stays on this screen, so onResume will not follow and the labels
                    // are refreshed here.
                    updateAccount();
                } else {
                    startLogin();
                }
            }
        });
        updateAccount();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the login screen.
        updateAccount();
    }

    private void updateAccount() {
        // The fields are null until onCreateView has run, so there is nothing to update yet.
        if (mAccountText == null) {
            return;
        }
        if (LoginFragment.isLoggedIn()) {
            mAccountText.setText(getString(R.string.mainviews_signed_in_as, LoginFragment.getLoginEmail()));
            mAccountButton.setText(R.string.mainviews_log_out);
        } else {
            mAccountText.setText(R.string.mainviews_not_signed_in);
            mAccountButton.setText(R.string.mainviews_log_in);
        }
    }

    private void startLogin() {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        // The destination id comes from the app's string resources.
        i.putExtra(LoginActivity.DEST_ID, LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        // The background URL extra is added only when some parent implements
        // BackgroundUrlCallback; otherwise the login screen starts without it.
        BackgroundUrlCallback listener = FragmentUtils.getParent(this, BackgroundUrlCallback.class);
        if (listener != null) {
            i.putExtra("tv.wizzard.podcastapp.bg_url", listener.getBackgroundUrl());
        }
        startActivity(i);
    }
}
