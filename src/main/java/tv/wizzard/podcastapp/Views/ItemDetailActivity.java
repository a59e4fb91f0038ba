package tv.wizzard.podcastapp.Views;

import android.os.Parcelable;
import android.support.v4.app.Fragment;

/**
 * One episode's detail page, for the item id in the "list_element_id" extra; the optional
 * "list_descriptor" extra tells the page which list it was opened from.
 */
public class ItemDetailActivity extends SingleFragmentActivity {
    private static final String TAG = "ItemDetailActivity";

    @Override
    protected Fragment createFragment() {
        long itemId = 0;
        if (getIntent().hasExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID)) {
            // The extra is read as a Serializable and cast to Long, so it must be put as a long.
            // Without it the id stays 0.
            itemId = (Long) getIntent().getSerializableExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID);
        }

        // Null when the item is not in the database.
        ItemDetailFragment fragment = ItemDetailFragment.newInstance(itemId);
        if (fragment != null) {
            // Copied into the fragment's own arguments. It is null when the extra is absent.
            Parcelable descriptor = getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor");
            fragment.getArguments().putParcelable("tv.wizzard.podcastapp.list_descriptor", descriptor);
        }
        return fragment;
    }
}
