/*
 * Builds the extras of the show named in the arguments: wallpaper, PDF and bonus audio, each only
 * if it has a URL. The rows show titles, and a tap goes to openExtra. Wallpaper and PDF start
 * WebViewActivity with the URL. Bonus audio adds one AudioBonusFragment as a child fragment and
 * shows its container. The container is shown again when the child fragment survives recreation.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AudioBonusFragment;
import tv.wizzard.podcastapp.Views.WebViewActivity;

/**
 * The show's extras: wallpaper and PDF open in the web view screen, the bonus audio plays in a
 * bonus player shown below the list.
 */
public class ShowExtrasFragment extends MainFragment {
    /**
     * openExtra only tells bonus apart from the rest; wallpaper and PDF take the same path.
     */
    private static final int EXTRA_WALLPAPER = 0;
    private static final int EXTRA_PDF = 1;
    private static final int EXTRA_BONUS = 2;

    /**
     * A bonus row is added only when this is non-null, so openExtra can read its destination id.
     */
    private Show mShow;
    private ArrayList<Extra> mExtras = new ArrayList<Extra>();

    private static class Extra {
        final int mType;
        final String mTitle;
        final String mUrl;

        Extra(int type, String title, String url) {
            mType = type;
            mTitle = title;
            mUrl = url;
        }
    }

    public ShowExtrasFragment() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_show_extras;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mShow = ShowFragmentHelper.showFromArguments(getArguments());
        // Rebuilt on each view creation so a recreated view does not repeat rows.
        mExtras = new ArrayList<Extra>();
        if (mShow != null) {
            addExtra(EXTRA_WALLPAPER, mShow.getWallpaperTitle(), R.string.mainviews_extra_wallpaper, mShow.getWallpaperUrl());
            addExtra(EXTRA_PDF, mShow.getPdfTitle(), R.string.mainviews_extra_pdf, mShow.getPdfUrl());
            addExtra(EXTRA_BONUS, mShow.getBonusTitle(), R.string.mainviews_extra_bonus, mShow.getBonusUrl());
        }

        ListView list = (ListView) v.findViewById(R.id.extras_list);
        list.setEmptyView(v.findViewById(R.id.extras_list_empty));
        // ArrayAdapter alone would put Extra.toString into row_title; getView writes the real
        // title over it.
        list.setAdapter(new ArrayAdapter<Extra>(getActivity(), R.layout.row_main_list, R.id.row_title, mExtras) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.row_title)).setText(getItem(position).mTitle);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openExtra(mExtras.get(position));
            }
        });

        // A bonus player restored with the fragment stays visible.
        if (getChildFragmentManager().findFragmentById(R.id.extras_bonus_container) != null) {
            v.findViewById(R.id.extras_bonus_container).setVisibility(View.VISIBLE);
        }
        return v;
    }

    private void addExtra(int type, String title, int defaultTitle, String url) {
        // An empty URL adds no row. An empty title falls back to the default string; a PDF with a
        // URL but no title shows the mainviews_extra_pdf text.
        if (!Utils.empty(url)) {
            mExtras.add(new Extra(type, Utils.empty(title) ? getString(defaultTitle) : title, url));
        }
    }

    private void openExtra(Extra extra) {
        if (extra.mType == EXTRA_BONUS) {
            // Only the first tap adds a player; later taps only make the container visible.
            if (getChildFragmentManager().findFragmentById(R.id.extras_bonus_container) == null) {
                Fragment bonus = AudioBonusFragment.newInstance(mShow.getDestId());
                // Its menu spacer is sized for a detail pane; across this page it would hide the title.
                bonus.setMenuVisibility(false);
                getChildFragmentManager().beginTransaction()
                        .add(R.id.extras_bonus_container, bonus)
                        .commit();
            }
            // Reached from a list tap, so the fragment's view exists here.
            getView().findViewById(R.id.extras_bonus_container).setVisibility(View.VISIBLE);
        } else {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // The extra's URL goes to the web view screen as the intent's data.
            intent.setData(Uri.parse(extra.mUrl));
            startActivity(intent);
        }
    }
}
