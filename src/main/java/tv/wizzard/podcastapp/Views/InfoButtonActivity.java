/*
 * onCreate positions the pop-up, wires the backdrop tap to finish and adds the subclass's content
 * fragment. zoomImageFromThumb and the expanded image's click listener share two fields.
 * mCurrentAnimator is the running animation, which each new animation cancels first. mZoomedThumb
 * is set from the start of a zoom until its shrink finishes, and onBackPressed checks it.
 * imageRestored is the subclass hook that runs after each shrink completes.
 */
package tv.wizzard.podcastapp.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.R;

/**
 * A floating pop-up laid over the view that opened it (its screen rectangle comes in the
 * floating_* extras); a tap outside the pop-up closes it. An image inside can be zoomed to the
 * whole window and back.
 */
public abstract class InfoButtonActivity extends LibsynActionBarActivity {
    private static final String TAG = "InfoButtonActivity";
    public static final String EXTRA_INFO_ITEM_ID = "tv.wizzard.podcastapp.info_item_id";
    public static final String EXTRA_FLOATING_LEFT = "tv.wizzard.podcastapp.floating_left";
    public static final String EXTRA_FLOATING_TOP = "tv.wizzard.podcastapp.floating_top";
    public static final String EXTRA_FLOATING_WIDTH = "tv.wizzard.podcastapp.floating_width";
    public static final String EXTRA_FLOATING_HEIGHT = "tv.wizzard.podcastapp.floating_height";
    private static final int ZOOM_DURATION = 300;

    /**
     * Null when idle. Both animation listeners clear it on end or cancel, so a later call only
     * cancels a live animation.
     */
    private Animator mCurrentAnimator;
    /**
     * Non-null while an image is zoomed or still shrinking; Back shrinks it instead of closing.
     */
    private View mZoomedThumb;

    /**
     * Receives the info_item_id extra, or 0 when it is absent. A null result leaves the container
     * empty.
     */
    abstract Fragment createInfoFragment(long itemId);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_button);

        // The pop-up takes the place and size of the view it was opened from; without a size it
        // fills the window.
        View floating = findViewById(R.id.infoFloatingContainer);
        // Both values must be positive: for example, width 400 with height 0 keeps the layout's
        // own params. The new params replace the XML ones, so any RelativeLayout rules set there
        // are dropped.
        int width = getIntent().getIntExtra(EXTRA_FLOATING_WIDTH, 0);
        int height = getIntent().getIntExtra(EXTRA_FLOATING_HEIGHT, 0);
        if (width > 0 && height > 0) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.leftMargin = getIntent().getIntExtra(EXTRA_FLOATING_LEFT, 0);
            lp.topMargin = getIntent().getIntExtra(EXTRA_FLOATING_TOP, 0);
            floating.setLayoutParams(lp);
        }

        // A tap that reaches the backdrop container closes the pop-up through finish(), which also
        // applies the fade-out.
        findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // After a recreate the fragment manager has already restored the content fragment, so a
        // second one is not stacked on it.
        if (fm.findFragmentById(R.id.infoFragmentContainer) == null) {
            Fragment fragment = createInfoFragment(getIntent().getLongExtra(EXTRA_INFO_ITEM_ID, 0));
            if (fragment != null) {
                fm.beginTransaction().add(R.id.infoFragmentContainer, fragment).commit();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation and a fade-out exit, for every close that goes through this finish(),
        // such as the backdrop tap.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back first shrinks a zoomed image.
        View expanded = findViewById(R.id.expanded_image);
        if (mZoomedThumb != null && expanded != null) {
            // performClick runs the expanded image's shrink listener, so Back and a tap share one
            // restore path.
            expanded.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Grows R.id.expanded_image from the thumbnail's bounds to the whole window, showing the
     * thumbnail's drawable. A tap on the enlarged image shrinks it back and calls imageRestored().
     */
    protected void zoomImageFromThumb(final View thumbView) {
        // Cancelling a running shrink runs its restore before this zoom sets new state, so the old
        // thumb becomes visible again first.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        final ImageView expandedImageView = (ImageView) findViewById(R.id.expanded_image);
        // For a thumb that is not an ImageView, the expanded view keeps whatever drawable it had
        // before.
        if (thumbView instanceof ImageView) {
            expandedImageView.setImageDrawable(((ImageView) thumbView).getDrawable());
        }

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        // Both rects are in screen coordinates. Subtracting main_container's global offset makes
        // them relative to that container, which is what the X and Y animations below move in.
        thumbView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.main_container).getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Keep the aspect ratio: widen the start bounds to the final bounds' proportions, so the
        // image does not stretch while it grows.
        float startScale;
        // Example, portrait window 1080x1920 and thumb 100x100: 0.5625 is not above 1, so the else
        // branch runs. startScale is 100/1080, about 0.0926. startHeight is about 178, so top and
        // bottom each move out about 39. A zero height in either rect also takes the else branch.
        // A zero final width gives startScale 1 instead of dividing by zero.
        if (finalBounds.height() > 0 && startBounds.height() > 0
                && (float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            // Compound assignment narrows the float result back to int, so the edges move by whole
            // pixels.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = finalBounds.width() > 0 ? (float) startBounds.width() / finalBounds.width() : 1f;
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumb is hidden, not removed, so the shrink reveals it in place.
        thumbView.setAlpha(0f);
        mZoomedThumb = thumbView;
        expandedImageView.setVisibility(View.VISIBLE);
        // Pivot at the top-left corner so the scaled image's corner sits at X and Y, matching
        // startBounds.left and top.
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        // One startScale serves both axes because startBounds was reshaped to the final aspect
        // ratio.
        set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
        set.setDuration(ZOOM_DURATION);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored so the next zoom or the shrink can cancel it.
        mCurrentAnimator = set;

        final float startScaleFinal = startScale;
        // Each zoom replaces this listener, which captures that zoom's bounds, scale and thumb. A
        // shrink therefore always returns to the thumb it came from.
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentAnimator != null) {
                    // Cancelling the zoom fires its listener, which nulls mCurrentAnimator before
                    // the shrink replaces it.
                    mCurrentAnimator.cancel();
                }

                AnimatorSet set = new AnimatorSet();
                // Single-value animators start from the current property values, so a shrink that
                // interrupts the zoom reverses from wherever the zoom stopped.
                set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
                set.setDuration(ZOOM_DURATION);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    // cancel() fires onAnimationCancel and then onAnimationEnd, so mDone keeps
                    // restore to a single run.
                    private boolean mDone;

                    private void restore() {
                        if (mDone) {
                            return;
                        }
                        mDone = true;
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        // Cleared so a stale listener cannot shrink again; the next zoom installs
                        // its own.
                        expandedImageView.setOnClickListener(null);
                        mCurrentAnimator = null;
                        mZoomedThumb = null;
                        // Runs last, after the views and both fields are reset.
                        imageRestored();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        restore();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        restore();
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }

    /**
     * Called once a zoomed image is back in its thumbnail.
     */
    protected void imageRestored() {
    }
}
