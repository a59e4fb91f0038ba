/*
 * Fills the notes pop-up with the episode's title and notes after the base class has inflated
 * fragment_notes and loaded mItem.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WebTextView;

/**
 * The episode's full show notes (HTML with links), falling back to the plain body.
 */
public class NotesFragment extends InfoButtonFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_notes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        TextView title = (TextView) v.findViewById(R.id.notesTitle);
        WebTextView notes = (WebTextView) v.findViewById(R.id.notesText);
        // With no episode, both views keep the layout's text.
        if (mItem != null) {
            title.setText(mItem.getTitle());
            String html = mItem.getBodyDirty();
            // An HTML body that Utils.empty rejects falls back to plain setText of the body;
            // otherwise setHTMLText renders the markup.
            if (Utils.empty(html)) {
                notes.setText(mItem.getBody());
            } else {
                notes.setHTMLText(html);
            }
        }
        return v;
    }
}
