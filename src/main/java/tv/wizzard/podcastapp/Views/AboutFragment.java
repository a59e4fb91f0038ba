/*
 * Builds the about screen: it inflates the about layout, shows the installed package version, and
 * fills a WebTextView with fixed HTML. That HTML holds a privacy-policy link followed by
 * acknowledgement lines and links for the bundled libraries. All work happens once, in
 * onCreateView, and nothing is kept in fields.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WebTextView;

public class AboutFragment extends LibsynFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container (false), as onCreateView requires; the
        // caller adds the returned view itself.
        View v = inflater.inflate(R.layout.about, container, false);
        TextView version = (TextView) v.findViewById(R.id.app_version);
        // The version text comes from Utils.getPackageVersion rather than from a layout string, so
        // it follows the installed package.
        version.setText(Utils.getPackageVersion());
        WebTextView acknowledgement = (WebTextView)v.findViewById(R.id.app_acknowledgment);
        // Fixes the text view at 13 lines tall, whatever the length of the HTML below.
        acknowledgement.setLines(13);
        // The markup uses <big>, <a href> and <br/> tags, so the links only work if WebTextView
        // renders HTML and handles link taps.
        acknowledgement.setHTMLText("<big><a href=\"https://www.podcastvendor.example/privacy-policy/\">Privacy Policy</a></big><br/><br/><br/><br/>Acknowledgements<br/>App design by Alex Sample and Jordan Example<br/>Picasso courtesy of <a href=\"http://square.github.io/picasso/\">http://square.github.io/picasso/</a><br/>Gson courtesy of <a href=\"https://code.google.com/p/google-gson/\">https://code.google.com/p/google-gson/</a><br/>Facebook courtesy of <a href=\"https://developers.facebook.com/docs/android\">https://developers.facebook.com/docs/android</a><br/>DragSortListView courtesy of <a href=\"https://github.com/bauerca/drag-sort-listview\">https://github.com/bauerca/drag-sort-listview</a><br/>Slidinguppanel courtesy of <a href=\"https://github.com/umano/AndroidSlidingUpPanel\">https://github.com/umano/AndroidSlidingUpPanel</a><br/>Android-segmented-control courtesy of <a href=\"https://github.com/hoang8f/android-segmented-control\">https://github.com/hoang8f/android-segmented-control</a><br/>Floatingactionbutton courtesy of <a href=\"https://github.com/futuresimple/android-floating-action-button/\">https://github.com/futuresimple/android-floating-action-button/</a>");

        return v;
    }
}
