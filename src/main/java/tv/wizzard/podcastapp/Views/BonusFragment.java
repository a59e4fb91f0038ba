/*
 * Builds the bonus screen as tabs in a FragmentTabHost whose pages live in the child fragment
 * manager. One tab is added for each bonus the item has: media (video or audio by file class),
 * PDF, and image. Every tab gets the same bundle holding the item id. When exactly one tab
 * results, the tab bar is hidden and the content fills the space.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class BonusFragment extends InfoButtonFragment {
    private FragmentTabHost mTabHost;
    private FrameLayout mTabContent;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_bonus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout directly rather than calling super.onCreateView.
        View view = inflater.inflate(R.layout.fragment_bonus, container, false);

        mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        mTabContent = (FrameLayout)view.findViewById(android.R.id.tabcontent);
        // Must run before any addTab; pages are placed into android.R.id.tabcontent.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        Bundle extrasBundle = new Bundle();
        extrasBundle.putLong("tv.wizzard.podcastapp.list_element_id", mItem.getItemId());

        if(!Utils.empty(mItem.getBonus())) {
            // A file class of exactly "video" picks the video tab; any other value falls back to
            // audio. Both use the tag "media".
            if (mItem.getBonusFileClass().equals("video")) {
                mTabHost.addTab(mTabHost.newTabSpec("media").setIndicator(getTabIndicatorView(getActivity(), "Video", R.drawable.ic_icon_video)), VideoBonusFragment.class, extrasBundle);
            } else {
                mTabHost.addTab(mTabHost.newTabSpec("media").setIndicator(getTabIndicatorView(getActivity(), "Audio",  R.drawable.ic_icon_audio)), AudioBonusFragment.class, extrasBundle);
            }
        }

        if(!Utils.empty(mItem.getPdf())) {
            mTabHost.addTab(mTabHost.newTabSpec("pdf").setIndicator(getTabIndicatorView(getActivity(), "Pdf",  R.drawable.ic_icon_pdf)), PdfBonusFragment.class, extrasBundle);
        }

        if(!Utils.empty(mItem.getWallpaper())) {
            mTabHost.addTab(mTabHost.newTabSpec("image").setIndicator(getTabIndicatorView(getActivity(), "Image", R.drawable.ic_bonus_image)), ImageBonusFragment.class, extrasBundle);
        }

        // Only a count of exactly one hides the bar; zero or several tabs leave it as it is.
        if(mTabHost.getTabWidget().getTabCount() == 1) {
            // hide the tab bar when there is only one tab
            mTabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTabContent.getLayoutParams();
            // Zeroing the margins lets the content take the space the hidden tab bar used.
            lp.setMargins(0,0,0,0);
            mTabContent.setLayoutParams(lp);
        }

        return view;
    }

    private View getTabIndicatorView(Context context, String label, int imageResourceId) {
        // Inflated with no parent, because the tab host attaches the indicator view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_info_widget, null);
        TextView tv = (TextView) view.findViewById(R.id.tabIndicatorText);
        tv.setText(label);
        ImageView tabIndicatorIcon = (ImageView)view.findViewById(R.id.tabIndicatorIcon);
        // Every tab icon is tinted white, whatever colours the drawable has.
        tabIndicatorIcon.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.white));
        tabIndicatorIcon.setImageResource(imageResourceId);
        return view;
    }

}
