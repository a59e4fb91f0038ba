package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * User object of the phone's pager page that holds the episodes, favorites and downloads lists.
 * When a ListDescriptor of one of those lists is mapped to the page, it remembers which list to
 * show and the descriptor to restore it from.
 */
public class ListPagerDescriptor implements Parcelable, MainMenuManager.pageDescriptorCallback {

    /**
     * -1 until a list descriptor has been matched; it is parcelled as is.
     */
    private int mLastSelectedListType = -1;
    private ListDescriptor mListDescriptor;

    public ListPagerDescriptor() {
    }

    /**
     * -1 when no list was recorded.
     */
    public int getLastSelectedListType() {
        return mLastSelectedListType;
    }

    public ListDescriptor getListDescriptor() {
        return mListDescriptor;
    }

    @Override
    public boolean isPageForDescriptor(Object pageDescriptor) {
        // Matching has a side effect: it records the list's type and descriptor, so the last list
        // mapped to this page is the one restored. Non-matching descriptors leave the recorded
        // state unchanged.
        if (pageDescriptor instanceof ListDescriptor) {
            ListDescriptor listDescriptor = (ListDescriptor) pageDescriptor;
            int type = listDescriptor.getType();
            if (type == LibsynListDescriptor.TYPE_EPISODES || type == LibsynListDescriptor.TYPE_FAVORITES
                    || type == LibsynListDescriptor.TYPE_DOWNLOADS) {
                mLastSelectedListType = type;
                mListDescriptor = listDescriptor;
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: the type int first, then the
        // descriptor.
        dest.writeInt(mLastSelectedListType);
        dest.writeParcelable(mListDescriptor, flags);
    }

    private ListPagerDescriptor(Parcel in) {
        mLastSelectedListType = in.readInt();
        mListDescriptor = in.readParcelable(ListDescriptor.class.getClassLoader());
    }

    public static final Parcelable.Creator<ListPagerDescriptor> CREATOR = new Parcelable.Creator<ListPagerDescriptor>() {
        @Override
        public ListPagerDescriptor createFromParcel(Parcel in) {
            return new ListPagerDescriptor(in);
        }

        @Override
        public ListPagerDescriptor[] newArray(int size) {
            return new ListPagerDescriptor[size];
        }
    };
}
