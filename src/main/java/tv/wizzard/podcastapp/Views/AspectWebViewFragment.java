package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebSettings;

/**
 * A WebViewFragment for the narrow detail pane: the page is laid out at its own width and scaled
 * to fit the pane, keeping its proportions.
 */
public class AspectWebViewFragment extends WebViewFragment {

    public static Fragment newInstance(Uri uri) {
        return fillArguments(new AspectWebViewFragment(), uri);
    }

    @Override
    protected void configureSettings(WebSettings settings) {
        super.configureSettings(settings);
        // The page's own viewport width applies; overview mode then zooms out so that width fits
        // the pane.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
