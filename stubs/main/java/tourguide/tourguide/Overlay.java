// Stand-in for TourGuide's Overlay: the dimmed layer with a hole over the highlighted view.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.animation.Animation;

/**
 * Lacks the library's setOnClickListener and disableClick.
 */
public class Overlay {
    public enum Style { Circle, Rectangle }

    int mBackgroundColor = Color.parseColor("#55000000");
    Style mStyle = Style.Circle;
    Animation mEnterAnimation;
    Animation mExitAnimation;

    public Overlay setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public Overlay setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public Overlay setEnterAnimation(Animation enterAnimation) {
        mEnterAnimation = enterAnimation;
        return this;
    }

    public Overlay setExitAnimation(Animation exitAnimation) {
        mExitAnimation = exitAnimation;
        return this;
    }
}
