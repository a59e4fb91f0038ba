/*
 * Shows an item's bonus content in an info-button activity and lets the user save a zoomed image
 * to the gallery. Zooming adds a bottom-centred save button on a white background, and
 * imageRestored removes it again. A tap checks WRITE_EXTERNAL_STORAGE and either saves at once or
 * asks for it with request code 1. onRequestPermissionsResult matches that code and saves once the
 * permission is granted. Results go out as SYSTEM_MESSAGE broadcasts with a title and message.
 */
package tv.wizzard.podcastapp.Views;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Widgets.SaveGalleryButton;

public class BonusActivity extends InfoButtonActivity {
    private ImageView mImageView;
    private RelativeLayout mMainContainer;
    private SaveGalleryButton mButton;

    @Override
    Fragment createInfoFragment(long itemId) {
        return InfoButtonFragment.newInstance(BonusFragment.class, itemId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, once the content view is in place; zoomImageFromThumb
        // and imageRestored both use it.
        mMainContainer = (RelativeLayout) findViewById(R.id.main_container);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change this activity receives closes it instead of rebuilding the zoom
        // state.
        finish();
    }

    private void postError() {
        LibsynBroadcast broadcast = new LibsynBroadcast(this);
        Bundle intentBundle = new Bundle();

        intentBundle.putString("title", "Error");
        intentBundle.putString("message", "Unable to save Image.");
        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
    }

    private boolean saveImage() {
        boolean result;
        // Assumes the expanded image holds a BitmapDrawable. insertImage returns the new entry's
        // URI string, or null when the insert fails.
        String imageInserted = MediaStore.Images.Media.insertImage(getContentResolver(), ((BitmapDrawable) mImageView.getDrawable()).getBitmap(), null, null);
        if (imageInserted != null) {
            Handler handler = new Handler();
            // The success message is posted 100 ms later, not sent at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LibsynBroadcast broadcast = new LibsynBroadcast(BonusActivity.this);
                    Bundle intentBundle = new Bundle();
                    intentBundle.putString("title", "Image Saved");
                    intentBundle.putString("message", "Image saved to Gallery");
                    broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
                }
            }, 100);
            result = true;
        } else {
            result = false;
        }

        return result;
    }



    @Override
    protected void zoomImageFromThumb(View thumbView) {
        super.zoomImageFromThumb(thumbView);

        mImageView = (ImageView)findViewById(R.id.expanded_image);

        mButton = new SaveGalleryButton(this);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mImageView != null) {
                    // With the permission missing, the request is made and the save waits for
                    // onRequestPermissionsResult.
                    int permissionCheck = ContextCompat.checkSelfPermission(BonusActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BonusActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        if(!saveImage()) {
                            postError();
                        }
                    }
                } else {
                    // A tap before the expanded image is found reports the same save error.
                    postError();
                }
            }
        });

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Leaves a 10-pixel gap below the button; setMargins takes pixels.
        buttonLayoutParams.setMargins(0, 0, 0, 10);

        // The white background stays until imageRestored sets it back to transparent.
        mMainContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
        mMainContainer.addView(mButton, buttonLayoutParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Code 1 matches the request in the save button's click handler. A denial or an empty
            // result does nothing, so no error is shown.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if(!saveImage()) {
                        postError();
                    }

                }
            }
        }
    }

    @Override
    protected void imageRestored() {
        super.imageRestored();
        // Only undoes the zoom additions when a save button was added.
        if(mButton != null) {
            mMainContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mMainContainer.removeView(mButton);
            mButton = null;
        }
    }
}
