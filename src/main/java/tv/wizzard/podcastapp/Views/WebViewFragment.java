/*
 * Shows one URI in a WebView with a progress bar that is visible while a page loads. newInstance
 * and fillArguments store the URI in the arguments, and onCreateView configures the settings,
 * installs the page, progress, download and Back-key handlers, then restores saved state or loads
 * the URI. onSaveInstanceState saves the WebView's state, and onDestroyView destroys it and nulls
 * the field, so later calls skip it. Subclasses can change the settings through configureSettings
 * and can use fillArguments to fill their own instances.
 */
package tv.wizzard.podcastapp.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;

/**
 * Shows a web page or a downloaded file in a WebView, with a load progress bar; links open inside
 * it and Back steps back through its history.
 */
public class WebViewFragment extends LibsynFragment {
    private static final String TAG = "WebViewFragment";
    public static final String ARG_URI = "tv.wizzard.podcastapp.web_uri";

    /**
     * Protected so subclasses can reach it; it is null before onCreateView and after
     * onDestroyView.
     */
    protected WebView mWebView;
    private ProgressBar mProgressBar;

    public static Fragment newInstance(Uri uri) {
        return fillArguments(new WebViewFragment(), uri);
    }

    /**
     * Lets a subclass put the URI under the same key, so onCreateView reads it the same way.
     */
    protected static Fragment fillArguments(WebViewFragment fragment, Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called once per view creation, before any page is loaded or state restored; subclasses
     * override it to change the settings.
     */
    protected void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Downloaded episodes (PDFs, pages) are file: URIs.
        settings.setAllowFileAccess(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.webProgress);
        // The max of 100 matches the 0..100 range that WebChromeClient reports in
        // onProgressChanged.
        mProgressBar.setMax(100);

        mWebView = (WebView) v.findViewById(R.id.webView);
        configureSettings(mWebView.getSettings());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself rather than handing it
                // to another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both this and onProgressChanged hide the bar, whichever comes first;
                // onPageStarted shows it again for the next page.
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // For example, 45 shows the bar at 45%, and 100 hides it.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        // Content the WebView cannot show (e.g. a PDF) goes to an app that can.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type is set with the URI, so the system picks a viewer for that type.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Without a matching app the request is only logged and the current page
                    // stays.
                    Log.e(TAG, "No viewer for " + mimetype + " " + url);
                }
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts only on the key-up and only when there is history. The key-down and any
                // Back press with no history return false, so the event goes on to the host.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });

        if (savedInstanceState != null) {
            // Restoring rather than reloading keeps the page and back history the user had before
            // recreation.
            mWebView.restoreState(savedInstanceState);
        } else {
            // Needs arguments set through newInstance or fillArguments; a null URI simply loads
            // nothing.
            Uri uri = getArguments().getParcelable(ARG_URI);
            if (uri != null) {
                mWebView.loadUrl(uri.toString());
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // The null check covers a save after onDestroyView has released the WebView.
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            // Nulling after destroy makes onSaveInstanceState skip a WebView that can no longer be
            // used.
            mWebView.destroy();
            mWebView = null;
        }
    }
}
