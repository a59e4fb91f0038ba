package tv.wizzard.podcastapp.Views;

import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;

/**
 * Detail page of a text episode: its notes are the content. Showing it marks the episode viewed;
 * the pager also builds the pages beside the shown one, with the visible hint off.
 */
public class TextItemDetailFragment extends ItemDetailFragment {
    private static final String TAG = "TextItemDetailFragment";

    public TextItemDetailFragment() {
        super();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_item_detail;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both hooks are needed. onResume covers a page that is already visible when it resumes,
        // and setUserVisibleHint a page swiped to while resumed.
        if (getUserVisibleHint()) {
            markViewed();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            markViewed();
        }
    }

    private void markViewed() {
        // An episode already played is not written again, so repeat visits cause no update.
        if (mItem != null && !mItem.isPlayed()) {
            mItem.setIsPlayed(true);
            ItemManager.get().updateItem(mItem);
        }
    }
}
