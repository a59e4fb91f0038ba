package tv.wizzard.podcastapp.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Fades one view in and out. Repeated calls in the same direction are ignored, so callers may
 * call fadeIn()/fadeOut() on every update tick. A faded-out view ends INVISIBLE with its alpha
 * reset to 1, so a plain setVisibility(VISIBLE) shows it again. The view may be null (no-op).
 */
public class FadeAnimator {
    private final View mView;
    private final long mDuration;
    private ObjectAnimator mAnimator;
    private boolean mFadingIn;
    private boolean mFadingOut;

    public FadeAnimator(Context context, View view) {
        mView = view;
        // The platform's medium animation time, in milliseconds.
        mDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    public void fadeIn() {
        if ((mView == null) || mFadingIn)
            return;
        // Already fully shown and not fading out: nothing to do. A fade-out in progress is
        // reversed from its current alpha.
        if (!mFadingOut && (mView.getVisibility() == View.VISIBLE) && (mView.getAlpha() == 1f))
            return;

        cancel();
        // A hidden view starts from transparent; a visible one fades up from its current alpha.
        if (mView.getVisibility() != View.VISIBLE) {
            mView.setAlpha(0f);
            mView.setVisibility(View.VISIBLE);
        }
        mFadingIn = true;
        start(1f, new AnimatorListenerAdapter() {
            // onAnimationEnd also runs after a cancel; this flag keeps it from clearing flags that
            // a newer fade has already set.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled)
                    mFadingIn = false;
            }
        });
    }

    public void fadeOut() {
        // An already hidden view has nothing to fade out.
        if ((mView == null) || mFadingOut || (mView.getVisibility() != View.VISIBLE))
            return;

        cancel();
        mFadingOut = true;
        start(0f, new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    mFadingOut = false;
                    mView.setVisibility(View.INVISIBLE);
                    mView.setAlpha(1f);
                }
            }
        });
    }

    public boolean isFadingOut() {
        return mFadingOut;
    }

    /**
     * Stops a running fade where it is and restores full opacity; the visibility is left as it is.
     */
    public void stopCurrentAnimation() {
        if (mView == null)
            return;
        cancel();
        mView.setAlpha(1f);
    }

    private void start(float toAlpha, AnimatorListenerAdapter listener) {
        // Starts from the current alpha, so an interrupted fade carries on without a jump.
        mAnimator = ObjectAnimator.ofFloat(mView, "alpha", mView.getAlpha(), toAlpha);
        mAnimator.setDuration(mDuration);
        mAnimator.addListener(listener);
        mAnimator.start();
    }

    private void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Cleared here because the listeners of canceled fades leave the flags alone.
        mFadingIn = false;
        mFadingOut = false;
    }
}
