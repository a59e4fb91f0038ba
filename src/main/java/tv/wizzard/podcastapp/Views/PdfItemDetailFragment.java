/*
 * Detail page for a PDF item that adds an open button to the text detail layout. A locked item
 * gets a disabled button. Otherwise a click opens WebViewActivity on the downloaded copy when one
 * exists, or on the item's authenticated URL.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class PdfItemDetailFragment extends TextItemDetailFragment {
    private static final String TAG = "PdfItemDetailFragment";

    private FloatingActionButton mOpenButton;

    public PdfItemDetailFragment() {
        super();
    }

    @Override
    protected int getLayoutResId() { return R.layout.fragment_pdf_item_detail; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mOpenButton = (FloatingActionButton) v.findViewById(R.id.open_icon);
        mOpenButton.setVisibility(View.VISIBLE);
        // A locked item's button stays visible but disabled, and no click listener is attached.
        if (mItem.locked()) {
            mOpenButton.setEnabled(false);
        }
        else {
            mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri pdf;

                    // A non-empty downloaded value means a local copy exists, and that copy is
                    // preferred over fetching the authenticated URL.
                    if (!Utils.empty(mItem.getDownloaded()))
                        pdf = mItem.getDownloadUri();
                    else
                        pdf = Uri.parse(mItem.getAuthUrl());

                    // The chosen URI is handed to WebViewActivity as the intent data.
                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                    i.setData(pdf);
                    startActivity(i);
                }
            });
        }

        return v;
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();
    }
}
