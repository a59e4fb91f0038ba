package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base support fragment. mVisible says whether this fragment is the shown one: true for a new
 * fragment, false for one that was hidden when its state was saved, and it follows later
 * hide/show changes.
 */
public class LibsynFragment extends Fragment {
    private static final String STATE_HIDDEN = "tv.wizzard.podcastapp.fragment_hidden";

    protected boolean mVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // mVisible is restored before super.onCreate, so it already holds for everything that
            // runs after this point.
            mVisible = !savedInstanceState.getBoolean(STATE_HIDDEN, false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        mVisible = !hidden;
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved from isHidden(), so a page that was hidden comes back with mVisible false.
        outState.putBoolean(STATE_HIDDEN, isHidden());
    }
}
