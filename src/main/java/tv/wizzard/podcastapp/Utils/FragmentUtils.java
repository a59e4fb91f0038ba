package tv.wizzard.podcastapp.Utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class FragmentUtils {
    private FragmentUtils() {
    }

    /**
     * The nearest parent fragment, or else the host activity, that implements callbackInterface;
     * null if none does. A null callbackInterface returns the host activity.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {
        // Null while the fragment is detached; the result is then null for any interface too.
        Activity activity = frag.getActivity();
        if (callbackInterface == null)
            return (T) activity;

        Fragment parent = frag.getParentFragment();
        // Starts at the direct parent; the fragment itself is never checked.
        while (parent != null) {
            if (callbackInterface.isInstance(parent))
                return (T) parent;
            parent = parent.getParentFragment();
        }

        if (callbackInterface.isInstance(activity))
            return (T) activity;
        return null;
    }
}
