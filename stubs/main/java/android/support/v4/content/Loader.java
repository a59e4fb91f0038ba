// Stand-in for support-v4's Loader: the platform android.content.Loader, so the platform LoaderManager drives it.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> extends android.content.Loader<D> {
    public Loader(Context context) {
        super(context);
    }
}
