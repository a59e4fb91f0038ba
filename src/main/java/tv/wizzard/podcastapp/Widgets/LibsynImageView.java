package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * An ImageView that loads its picture from a URL with Picasso.
 */
public class LibsynImageView extends ImageView {

    public LibsynImageView(Context context) {
        super(context);
    }

    public LibsynImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibsynImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads url into this view. A null or empty url shows only the placeholder. A width and height
     * above 0 resize (center-cropped); 0 keeps the original size. A resource of 0 means none.
     */
    public void imageLoadUrl(Context context, String url, int width, int height, int placeholderRes, int errorRes) {
        // Picasso rejects an empty path, but treats null as no image and shows only the
        // placeholder.
        RequestCreator request = Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url);
        if (placeholderRes != 0) {
            request.placeholder(placeholderRes);
        }
        if (errorRes != 0) {
            request.error(errorRes);
        }
        // Both sizes are required, because Picasso's centerCrop needs a resize.
        if (width > 0 && height > 0) {
            request.resize(width, height).centerCrop();
        }
        request.into(this);
    }
}
