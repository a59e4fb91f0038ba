// Stand-in for appcompat-v7 ActionBarActivity: a support FragmentActivity whose bar is the platform action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platformBar = getActionBar();
        if (platformBar == null) {
            return null;
        }
        if (mSupportActionBar == null) {
            mSupportActionBar = new ActionBar(platformBar);
        }
        return mSupportActionBar;
    }
}
