/*
 * Supplies the info-button activity with a notes fragment for the given item id.
 */
package tv.wizzard.podcastapp.Views;

import android.support.v4.app.Fragment;

public class NotesActivity extends InfoButtonActivity {

    @Override
    Fragment createInfoFragment(long itemId) {
        return InfoButtonFragment.newInstance(NotesFragment.class,itemId);
    }

}
