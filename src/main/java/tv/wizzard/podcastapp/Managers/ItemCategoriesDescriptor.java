/*
 * Page descriptor for the list of the show's episode categories. The public constructor tags it
 * TYPE_CATEGORY_LIST, and CREATOR rebuilds it from a parcel through the superclass reader.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Descriptor of the page listing the show's episode categories.
 */
public class ItemCategoriesDescriptor extends PageListDescriptor {

    public ItemCategoriesDescriptor() {
        // Only the page type is set; the remaining fields keep their superclass defaults.
        super(TYPE_CATEGORY_LIST);
    }

    private ItemCategoriesDescriptor(Parcel in) {
        super(in);
    }

    /**
     * Required by Parcelable; both methods just delegate to the private parcel constructor or an
     * array allocation.
     */
    public static final Parcelable.Creator<ItemCategoriesDescriptor> CREATOR = new Parcelable.Creator<ItemCategoriesDescriptor>() {
        @Override
        public ItemCategoriesDescriptor createFromParcel(Parcel in) {
            return new ItemCategoriesDescriptor(in);
        }

        @Override
        public ItemCategoriesDescriptor[] newArray(int size) {
            return new ItemCategoriesDescriptor[size];
        }
    };
}
