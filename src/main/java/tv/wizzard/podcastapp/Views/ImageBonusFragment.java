/*
 * Shows the episode's wallpaper inside an item detail page and passes taps on it to the hosting
 * pop-up's zoom. onCreateView takes the view that super.onCreateView returns and looks up the
 * image in it. It loads the wallpaper when the episode has one. updateStaticWidgets fills the
 * title from the episode's title.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * Bonus tab showing the episode's wallpaper image; a tap zooms it to the whole pop-up, where it
 * can be saved to the gallery.
 */
public class ImageBonusFragment extends ItemDetailFragment {
    /**
     * Bound in onCreateView. When tapped, it is the thumb view whose drawable zoomImageFromThumb
     * copies.
     */
    private LibsynImageView mBonusImage;

    public ImageBonusFragment() {
        super();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_image_bonus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mBonusImage = (LibsynImageView) v.findViewById(R.id.bonusImage);
        // With no episode or an empty wallpaper URL nothing is loaded, and the image keeps what
        // the layout gives it.
        if (mItem != null && !Utils.empty(mItem.getWallpaper())) {
            mBonusImage.imageLoadUrl(getActivity(), mItem.getWallpaper(), 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);
        }
        mBonusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom runs only when the host is an InfoButtonActivity; under any other activity
                // the tap does nothing. The tapped view passed on is the image itself.
                if (getActivity() instanceof InfoButtonActivity) {
                    ((InfoButtonActivity) getActivity()).zoomImageFromThumb(v);
                }
            }
        });

        return v;
    }

    @Override
    protected void updateStaticWidgets() {
        // Skipped while either mTitle or mItem is null.
        if (mTitle != null && mItem != null) {
            mTitle.setText(getResources().getString(R.string.views_bonus_image_title, mItem.getTitle()));
        }
    }

    /**
     * Left empty: nothing on this page is refreshed beyond the title.
     */
    @Override
    protected void updateDynamicWidgets() {
    }
}
