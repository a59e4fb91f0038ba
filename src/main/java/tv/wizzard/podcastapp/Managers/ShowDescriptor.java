/*
 * Carries a single show id as a Parcelable; the id is fixed at construction and can't be changed.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names the show whose extras, share or contact page a menu entry opens.
 */
public class ShowDescriptor implements Parcelable {

    private final long mDestId;

    public ShowDescriptor(long destId) {
        mDestId = destId;
    }

    public long getDestId() {
        return mDestId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is the only value parcelled, so createFromParcel can pass readLong() straight to
        // the public constructor without a private parcel constructor.
        dest.writeLong(mDestId);
    }

    public static final Parcelable.Creator<ShowDescriptor> CREATOR = new Parcelable.Creator<ShowDescriptor>() {
        @Override
        public ShowDescriptor createFromParcel(Parcel in) {
            return new ShowDescriptor(in.readLong());
        }

        @Override
        public ShowDescriptor[] newArray(int size) {
            return new ShowDescriptor[size];
        }
    };
}
