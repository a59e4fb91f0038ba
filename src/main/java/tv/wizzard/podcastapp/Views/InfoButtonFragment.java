/*
 * Base for pop-up content fragments. newInstance builds a subclass through its public no-argument
 * constructor and stores the episode id in the arguments. onCreate looks the episode up through
 * ItemManager. onCreateView inflates the subclass's layout, and subclasses find their views in it
 * after calling super.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;

/**
 * Content of an InfoButtonActivity pop-up for one episode; mItem is loaded in onCreate.
 */
public abstract class InfoButtonFragment extends LibsynFragment {
    private static final String TAG = "InfoButtonFragment";
    public static final String ARG_ITEM_ID = "tv.wizzard.podcastapp.info_item_id";

    protected Item mItem;

    /**
     * Any reflection failure, such as an abstract class or a missing public no-argument
     * constructor, is logged and returns null, so callers must handle null.
     */
    public static Fragment newInstance(Class<? extends InfoButtonFragment> cl, long itemId) {
        InfoButtonFragment fragment = null;
        try {
            fragment = cl.getConstructor().newInstance();
            Bundle args = new Bundle();
            args.putLong(ARG_ITEM_ID, itemId);
            fragment.setArguments(args);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return fragment;
    }

    protected abstract int getLayoutResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses such as NotesFragment check mItem for null before using it.
        mItem = ItemManager.get().getItem(getArguments().getLong(ARG_ITEM_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
