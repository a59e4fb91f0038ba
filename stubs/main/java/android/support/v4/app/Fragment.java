// Stand-in for support-v4's android.support.v4.app.Fragment: owns a platform android.app.Fragment (Host) that the platform FragmentManager drives.
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The support library's Fragment is driven directly by its own FragmentManager, but each instance
 * here is paired one-to-one with a platform Host fragment. The platform lifecycle reaches the
 * support fragment only through Host's forwarding callbacks.
 */
public class Fragment implements ComponentCallbacks {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    // Set while a re-created Host instantiates its support fragment (main thread only).
    private static Host sPendingHost;

    final Host mHost;
    private Bundle mArguments;

    public Fragment() {
        // A support Fragment's constructor does nothing, but this one takes the Host that
        // Host.fragment() left in sPendingHost during a re-create. Otherwise it makes a new Host
        // whose arguments record this class name, so the platform can re-create the pair later.
        Host host = sPendingHost;
        sPendingHost = null;
        if (host == null) {
            host = new Host();
            Bundle hostArgs = new Bundle();
            hostArgs.putString(Host.KEY_CLASS, getClass().getName());
            host.setArguments(hostArgs);
        }
        mHost = host;
        host.mFragment = this;
    }

    public static Fragment instantiate(Context context, String fname, Bundle args) {
        try {
            Fragment f = (Fragment) Class.forName(fname, true, Fragment.class.getClassLoader()).newInstance();
            if (args != null) {
                args.setClassLoader(f.getClass().getClassLoader());
                f.setArguments(args);
            }
            return f;
        } catch (Exception e) {
            // Failures here are a plain RuntimeException, where the support library throws
            // Fragment.InstantiationException.
            throw new RuntimeException("Unable to instantiate fragment " + fname, e);
        }
    }

    // The support fragment a platform fragment hosts, or null for other platform fragments.
    static Fragment of(android.app.Fragment f) {
        return f instanceof Host ? ((Host) f).fragment() : null;
    }

