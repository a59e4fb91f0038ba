/*
 * Shows a media item's video on a SurfaceView and hands the surface to the bound
 * MediaPlayerService while playback is running or preparing. The surface is taken back when it is
 * destroyed or the fragment pauses. Taps on the surface bring back the play and fullscreen
 * buttons, and each dynamic refresh fades them out once playback has run 2 seconds past the last
 * tap or playback event. The fullscreen button starts VideoFullscreenActivity and sets
 * mFullscreenTransition, which stops onPause from ending playback, as does a configuration change.
 * A layout listener on the parent container stops playback when the container collapses to zero
 * width.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;

public class VideoItemDetailFragment extends MediaItemDetailFragment implements SurfaceHolder.Callback {
    private static final String TAG = "VideoItemDetailFragment";
    /**
     * Time of the last tap, surface creation, playback start or scrub edge; it drives the 2 s
     * auto-hide of the buttons.
     */
    private long mTouchTime;
    /**
     * Read once by onPause to keep playback alive, then cleared there.
     */
    protected boolean mFullscreenTransition = false;
    protected SurfaceView mSurfaceView;
    protected FadeAnimator mFullscreenAnimator;

    protected ImageButton mFullscreen;
    private boolean isScrubbing;
    /**
     * True only between surfaceCreated and surfaceDestroyed, so refreshes hand the service a
     * surface that exists.
     */
    private boolean mSurfaceCreated = false;
    private View mContainer;
    private View.OnLayoutChangeListener mContainerLayoutListener;

    @Override
    protected int getLayoutResId() {
        Activity activity = getActivity();
        // Inside the catalog's main activity the fragment uses its multi-pane layout; any other
        // host gets the single-fragment layout.
        if(activity instanceof CatalogMainActivity)
            return R.layout.fragment_video_item_detail;
        else
            return R.layout.fragment_video_item_detail_singlefrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mSurfaceView = (SurfaceView) v.findViewById(R.id.video_surfaceView);
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        // Registers this fragment for the surface callbacks that decide when the service gains or
        // loses the surface.
        surfaceHolder.addCallback(this);
        mFullscreen = (ImageButton) v.findViewById(R.id.fullscreenButton);
        if(mFullscreen != null)
            mFullscreen.setVisibility(View.INVISIBLE);
        mFullscreenAnimator = new FadeAnimator(getActivity(), mFullscreen);
        if(mFullscreen != null) {
            mFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //start the fullscreen activity here
                    mFullscreenTransition = true;
                    Intent i = new Intent(getActivity(), VideoFullscreenActivity.class);
                    i.putExtra("tv.wizzard.podcastapp.list_element_id",mItem.getItemId());
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The surface view is paired by its transition name with a view of the
                        // same name in the started activity, for the shared-element animation.
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), mSurfaceView, mSurfaceView.getTransitionName());
                        getActivity().startActivity(i, options.toBundle());
                    } else{
                        startActivity(i);
                    }
                }
            });
        }

        // A width that drops to 0, or a first layout at 0 width, means the pane was hidden; after
        // 100 ms any playback is stopped and the surface released. Removed with the view.
        mContainer = container;
        container.addOnLayoutChangeListener(mContainerLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = (right - left);
                int oldWidth = (oldRight- oldLeft);
                // For example, bounds 0..720 becoming 0..0 give width 0 and old width 720; an
                // all-zero old rectangle matches the first-layout case.
                if(width == 0 && (oldWidth != 0 || (oldLeft == 0 && oldRight == 0))){
                    Handler handler = new Handler();
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            // Checked after the delay, so playback that already ended in the
                            // meantime is left alone.
                            if(isPlaying()) {
                                mMediaPlayerService.clearSurfaceView(mSurfaceView);
                                mMediaPlayerService.stop();
                            }

                        }
                    }, 100);
                }

            }
        });

        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap always shows the play button, shows the fullscreen button only during
                // playback, and restarts the 2 s hide timer.
                if(mPlayButtonAnimator != null){
                    mPlayButtonAnimator.fadeIn();
                }
                if(isPlaying() && mFullscreenAnimator != null) {
                    mFullscreenAnimator.fadeIn();
                }
                mTouchTime = System.currentTimeMillis();
            }
        });

        if(mNotesButton != null) mNotesButton.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the add in onCreateView; the container is the parent passed in, not part of
        // this fragment's own view.
        mContainer.removeOnLayoutChangeListener(mContainerLayoutListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // During playback the surface is always released, but playback is stopped only on a real
        // pause, not on rotation or a move to or from fullscreen.
        if(isPlaying()) {
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
            if(!getActivity().isChangingConfigurations() && !mFullscreenTransition){
                mMediaPlayerService.stop();
            }
        }
        // Reset so that a later ordinary pause stops playback again.
        mFullscreenTransition = false;
    }

    @Override
    public void onMediaPlayerConnected(MediaPlayerService serv) {
        super.onMediaPlayerConnected(serv);
        // With nothing playing, the item's image is shown in place of the video.
        if(!isPlaying() && mImageView != null)
            mImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Called from surfaceCreated, serviceBound and every dynamic refresh, so whichever of surface
     * and service arrives last completes the hand-off; the state check keeps an idle service from
     * receiving it.
     */
    protected void setSurfaceView() {
        // The surface has probably been created, so let's give it
        // to the MediaPlayer.
        if ((isPlaying() || isPreparing()) && mMediaPlayerService != null) {
            mMediaPlayerService.setSurfaceView(mSurfaceView);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setSurfaceView();
        mTouchTime = System.currentTimeMillis();
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG,"SurfaceDestroyed");
        // Cleared before release so that later refreshes stop handing a dead surface to the
        // service.
        mSurfaceCreated = false;
        // The surface has been destroyed, now tell the MediaPlayer
        // to release it.
        if (mMediaPlayerService != null) {
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
        }
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();
        // Covers a service that binds after the surface already exists.
        if(mSurfaceCreated)
            setSurfaceView();
    }

    @Override
    protected void playbackInitiated() {

    }

    @Override
    protected void playbackStarted() {
        // Hides the image so the video shows, and restarts the hide timer so the controls stay for
        // 2 s after playback begins.
        if(mImageView != null)
            mImageView.setVisibility(View.INVISIBLE);
        mTouchTime = System.currentTimeMillis();
    }

    @Override
    protected void playbackStopped() {
        // A fade-out in progress is cut short and the play button is forced visible so the user
        // can resume; the fullscreen button fades because it belongs to playback.
        if(mPlayButtonAnimator != null && mPlayButtonAnimator.isFadingOut() ){
            mPlayButtonAnimator.stopCurrentAnimation();
            mPlayButton.setVisibility(View.VISIBLE);
        }
        if(mFullscreenAnimator != null) mFullscreenAnimator.fadeOut();
    }

    @Override
    protected void onStartScrub() {
        // Scrubbing pins the play button visible; isScrubbing then keeps updateDynamicWidgets from
        // fading it.
        if(mPlayButtonAnimator != null)
            mPlayButtonAnimator.stopCurrentAnimation();
        mPlayButton.setVisibility(View.VISIBLE);

        isScrubbing = true;
        mTouchTime = System.currentTimeMillis();
    }

    @Override
    protected void onEndScrub() {
        isScrubbing = false;
        mTouchTime = System.currentTimeMillis();
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();
        // Retried on each refresh because playback can enter the playing or preparing state after
        // the surface was created.
        if(mSurfaceCreated)
            setSurfaceView();
        if(isScrubbing){
            mPlayButton.setVisibility(View.VISIBLE);
            mFullscreen.setVisibility(View.VISIBLE);
        }
        if(isPlaying() && !isScrubbing) {
            // With the last tap at t, a refresh at t+1500 ms fades the fullscreen button in, and
            // one at t+2100 ms fades both buttons out.
            if((System.currentTimeMillis() - mTouchTime) > 2000) {
                if(mPlayButtonAnimator != null)
                    mPlayButtonAnimator.fadeOut();
                if(mFullscreenAnimator != null)
                    mFullscreenAnimator.fadeOut();
            } else {
                if(mFullscreenAnimator != null) mFullscreenAnimator.fadeIn();
            }
        }
    }
}
