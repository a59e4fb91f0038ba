// Stand-in for recyclerview-v7 LinearLayoutManager: the vertical layout of the ListView-based RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int findFirstVisibleItemPosition() {
        ListView listView = listView();
        if (listView == null || listView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        return listView.getFirstVisiblePosition();
    }
}
