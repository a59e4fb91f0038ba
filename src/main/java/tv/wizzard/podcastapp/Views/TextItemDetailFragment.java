package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;

/**
 * Detail page of a text episode: its notes are the content. Opening it marks the episode viewed.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mItem != null && !mItem.isPlayed()) {
            mItem.setIsPlayed(true);
            ItemManager.get().updateItem(mItem);
        }
    }
}
