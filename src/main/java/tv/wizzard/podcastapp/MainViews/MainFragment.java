/*
 * Base class for the main fragments opened from the drawer. newInstance builds a subclass by
 * reflection and stores its section number in the arguments. Whenever the fragment is created or
 * shown while visible, it reports that number and its secondary fragment and activity classes to
 * the nearest parent implementing Callbacks, and it routes requests to open or clear the secondary
 * view through the same parent. Subclasses supply the layout and set the secondary classes in
 * setSecondaryViews.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

import tv.wizzard.podcastapp.Utils.FragmentUtils;

public abstract class MainFragment extends LibsynFragment {

    private static final String TAG = "MainFragment";
    private static final String ARG_SECTION_NUMBER = "section_number";
    protected Bundle extrasBundle = null;
    protected Class<?> secondaryFragmentClass;
    protected Class<?> secondaryActivityClass;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static <T extends MainFragment> T newInstance(Class<T> cl, int sectionNumber) {
        // Needs a public no-argument constructor; when construction fails the exception is logged
        // and null is returned, so callers must handle a null fragment.
        T fragment = null;

        try {
            Constructor<T> c = cl.getConstructor();
            fragment = c.newInstance();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return fragment;
    }

    protected abstract int getLayoutResId();

    protected abstract void setSecondaryViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created while mVisible is false hides itself at once; a visible one reports
        // its section number to the parent instead.
        if (!mVisible) {
            getFragmentManager().beginTransaction().hide(this).commit();
        } else {
            // we are the visible fragment and are just coming back, select our title
            Callbacks callbacks = FragmentUtils.getParent(this, Callbacks.class);
            if (callbacks != null) {
                // Relies on the arguments set by newInstance; the section number tells the parent
                // which section is shown.
                callbacks.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
            }
        }
        Log.i(TAG, "Fragment arguments " + getArguments().toString());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only becoming visible matters: the section and the secondary layout are reported again,
        // and nothing is sent when the fragment is hidden.
        if (!hidden) {
            // we are the visible fragment and are just coming back, select our title
            Callbacks callbacks = FragmentUtils.getParent(this, Callbacks.class);
            if (callbacks != null) {
                callbacks.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
                callbacks.onLayoutSecondaryView(secondaryFragmentClass, secondaryActivityClass);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        // Called before the layout callback, so the secondary classes passed to the parent are
        // already set by the subclass.
        setSecondaryViews();
        if (mVisible) {
            Callbacks callbacks = FragmentUtils.getParent(this, Callbacks.class);
            if (callbacks != null) {
                callbacks.onLayoutSecondaryView(secondaryFragmentClass, secondaryActivityClass);
            }
        }
        return rootView;
    }

    protected void openSecondaryView(boolean forceActivity, View transitionView) {
        Callbacks parent = FragmentUtils.getParent(this, Callbacks.class);
        if (parent != null) {
            parent.onSecondaryView(secondaryFragmentClass, secondaryActivityClass, extrasBundle, forceActivity, transitionView);
        }
    }

    protected void removeSecondaryView() {
        Callbacks parent = FragmentUtils.getParent(this, Callbacks.class);
        if (parent != null) {
            // All nulls tell the parent to clear the secondary view.
            parent.onSecondaryView(null, null, null, false, null);
        }
    }

    public interface Callbacks {
        void onSectionAttached(int number);

        void onSecondaryView(Class<?> fragment, Class<?> activity, Bundle extras, boolean forceActivity, View sharedElement);

        void onLayoutSecondaryView(Class<?> fragment, Class<?> activity);
    }

    public interface BackgroundUrlCallback {
        String getBackgroundUrl();
    }
}
