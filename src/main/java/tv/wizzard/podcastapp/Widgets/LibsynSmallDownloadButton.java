/*
 * Shows an item's download state as one of three icons and turns a tap into a download toggle
 * through the shared DownloadsManager. setItem stores the item and picks the icon; downloaded
 * takes precedence over downloading, and anything else gets the plain download icon. A tap enables
 * the download when the item is neither downloaded nor downloading, and otherwise disables it. The
 * callback switches the icon to queued only for an enable, and only if the button still holds the
 * same item.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.R;

/**
 * The download button of a list row: its icon shows whether the item is downloaded, downloading
 * or not, and a tap starts the download or removes/cancels it.
 */
public class LibsynSmallDownloadButton extends ImageButton {
    /**
     * Null until setItem; while null, taps are ignored. isDownloaded and isDownloading dereference
     * it, so they only work after setItem.
     */
    private Item mItem;

    public LibsynSmallDownloadButton(Context context) {
        super(context);
        init();
    }

    public LibsynSmallDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem == null) {
                    return;
                }
                // Example: a downloaded item gives enable false, so the toggle removes it; an item
                // with no download and none queued gives true.
                boolean enable = !(isDownloaded() || isDownloading());
                // Kept so the callback can compare it with whatever mItem holds when it fires.
                final Item clickedItem = mItem;
                DownloadsManager.get().toggleDownloads(getContext(), enable, mItem, new DownloadsManager.DownloadToggleCallback() {
                    @Override
                    public void downloadToggled(boolean enabled) {
                        // The row may have been recycled for another item meanwhile.
                        if (enabled && mItem == clickedItem) {
                            setImageResource(R.drawable.ic_download_queued);
                        }
                    }
                });
            }
        });
    }

    public void setItem(Item item) {
        mItem = item;
        if (isDownloaded()) {
            setImageResource(R.drawable.ic_downloaded);
        } else if (isDownloading()) {
            setImageResource(R.drawable.ic_download_queued);
        } else {
            setImageResource(R.drawable.ic_download);
        }
    }

    private boolean isDownloaded() {
        // A null or empty downloaded value means not downloaded; any other string counts as
        // downloaded.
        return !TextUtils.isEmpty(mItem.getDownloaded());
    }

    private boolean isDownloading() {
        return DownloadsManager.get().isDownloading(mItem.getItemId());
    }
}
