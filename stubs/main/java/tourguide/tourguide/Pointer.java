// Stand-in for TourGuide's Pointer: the dot drawn at the centre of the highlighted view.
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {
    /**
     * Fixed here; the library's Pointer has setColor.
     */
    int mColor = Color.WHITE;
}
