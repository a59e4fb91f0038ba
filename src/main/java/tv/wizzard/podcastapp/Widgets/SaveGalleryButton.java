package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.widget.Button;

import tv.wizzard.podcastapp.R;

/**
 * The "save to gallery" button shown under a zoomed bonus image.
 */
public class SaveGalleryButton extends Button {

    /**
     * There is no (Context, AttributeSet) constructor, so this button cannot be inflated from
     * layout XML.
     */
    public SaveGalleryButton(Context context) {
        super(context);
        setText(R.string.widget_save_gallery);
    }
}
