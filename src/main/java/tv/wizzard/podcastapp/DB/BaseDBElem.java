package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * Common base of every element a list screen shows. getLibsynId() is the backend's id of the
 * element, which list adapters use to find a row again.
 */
public abstract class BaseDBElem {

    /**
     * Alert and Category return their row id here, so the same value keys both list rows and
     * database rows.
     */
    public abstract long getLibsynId();

    /**
     * Stores the element's 1-based position in the list the descriptor describes, for lists the
     * user can reorder.
     */
    public abstract void setDisplayOrder(int displayOrder, LibsynListDescriptor ld);
}
