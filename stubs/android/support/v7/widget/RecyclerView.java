// Stands in for the support library's android.support.v7.widget.RecyclerView: a small working
// stand-in. It is a vertical LinearLayout whose direct children are the rows: one ViewHolder per
// adapter position, created and bound at once (no recycling: the app's lists are short), laid
// out top to bottom at their own heights and scrolled by dragging. Rows are real views, so taps,
// long presses and context menus reach them as in any layout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class RecyclerView extends LinearLayout {
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final int touchSlop;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private int contentHeight;
    private int pendingScrollPosition = -1;
    private float lastTouchY;
    private boolean dragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** A hint that adapter changes leave this view's own size alone: its size comes from its
     *  layout params here in any case (rows scroll inside it), so nothing changes. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null)
            this.layoutManager.recyclerView = null;
        this.layoutManager = layoutManager;
        // Takes a manager from another list silently; the library throws IllegalArgumentException.
        if (layoutManager != null)
            layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Shows the adapter's items as rows (null: no rows). */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        removeAllViews();
        holders.clear();
        scrollTo(0, 0);
        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        // Rows show even with no layout manager set; the library lays out nothing until one is
        // set.
        bindRows();
    }

    /** Makes one row per item: rows that exist are bound again, missing ones are created, extra
     *  ones are removed. */
    @SuppressWarnings("unchecked")
    private void bindRows() {
        Adapter<ViewHolder> items = (Adapter<ViewHolder>)adapter;
        int count = items != null ? items.getItemCount() : 0;
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            removeViewAt(holders.size());
        }
        for (int position = 0; position < count; position++) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // The view type is always 0; the library passes getItemViewType(position) here.
                holder = items.onCreateViewHolder(this, 0);
                holders.add(holder);
                addView(holder.itemView);
            }
            holder.position = position;
            items.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows take the height they ask for, however many there are; the list itself takes the
        // height its parent gives it and scrolls what does not fit.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidthAndState(), resolveSizeAndState(contentHeight, heightMeasureSpec, 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != -1)
            scrollToPendingRow();
        else
            scrollWithin(getScrollY());
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    private void scrollWithin(int y) {
        scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
    }

    /** Scrolls so that the row of that position is at the top (as near as the content allows),
     *  at once when the rows are laid out, else once they are. */
    void scrollToRow(int position) {
        if (position < 0 || position >= getChildCount())
            return;
        pendingScrollPosition = position;
        if (isLaidOut() && !isLayoutRequested())
            scrollToPendingRow();
    }

    private void scrollToPendingRow() {
        int position = pendingScrollPosition;
        pendingScrollPosition = -1;
        if (position < getChildCount())
            scrollWithin(getChildAt(position).getTop() - getPaddingTop());
        else
            scrollWithin(getScrollY());
    }

    /** The position of the first row shown whole, or -1 (none, or not laid out yet). */
    int firstCompletelyVisibleRow() {
        if (!isLaidOut())
            return -1;
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int position = 0; position < getChildCount(); position++) {
            View row = getChildAt(position);
            if (row.getTop() >= top && row.getBottom() <= bottom)
                return position;
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A vertical drag past the touch slop scrolls the list instead of pressing a row.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && maxScroll() > 0 && Math.abs(event.getY() - lastTouchY) > touchSlop) {
                    dragging = true;
                    lastTouchY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollWithin(getScrollY() + (int)(lastTouchY - event.getY()));
                lastTouchY = event.getY();
                return true;
            // No fling on release, unlike the library.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Places the rows; the stand-in only lays them out vertically (LinearLayoutManager). */
    public static abstract class LayoutManager {
        RecyclerView recyclerView;
    }

    /** Hands the list its items: rows are made by onCreateViewHolder and filled by
     *  onBindViewHolder. */
    public static abstract class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** The items changed: every row is bound again, and rows are added or removed to match
         *  the item count. */
        public final void notifyDataSetChanged() {
            // Binds at once; the library rebinds on the next layout pass.
            if (recyclerView != null)
                recyclerView.bindRows();
        }
    }

    /** One row: its view and the position it was last bound to. */
    public static abstract class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** The position of the item this row shows, or -1 when not bound. */
        public final int getAdapterPosition() {
            // A removed holder keeps its last position; the library gives -1.
            return position;
        }
    }
}
