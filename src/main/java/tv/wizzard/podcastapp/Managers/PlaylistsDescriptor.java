/*
 * Gives the playlists page a descriptor of type TYPE_PLAYLISTS; its parcelling and page matching
 * come from PageListDescriptor.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Descriptor of the playlists page.
 */
public class PlaylistsDescriptor extends PageListDescriptor {

    public PlaylistsDescriptor() {
        super(TYPE_PLAYLISTS);
    }

    private PlaylistsDescriptor(Parcel in) {
        // The type is read back from the parcel here, not set to TYPE_PLAYLISTS.
        super(in);
    }

    public static final Parcelable.Creator<PlaylistsDescriptor> CREATOR = new Parcelable.Creator<PlaylistsDescriptor>() {
        @Override
        public PlaylistsDescriptor createFromParcel(Parcel in) {
            return new PlaylistsDescriptor(in);
        }

        @Override
        public PlaylistsDescriptor[] newArray(int size) {
            return new PlaylistsDescriptor[size];
        }
    };
}
