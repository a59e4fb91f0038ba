// Stand-in for support-v4's FragmentManager: wraps a platform android.app.FragmentManager holding Fragment hosts.
package android.support.v4.app;

public class FragmentManager {

    final android.app.FragmentManager mFm;

    FragmentManager(android.app.FragmentManager fm) {
        mFm = fm;
    }

    static FragmentManager wrap(android.app.FragmentManager fm) {
        return fm == null ? null : new FragmentManager(fm);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mFm.beginTransaction());
    }

    // The platform Activity tears its fragments down before onDestroy(), the support one in super.onDestroy().
    public boolean executePendingTransactions() {
        return !mFm.isDestroyed() && mFm.executePendingTransactions();
    }

    public Fragment findFragmentById(int id) {
        return Fragment.of(mFm.findFragmentById(id));
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(mFm.findFragmentByTag(tag));
    }
}
