/*
 * Lists the alerts of the current show: the base fragment takes its loader from getCursorLoader
 * and its adapter from getCursorAdapter, and each row shows an alert's title and release text.
 * setSecondaryViews hands the base class the detail fragment factory and detail activity classes.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.AlertDatabase;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AlertDetailFragmentFactory;
import tv.wizzard.podcastapp.Views.AlertItemDetailActivity;

/**
 * The show's alerts (inbox). A tapped alert opens its linked episode or its web page.
 */
public class AlertListMainFragment extends ListMainFragment {

    public AlertListMainFragment() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_simple_list_main;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = AlertDetailFragmentFactory.class;
        secondaryActivityClass = AlertItemDetailActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list reloads on this broadcast action, so alerts written by a database update appear
        // without reopening the page.
        reloadOnBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
    }

    @Override
    protected Loader<Cursor> getCursorLoader() {
        // getShowDestId is read once, when the loader is built, so that loader keeps querying the
        // same show.
        return new AlertListCursorLoader(getActivity(), getShowDestId());
    }

    @Override
    protected LibsynCursorAdapter getCursorAdapter(Cursor cursor) {
        return new AlertCursorAdapter(getActivity(), cursor);
    }

    /**
     * Only supplies the query; the base loader counts the cursor off the main thread and closes
     * every cursor it replaces.
     */
    private static class AlertListCursorLoader extends SQLiteCursorLoader {
        private long mDestId;

        AlertListCursorLoader(Context context, long destId) {
            super(context);
            mDestId = destId;
        }

        @Override
        protected Cursor loadCursor() {
            return PodcastAppDatabaseHelper.get().queryAlerts(mDestId);
        }
    }

    private static class AlertCursorAdapter extends RowCursorAdapter {
        AlertCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        protected Object objectFromCursor(Cursor cursor) {
            // The cast requires queryAlerts to return an AlertsCursor; any other cursor type would
            // throw ClassCastException here.
            return ((AlertDatabase.AlertsCursor) cursor).getAlert();
        }

        @Override
        protected void bindRow(View view, Object elem) {
            Alert alert = (Alert) elem;
            ((TextView) view.findViewById(R.id.row_title)).setText(alert.getTitle());
            TextView detail = (TextView) view.findViewById(R.id.row_detail);
            // An empty release value hides the detail line rather than leaving a blank gap. Both
            // branches set the visibility, so a view that was bound before keeps nothing from its
            // earlier row.
            if (Utils.empty(alert.getReleased())) {
                detail.setVisibility(View.GONE);
            } else {
                detail.setText(alert.getReleased());
                detail.setVisibility(View.VISIBLE);
            }
        }
    }
}
