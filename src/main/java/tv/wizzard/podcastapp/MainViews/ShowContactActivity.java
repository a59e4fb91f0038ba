/*
 * Hosts a ShowContactFragment on its own screen and titles it after super.onCreate. The fragment
 * is built through ShowFragmentHelper from the destination id in the intent.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

/**
 * The contact page of one show (long extra "tv.wizzard.android.dest_id") outside the drawer.
 */
public class ShowContactActivity extends SingleFragmentActivity {
    public static final String EXTRA_DEST_ID = "tv.wizzard.android.dest_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_contact_view);
    }

    @Override
    protected Fragment createFragment() {
        // A missing extra gives id 0, which is still wrapped in a ShowDescriptor, so the fragment
        // looks up show 0 instead of falling back to the app's contact rows.
        return ShowFragmentHelper.newShowFragment(ShowContactFragment.class, getIntent().getLongExtra(EXTRA_DEST_ID, 0));
    }
}
