/*
 * Detail page for a bonus PDF. onCreate embeds a SimpleWebViewFragment pointed at the item's PDF
 * address in a child container. The title reads "Bonus PDF: " followed by the item's bonus PDF
 * title. The dynamic refresh is left empty.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import tv.wizzard.podcastapp.R;

public class PdfBonusFragment extends ItemDetailFragment {

    public PdfBonusFragment() {
        super();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_pdf_bonus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // The existing child is looked up first, so that after recreation the restored fragment is
        // reused rather than a second one being added.
        SimpleWebViewFragment f = (SimpleWebViewFragment) fm.findFragmentById(R.id.pdfFragmentContainer);

        if (f == null) {
            // newInstance may return null, in which case nothing is added.
            f = SimpleWebViewFragment.newInstance(Uri.parse(mItem.getPdf()));
            if (f != null) {
                f.setOpenButtonPrompt(getResources().getString(R.string.open_pdf));
                fm.beginTransaction()
                        .add(R.id.pdfFragmentContainer, f)
                        .commit();
            }
        }
    }

    @Override
    protected void updateStaticWidgets() {
        // The title is set only when the title view exists.
        if (mTitle != null) setupTitle();
    }

    @Override
    protected void updateDynamicWidgets() {

    }

    private void setupTitle() {
        String title = "Bonus PDF: " + mItem.getBonusPdfTitle();

        mTitle.setText(title);
    }
}
