// Stand-in for support-v4's FragmentTransaction: wraps a platform android.app.FragmentTransaction on Fragment hosts.
package android.support.v4.app;

public class FragmentTransaction {
    final android.app.FragmentTransaction mFt;

    FragmentTransaction(android.app.FragmentTransaction ft) {
        mFt = ft;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        mFt.add(containerViewId, fragment.mHost);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mFt.add(containerViewId, fragment.mHost, tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        mFt.remove(fragment.mHost);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mFt.hide(fragment.mHost);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mFt.show(fragment.mHost);
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        mFt.detach(fragment.mHost);
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        mFt.attach(fragment.mHost);
        return this;
    }

    public boolean isEmpty() {
        return mFt.isEmpty();
    }

    public int commit() {
        return mFt.commit();
    }

    public void commitNow() {
        mFt.commitNow();
    }
}
