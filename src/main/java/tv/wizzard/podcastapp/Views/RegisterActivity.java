/*
 * Hosts a RegisterFragment for the destination id passed as a string extra under DEST_ID.
 */
package tv.wizzard.podcastapp.Views;

import android.support.v4.app.Fragment;

public class RegisterActivity extends SingleFragmentActivity {
    public static String DEST_ID = "tv.wizzard.podcastapp.register_destId";

    @Override
    protected Fragment createFragment() {
        // The extra must hold a decimal number, or Long.valueOf throws NumberFormatException.
        String destId = getIntent().getStringExtra(DEST_ID);
        return RegisterFragment.newInstance(Long.valueOf(destId));
    }
}
