/*
 * Builds a show tile in code, with no layout file: an image view and a vertical text column
 * holding a title and a description. applyMode rearranges these for grid or list mode; it runs
 * once from init and again whenever setVerbose changes the mode. setShow fills the texts and loads
 * the image at the size of the current mode. A tap starts CatalogShowDetailActivity with the
 * show's dest id, and does nothing until a show has been set.
 */
package tv.wizzard.podcastapp.Widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;

/**
 * A show tile of the catalog: the show's image and title, and in verbose (list) mode also its
 * description beside the image. A tap opens the show's page.
 */
public class CatalogShowWidget extends LinearLayout {
    /**
     * Image sizes in dp, turned into pixels by dp(); 96 in grid mode and 72 in list mode.
     */
    private static final int GRID_IMAGE_DP = 96;
    private static final int LIST_IMAGE_DP = 72;

    private LibsynImageView mImageView;
    private LinearLayout mTextLayout;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private Show mShow;
    private boolean mVerbose;

    public CatalogShowWidget(Context context) {
        super(context);
        init(context);
    }

    public CatalogShowWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 4 dp of padding on every side.
        int pad = dp(4);
        setPadding(pad, pad, pad, pad);
        setClickable(true);
        setFocusable(true);

        mImageView = new LibsynImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The launcher icon shows until setShow loads the show's image.
        mImageView.setImageResource(R.drawable.ic_launcher);
        addView(mImageView);

        mTextLayout = new LinearLayout(context);
        mTextLayout.setOrientation(VERTICAL);
        addView(mTextLayout);

        mTitleView = new TextView(context);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTextLayout.addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDescriptionView = new TextView(context);
        mDescriptionView.setMaxLines(3);
        mDescriptionView.setEllipsize(TextUtils.TruncateAt.END);
        mTextLayout.addView(mDescriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // mVerbose starts false, so a new tile is laid out in grid mode.
        applyMode();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShow == null) {
                    return;
                }
                Intent i = new Intent(getContext(), CatalogShowDetailActivity.class);
                // The dest id is boxed into a Long extra.
                i.putExtra("tv.wizzard.podcastapp.show_destid", Long.valueOf(mShow.getDestId()));
                // A context that is not an Activity, such as the application context, needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity.
                if (!(getContext() instanceof Activity)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                getContext().startActivity(i);
            }
        });
    }

    /**
     * Verbose (list mode): a small image with the title and description beside it. Otherwise
     * (grid mode): a larger image with a one-line title under it.
     */
    public void setVerbose(boolean verbose) {
        // Setting the current mode again does no layout work.
        if (verbose != mVerbose) {
            mVerbose = verbose;
            applyMode();
        }
    }

    public void setShow(Show show) {
        mShow = show;
        mTitleView.setText(show.getTitle());
        mDescriptionView.setText(show.getDescription());
        // The image is loaded at the current mode's size, so call setVerbose before setShow. At
        // density 2 a list tile loads 144×144 px. Changing mode later resizes the view but not the
        // loaded image.
        int size = dp(mVerbose ? LIST_IMAGE_DP : GRID_IMAGE_DP);
        mImageView.imageLoadUrl(getContext(), show.getUrl(), size, size, R.drawable.ic_launcher, R.drawable.ic_launcher);
        // The title doubles as the content description for accessibility services.
        setContentDescription(show.getTitle());
    }

    private void applyMode() {
        int size = dp(mVerbose ? LIST_IMAGE_DP : GRID_IMAGE_DP);
        mImageView.setLayoutParams(new LayoutParams(size, size));
        if (mVerbose) {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 gives the text column all the width left beside the image.
            LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            textParams.leftMargin = dp(8);
            mTextLayout.setLayoutParams(textParams);
            mTitleView.setMaxLines(2);
            mTitleView.setGravity(Gravity.START);
            mDescriptionView.setVisibility(View.VISIBLE);
        } else {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            // In grid mode the text column is exactly as wide as the image, so the one-line title
            // ellipsizes at the image's width.
            mTextLayout.setLayoutParams(new LayoutParams(size, LayoutParams.WRAP_CONTENT));
            mTitleView.setMaxLines(1);
            mTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
            mDescriptionView.setVisibility(View.GONE);
        }
    }

    private int dp(int value) {
        // Truncates toward zero. For example, 4 dp at density 1.5 gives 6 px, and 8 dp at density
        // 0.75 gives 6 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