    public void setArguments(Bundle args) {
        // Unlike the support library, this does not check whether the fragment is already active
        // and throw IllegalStateException. The bundle is also put into the host's arguments under
        // KEY_ARGS, so a re-created Host can restore it.
        mArguments = args;
        mHost.getArguments().putBundle(Host.KEY_ARGS, args);
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) mHost.getActivity();
    }

    public Context getContext() {
        return mHost.getContext();
    }

    public final Resources getResources() {
        return mHost.getResources();
    }

    public final String getString(int resId) {
        return mHost.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return mHost.getString(resId, formatArgs);
    }

    public final FragmentManager getFragmentManager() {
        return FragmentManager.wrap(mHost.getFragmentManager());
    }

    public final FragmentManager getChildFragmentManager() {
        return FragmentManager.wrap(mHost.getChildFragmentManager());
    }

    public final Fragment getParentFragment() {
        return of(mHost.getParentFragment());
    }

    public LoaderManager getLoaderManager() {
        // A new wrapper is built on every call, where the support library hands back one cached
        // LoaderManager.
        return new LoaderManager(mHost.getLoaderManager());
    }

    public final boolean isVisible() {
        return mHost.isVisible();
    }

    public View getView() {
        return mHost.getView();
    }

    public final int getId() {
        return mHost.getId();
    }

    public final String getTag() {
        return mHost.getTag();
    }

    public final boolean isAdded() {
        return mHost.isAdded();
    }

    public final boolean isResumed() {
        return mHost.isResumed();
    }

    public final boolean isDetached() {
        return mHost.isDetached();
    }

    public final boolean isHidden() {
        return mHost.isHidden();
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        mHost.setHasOptionsMenu(hasMenu);
    }

    public void setMenuVisibility(boolean menuVisible) {
        mHost.setMenuVisibility(menuVisible);
    }

    public void setRetainInstance(boolean retain) {
        mHost.setRetainInstance(retain);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        mHost.setUserVisibleHint(isVisibleToUser);
    }

    public boolean getUserVisibleHint() {
        return mHost.getUserVisibleHint();
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        mHost.setTargetFragment(fragment == null ? null : fragment.mHost, requestCode);
    }

    public final Fragment getTargetFragment() {
        return of(mHost.getTargetFragment());
    }

    public final int getTargetRequestCode() {
        return mHost.getTargetRequestCode();
    }

    public void startActivity(Intent intent) {
        mHost.startActivity(intent);
    }

    // Lifecycle and callbacks, called by the Host.
    public void onAttach(Context context) {
        Activity activity = mHost.getActivity();
        if (activity != null) {
            onAttach(activity);
        }
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    // A <fragment> tag naming a support fragment becomes a FrameLayout with the tag's id, holding
    // the fragment added through fm. Returns null for any other tag.
    static View inflateFragmentTag(FragmentManager fm, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return null;
        }
        String fname = attrs.getAttributeValue(null, "class");
        if (fname == null) {
            fname = attrs.getAttributeValue(ANDROID_NS, "name");
        }
        Class<?> clazz;
        try {
            clazz = Class.forName(fname, false, Fragment.class.getClassLoader());
        } catch (Exception e) {
            return null;
        }
        if (!Fragment.class.isAssignableFrom(clazz)) {
            return null;
        }
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
        String tag = attrs.getAttributeValue(ANDROID_NS, "tag");
        // This throws whenever both id and tag are missing, while the support library also accepts
        // the parent container's id and throws only if that is missing too.
        if (id == View.NO_ID && tag == null) {
            throw new IllegalArgumentException(attrs.getPositionDescription()
                    + ": Must specify unique android:id or android:tag for " + fname);
        }
        // The support library returns the fragment's own view in place of the tag. Here the tag
        // becomes a FrameLayout carrying the id, and the fragment is added with that id as its
        // container.
        FrameLayout frame = new FrameLayout(context);
        Fragment fragment = null;
        if (id != View.NO_ID) {
            fragment = fm.findFragmentById(id);
        } else {
            id = View.generateViewId();
        }
        if (fragment == null && tag != null) {
            fragment = fm.findFragmentByTag(tag);
        }
        if (fragment != null && fragment.getId() != 0) {
            // Restored by the platform after a re-create: it goes back into its own container id.
            id = fragment.getId();
        }
        frame.setId(id);
        if (fragment == null) {
            fragment = instantiate(context, fname, null);
            fm.beginTransaction().add(id, fragment, tag).commitNow();
        }
        return frame;
    }

    // The platform fragment that the platform FragmentManager holds for a support fragment.
    public static class Host extends android.app.DialogFragment {
        static final String KEY_CLASS = "android.support.v4.app.Fragment.class";
        static final String KEY_ARGS = "android.support.v4.app.Fragment.args";

        Fragment mFragment;

        public Host() {
        }

        Fragment fragment() {
            if (mFragment == null) {
                // Re-created by the platform: make the support fragment its arguments name.
                Bundle hostArgs = getArguments();
                hostArgs.setClassLoader(Fragment.class.getClassLoader());
                String fname = hostArgs.getString(KEY_CLASS);
                Bundle args = hostArgs.getBundle(KEY_ARGS);
                try {
                    sPendingHost = this;
                    Fragment f = (Fragment) Class.forName(fname, true, Fragment.class.getClassLoader()).newInstance();
                    if (args != null) {
                        args.setClassLoader(f.getClass().getClassLoader());
                    }
                    f.mArguments = args;
                    hostArgs.putBundle(KEY_ARGS, args);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to instantiate fragment " + fname, e);
                } finally {
                    sPendingHost = null;
                }
            }
            return mFragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            fragment().onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!(fragment() instanceof DialogFragment)) {
                setShowsDialog(false);
            }
            mFragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // <fragment> tags in this fragment's layout go to its child manager.
            LayoutInflater li = inflater.cloneInContext(inflater.getContext());
            li.setFactory2(new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                    return inflateFragmentTag(mFragment.getChildFragmentManager(), name, context, attrs);
                }

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    return null;
                }
            });
            return mFragment.onCreateView(li, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mFragment.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mFragment.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            mFragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            mFragment.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            mFragment.onSaveInstanceState(outState);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            mFragment.onHiddenChanged(hidden);
        }

        @Override
        public void onPause() {
            super.onPause();
            mFragment.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            mFragment.onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mFragment.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mFragment.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mFragment.onDetach();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            mFragment.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            mFragment.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return mFragment.onOptionsItemSelected(item);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            mFragment.onConfigurationChanged(newConfig);
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            mFragment.onLowMemory();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mFragment instanceof DialogFragment) {
                return ((DialogFragment) mFragment).onCreateDialog(savedInstanceState);
            }
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mFragment instanceof DialogFragment) {
                ((DialogFragment) mFragment).onCancel(dialog);
            } else {
                super.onCancel(dialog);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mFragment instanceof DialogFragment) {
                ((DialogFragment) mFragment).onDismiss(dialog);
            } else {
                super.onDismiss(dialog);
            }
        }

        Dialog superCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        void superCancel(DialogInterface dialog) {
            super.onCancel(dialog);
        }

        void superDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }
}
