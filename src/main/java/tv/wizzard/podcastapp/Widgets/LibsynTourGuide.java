package tv.wizzard.podcastapp.Widgets;

import android.app.Activity;

import tourguide.tourguide.TourGuide;

/**
 * A TourGuide that can tell whether its tour is still on screen.
 */
public class LibsynTourGuide extends TourGuide {

    public LibsynTourGuide(Activity activity) {
        super(activity);
    }

    /**
     * Like TourGuide.init, but builds a LibsynTourGuide.
     */
    public static LibsynTourGuide init(Activity activity) {
        // Returns the subclass, so callers reach tourGuideActive() without a cast.
        return new LibsynTourGuide(activity);
    }

    /**
     * True while a step of this guide's tour is showing.
     */
    public boolean tourGuideActive() {
        // Just the inherited isShowing() under this class's own name.
        return isShowing();
    }
}
