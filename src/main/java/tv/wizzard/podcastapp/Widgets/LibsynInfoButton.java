package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.R;

/**
 * A labelled icon button (icon from android:drawableTop, label from android:text) that is checked
 * or unchecked by a tap. Checked buttons draw their icon and label in the accent colour. A
 * CheckChangedCallback can refuse a tap's check change; the tap then only runs the callback.
 */
public class LibsynInfoButton extends CompoundButton {

    public interface CheckChangedCallback {
        /**
         * Called on a tap with the state the button would get. Return false to keep the state
         * (the click listener is then not called either).
         */
        boolean allowCheckChange(boolean isChecked);
    }

    private CheckChangedCallback mCheckChangedCallback;
    private boolean mOverrideClick;
    protected Item mItem;

    public LibsynInfoButton(Context context) {
        // Uses the borderless button style as the default look, whether or not attributes are
        // given.
        super(context, null, android.R.attr.borderlessButtonStyle);
        init();
    }

    public LibsynInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
        init();
    }

    private void init() {
        // Removes the check mark; the icon comes from the compound drawables instead.
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
        int accent = getResources().getColor(R.color.accent);
        // The checked entry must come first, because the empty state set matches every state.
        // getCurrentTextColor is still the style's colour here.
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{accent, getCurrentTextColor()}));
        // Tints the icon for the initial checked state.
        refreshIconTint();
    }

    public void setCheckChangedCallback(CheckChangedCallback callback) {
        mCheckChangedCallback = callback;
    }

    /**
     * The item this button acts on.
     */
    public void setItem(Item item) {
        mItem = item;
    }

    /**
     * Performs a tap without asking the CheckChangedCallback, e.g. after the user confirmed it.
     */
    public void overrideClick() {
        mOverrideClick = true;
        try {
            performClick();
        } finally {
            mOverrideClick = false;
        }
    }

    @Override
    public boolean performClick() {
        if (!mOverrideClick && mCheckChangedCallback != null
                && !mCheckChangedCallback.allowCheckChange(!isChecked())) {
            // Refused: no toggle and no click listener call.
            return false;
        }
        // Toggles first, so isChecked() already holds the new state in the click listener.
        return super.performClick();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        refreshIconTint();
    }

    private void refreshIconTint() {
        int accent = getResources().getColor(R.color.accent);
        for (Drawable d : getCompoundDrawables()) {
            if (d == null) {
                continue;
            }
            if (isChecked()) {
                // mutate keeps the tint off other views that share the same drawable state.
                d.mutate().setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
            } else {
                d.clearColorFilter();
            }
        }
    }
}
