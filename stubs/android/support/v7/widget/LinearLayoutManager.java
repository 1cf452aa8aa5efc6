// Stands in for the support library's android.support.v7.widget.LinearLayoutManager: a small
// working stand-in for the vertical layout of the RecyclerView stand-in, with the scroll calls
// the app makes.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the list so the row of that position is at its top (once it is laid out). */
    public void scrollToPosition(int position) {
        // Lost while detached; the library keeps it pending.
        if (recyclerView != null)
            recyclerView.scrollToRow(position);
    }

    /** The position of the first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : -1;
    }
}
