/*
 * The URI travels from newInstance's arguments to onCreateView, which loads it and binds the open
 * button to it. The prompt also lives in the arguments, so setOpenButtonPrompt works before or
 * after the view exists. updateOpenButton applies the prompt only while mOpenButton is set, and
 * onCreateView calls it again once the button is found. onDestroyView drops the button so a later
 * prompt change does not touch a dead view.
 */
package tv.wizzard.podcastapp.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * A plain WebView showing one URI, with an optional button that opens the URI in another app
 * (e.g. a PDF viewer). The button shows only once setOpenButtonPrompt gave it a label.
 */
public class SimpleWebViewFragment extends LibsynFragment {
    private static final String TAG = "SimpleWebViewFragment";
    private static final String ARG_URI = "tv.wizzard.podcastapp.simple_web_uri";
    private static final String ARG_PROMPT = "tv.wizzard.podcastapp.simple_web_prompt";

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private Button mOpenButton;

    /**
     * Null when there is no URI to show.
     */
    public static SimpleWebViewFragment newInstance(Uri uri) {
        // Rejecting these here lets onCreateView call uri.toString() without a null check.
        if (uri == null || Utils.empty(uri.toString())) {
            return null;
        }
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works only on an instance from newInstance, since it writes into that arguments bundle.
     */
    public void setOpenButtonPrompt(String prompt) {
        // Kept in the arguments so it survives a re-creation.
        getArguments().putString(ARG_PROMPT, prompt);
        updateOpenButton();
    }

    private void updateOpenButton() {
        if (mOpenButton != null) {
            String prompt = getArguments().getString(ARG_PROMPT);
            mOpenButton.setText(prompt);
            // A null or empty prompt hides the button, so setOpenButtonPrompt(null) removes it
            // again.
            mOpenButton.setVisibility(Utils.empty(prompt) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_simple_webview, container, false);
        final Uri uri = getArguments().getParcelable(ARG_URI);

        WebView webView = (WebView) v.findViewById(R.id.simpleWebView);
        webView.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(uri.toString());

        mOpenButton = (Button) v.findViewById(R.id.simpleWebOpenButton);
        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The MIME type comes from the URL's extension: "notes.pdf" gives application/pdf.
                // An unknown extension leaves the intent with the URI only.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                if (type != null) {
                    // setDataAndType sets both together; setType alone would clear the URI.
                    intent.setDataAndType(uri, type);
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No other app takes it: show it full screen here instead.
                    Log.e(TAG, "No viewer for " + uri);
                    Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
                    webIntent.setData(uri);
                    startActivity(webIntent);
                }
            }
        });
        // Applies a prompt that was set before the view existed.
        updateOpenButton();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mOpenButton = null;
    }
}
