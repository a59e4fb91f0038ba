/*
 * Hosts a login fragment built from the intent's destination id and background URL, and stores in
 * a boolean preference whether the activity is between onStart and onStop.
 */
package tv.wizzard.podcastapp.Views;

import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.Utils.Utils;

public class LoginActivity extends SingleFragmentActivity
{
    public static String DEST_ID = "tv.wizzard.podcastapp.login_destId";

    @Override
    protected Fragment createFragment() {
        String destId = getIntent().getStringExtra(DEST_ID);
        String bgUrl = getIntent().getStringExtra("tv.wizzard.podcastapp.bg_url");
        long id = 0;
        // A missing or empty id leaves 0; any other value must parse as a long.
        if (!Utils.empty(destId))
            id = Long.valueOf(destId);

        return LoginFragment.newInstance(id, bgUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.saveBooleanPreference(true, "LoginActivityRunning");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.saveBooleanPreference(false, "LoginActivityRunning");
    }
}
