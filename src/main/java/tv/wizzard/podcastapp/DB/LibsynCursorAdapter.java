package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

/**
 * Cursor adapter of the list screens. Each row stands for a BaseDBElem, which lets the list find a
 * row by the element's libsyn id.
 */
public abstract class LibsynCursorAdapter extends CursorAdapter {

    public LibsynCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    /**
     * The element shown at an adapter position (the cursor is moved there).
     */
    public abstract Object getObjectAtPosition(int position);

    /**
     * Swaps in a reloaded cursor and closes the old one.
     */
    public void refill(Cursor cursor) {
        changeCursor(cursor);
    }

    /**
     * Lists that can be edited (reordered, rows removed) show their edit controls while enabled;
     * other lists have none.
     */
    public void setEditMode(boolean enable) {
    }

    /**
     * The view of a row that a shared-element transition starts from, or null for none.
     */
    public View extractTransitionViewFromView(View view) {
        return null;
    }

    /**
     * The adapter position of the element with the libsyn id, or -1 when it is not in the list.
     */
    public int getPositionWithLibsynId(long libsynId) {
        // Linear scan over every row. getCount is 0 when there is no cursor, so an empty or
        // missing cursor gives -1. The cursor is left at the last row checked.
        for (int position = 0; position < getCount(); position++) {
            // Rows must be BaseDBElem or the cast throws; null rows are skipped.
            BaseDBElem elem = (BaseDBElem) getObjectAtPosition(position);
            if (elem != null && elem.getLibsynId() == libsynId) {
                return position;
            }
        }
        return -1;
    }
}
