/*
 * Page descriptor for the alerts page. The public constructor tags it TYPE_ALERTS, and CREATOR
 * rebuilds it from a parcel through the private parcel constructor.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Descriptor of the alerts page.
 */
public class AlertsDescriptor extends PageListDescriptor {

    public AlertsDescriptor() {
        // Only the page type is set; every other field keeps its superclass default.
        super(TYPE_ALERTS);
    }

    private AlertsDescriptor(Parcel in) {
        // The superclass reads all fields, so the parcel layout is the superclass's.
        super(in);
    }

    public static final Parcelable.Creator<AlertsDescriptor> CREATOR = new Parcelable.Creator<AlertsDescriptor>() {
        @Override
        public AlertsDescriptor createFromParcel(Parcel in) {
            return new AlertsDescriptor(in);
        }

        @Override
        public AlertsDescriptor[] newArray(int size) {
            return new AlertsDescriptor[size];
        }
    };
}
