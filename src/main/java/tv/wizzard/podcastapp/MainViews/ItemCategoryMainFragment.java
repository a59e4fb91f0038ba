/*
 * Lists the show's episode categories as a ListMainFragment page. CategoryCursorLoader queries
 * them through ItemCategoryManager, and CategoryCursorAdapter turns each cursor row into an
 * ItemCategory and binds its name and episode count. openElement starts CatalogMainActivity with a
 * new category ListDescriptor. The page's own descriptor remembers the last tapped category, so
 * ListMainFragment's first load selects that category again; because that reselection passes
 * forceActivity false, it opens nothing.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The show's episode categories with their episode counts. A tapped category opens its episodes
 * as a category list (type 5) in CatalogMainActivity.
 */
public class ItemCategoryMainFragment extends ListMainFragment {

    public ItemCategoryMainFragment() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_simple_list_main;
    }

    @Override
    protected void setSecondaryViews() {
        // With no secondary fragment class, a category always leaves this screen;
        // secondaryActivityClass is the Intent target in openElement.
        secondaryFragmentClass = null;
        secondaryActivityClass = CatalogMainActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both receivers stay registered until ListMainFragment.onDestroy, so these broadcasts
        // also arrive while the view is gone; reloadList then returns false and does nothing.
        reloadOnBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        reloadOnBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
    }

    @Override
    protected Loader<Cursor> getCursorLoader() {
        return new CategoryCursorLoader(getActivity());
    }

    @Override
    protected LibsynCursorAdapter getCursorAdapter(Cursor cursor) {
        return new CategoryCursorAdapter(getActivity(), cursor);
    }

    /**
     * A category list is a whole screen of its own, so it always opens as an activity; a mere
     * selection (forceActivity false) opens nothing.
     */
    @Override
    protected void openElement(int position, View transitionView, boolean forceActivity) {
        ItemCategory category = (ItemCategory) mAdapter.getObjectAtPosition(position);
        // Stored before the forceActivity check, so a reselection replayed by selectItemWithId
        // still updates the descriptor.
        mListDescriptor.setLastSelectedLibsynId(category.getId());
        if (!forceActivity) {
            return;
        }
        // The new descriptor carries getShowDestId, which is the app's own show when this page's
        // descriptor has no destId, plus the category id. The drawer position is read from the
        // preference NavigationDrawerFragment saves, or -1 if it was never saved.
        ListDescriptor listDescriptor = new ListDescriptor(LibsynListDescriptor.TYPE_CATEGORY, getShowDestId());
        listDescriptor.setItemCategoryId(category.getId());
        listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position", -1));
        Intent i = new Intent(getActivity(), secondaryActivityClass);
        i.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, listDescriptor);
        startActivity(i);
    }

    private static class CategoryCursorLoader extends SQLiteCursorLoader {
        CategoryCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // objectFromCursor casts this cursor to ItemCategoryDatabase.ItemCategoryCursor, so
            // queryItemCategories must return that cursor type.
            return ItemCategoryManager.get().queryItemCategories();
        }
    }

    private static class CategoryCursorAdapter extends RowCursorAdapter {
        CategoryCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        protected Object objectFromCursor(Cursor cursor) {
            return ((ItemCategoryDatabase.ItemCategoryCursor) cursor).getCategory();
        }

        @Override
        protected void bindRow(View view, Object elem) {
            ItemCategory category = (ItemCategory) elem;
            ((TextView) view.findViewById(R.id.row_title)).setText(category.getName());
            // Runs one count query for each bound row, on the binding thread. The count also picks
            // the plural form: 1 gives the singular string and 12 the plural one, each formatted
            // with the number.
            int count = ItemManager.get().getItemCategoryCount(category.getId());
            TextView detail = (TextView) view.findViewById(R.id.row_detail);
            detail.setText(view.getResources().getQuantityString(R.plurals.mainviews_episode_count, count, count));
            // Made visible on every bind, whatever state a reused row view was left in.
            detail.setVisibility(View.VISIBLE);
        }
    }
}
