package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows HTML text with clickable links.
 */
public class WebTextView extends TextView {

    public WebTextView(Context context) {
        super(context);
        init();
    }

    public WebTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors call this, so views inflated from layouts get clickable links too.
     */
    private void init() {
        // The link movement method also scrolls text that is taller than the view.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows html (null shows nothing).
     */
    public void setHTMLText(String html) {
        // Null is shown as empty text and never reaches Html.fromHtml.
        if (html == null) {
            setText("");
        } else {
            setText(Html.fromHtml(html));
        }
    }
}
