// Stand-in for TourGuide's Sequence: guide steps played one after another by a parent TourGuide.
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sequence {
    /**
     * Only Overlay exists here, while the library also offers OverlayListener, where a listener
     * set on the overlay moves the sequence on.
     */
    public enum ContinueMethod { Overlay }

    final List<TourGuide> mTourGuides;
    final Overlay mDefaultOverlay;
    final Pointer mDefaultPointer;
    final ContinueMethod mContinueMethod;

    private Sequence(SequenceBuilder builder) {
        mTourGuides = new ArrayList<TourGuide>(builder.mTourGuides);
        mDefaultOverlay = builder.mDefaultOverlay;
        mDefaultPointer = builder.mDefaultPointer;
        mContinueMethod = builder.mContinueMethod;
    }

    public static class SequenceBuilder {
        private final List<TourGuide> mTourGuides = new ArrayList<TourGuide>();
        private Overlay mDefaultOverlay;
        private Pointer mDefaultPointer;
        private ContinueMethod mContinueMethod = ContinueMethod.Overlay;

        public SequenceBuilder add(TourGuide... tourGuides) {
            mTourGuides.addAll(Arrays.asList(tourGuides));
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            mDefaultOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            mDefaultPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            mContinueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
