// Stand-in for support-v4's FragmentActivity: a platform Activity whose support managers wrap the platform ones.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call; support-v4 returns one shared instance.
        return new FragmentManager(getFragmentManager());
    }

    public LoaderManager getSupportLoaderManager() {
        return new LoaderManager(getLoaderManager());
    }

    // <fragment> tags naming support fragments in the activity's layouts.
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = Fragment.inflateFragmentTag(getSupportFragmentManager(), name, context, attrs);
        return view != null ? view : super.onCreateView(parent, name, context, attrs);
    }
}
