/*
 * onCreate inflates the layout from getLayoutResId, which subclasses can override, and adds the
 * subclass's fragment. Only when that layout has the now-playing container does it attach a
 * NowPlayingFragment and tell it when the sliding panel is fully expanded. Each optional view is
 * looked up and skipped when absent, so layouts without the panel or background still work.
 * getBackgroundUrl serves both the background load here and the MainFragment.BackgroundUrlCallback
 * interface.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * Hosts the one fragment a subclass creates in R.id.fragmentContainer. The default layout also has
 * the sliding now-playing panel and a background image taken from the "bg_url" extra.
 */
public abstract class SingleFragmentActivity extends LibsynActionBarActivity implements MainFragment.BackgroundUrlCallback {
    private static final String TAG = "SingleFragmentActivity";
    public static final String EXTRA_BG_URL = "tv.wizzard.podcastapp.bg_url";

    /**
     * Called only when R.id.fragmentContainer holds no fragment yet.
     */
    protected abstract Fragment createFragment();

    /**
     * An overriding layout must still contain fragmentContainer. The panel and background ids in
     * it are optional.
     */
    protected int getLayoutResId() {
        return R.layout.activity_single_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        FragmentManager fm = getSupportFragmentManager();
        // After a recreate the manager has restored the fragment already.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            // Subclasses may have nothing to show (for example an id of 0), so null is not added.
            Fragment fragment = createFragment();
            if (fragment != null) {
                fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
            }
        }

        if (findViewById(R.id.nowPlayingContainerSingle) != null) {
            // After a recreate the restored player gets the new layout's slide listener.
            Fragment playing = fm.findFragmentById(R.id.nowPlayingContainerSingle);
            // The cast assumes that whatever sits in this container is a NowPlayingFragment.
            final NowPlayingFragment nowPlayingFragment = (playing == null) ? new NowPlayingFragment() : (NowPlayingFragment) playing;
            if (playing == null) {
                // Added only once; on recreate the found instance is reused, so no second player
                // fragment is stacked in the container.
                fm.beginTransaction().add(R.id.nowPlayingContainerSingle, nowPlayingFragment).commit();
            }

            SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout_single);
            if (layout != null) {
                // Only the expanded event is forwarded. The other callbacks are required by the
                // interface and left empty.
                layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                    }

                    @Override
                    public void onPanelExpanded(View panel) {
                        // Calls the instance captured in this onCreate, which is why the restored
                        // fragment is looked up above rather than a new one being made.
                        nowPlayingFragment.expanded();
                    }

                    @Override
                    public void onPanelCollapsed(View panel) {
                    }

                    @Override
                    public void onPanelAnchored(View panel) {
                    }

                    @Override
                    public void onPanelHidden(View panel) {
                    }
                });
            }
        }

        LibsynImageView background = (LibsynImageView) findViewById(R.id.singleFragmentBackground);
        String bgUrl = getBackgroundUrl();
        // Skipped when the layout lacks the view or the extra is missing or empty.
        if (background != null && !Utils.empty(bgUrl)) {
            background.imageLoadUrl(this, bgUrl, 0, 0, 0, 0);
        }
    }

    @Override
    public String getBackgroundUrl() {
        // Null when the extra is absent.
        return getIntent().getStringExtra(EXTRA_BG_URL);
    }
}
