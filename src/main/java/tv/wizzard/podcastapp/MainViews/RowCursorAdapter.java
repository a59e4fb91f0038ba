package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.R;

/**
 * Cursor adapter for the plain lists (alerts, item categories, playlists): one row_main_list row
 * per element, read from the typed cursor by the subclass.
 */
abstract class RowCursorAdapter extends LibsynCursorAdapter {

    RowCursorAdapter(Context context, Cursor cursor) {
        // Passes flag 0, so no observer-based requery is asked for.
        super(context, cursor, 0);
    }

    /**
     * The element at the cursor's current row.
     */
    protected abstract Object objectFromCursor(Cursor cursor);

    /**
     * Fills a row view for elem. It must set every view it relies on, since rows come back
     * recycled.
     */
    protected abstract void bindRow(View view, Object elem);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_main_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindRow(view, objectFromCursor(cursor));
    }

    @Override
    public Object getObjectAtPosition(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // getItem moves the cursor to the position; it is null when the adapter has no cursor, and
        // then so is the result.
        return cursor != null ? objectFromCursor(cursor) : null;
    }
}
