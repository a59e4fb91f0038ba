// Stand-in for TourGuide's ToolTip: the title, description, colour and side of one guide step's bubble.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;

public class ToolTip {
    String mTitle;
    String mDescription;
    int mBackgroundColor = Color.parseColor("#3498db");
    /**
     * Always white here, since this stub has no setTextColor() as the library's ToolTip does.
     */
    int mTextColor = Color.WHITE;
    int mGravity = Gravity.CENTER;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }
}
