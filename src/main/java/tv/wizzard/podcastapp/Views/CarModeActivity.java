/*
 * Runs car mode in a layout without the now-playing fragment, for the item id in the intent. The
 * fragment reports lock changes through carModeToggled. Unless car mode is locked, a configuration
 * change closes the activity. Unlocking while in portrait closes it at once.
 */
package tv.wizzard.podcastapp.Views;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.R;

public class CarModeActivity extends SingleFragmentActivity implements CarModeFragment.CarModeToggleCallback {
    private static final String TAG = "CarModeActivity";
    /**
     * Starts unlocked, so configuration changes close the activity until the fragment reports a
     * lock.
     */
    private boolean mCarModeLocked = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_no_now_playing_fragment;
    }

    @Override
    protected Fragment createFragment() {
        long itemId = 0;

        if(getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id")) {
            itemId = (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id");
        }

        return CarModeFragment.newInstance(itemId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(!mCarModeLocked) {
            finish();
        }
    }

    @Override
    public void carModeToggled(boolean locked) {
        mCarModeLocked = locked;

        // Closes only when unlocking in portrait; unlocking in landscape keeps the screen open.
        if(!mCarModeLocked && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            finish();
        }
    }
}
