/*
 * Scrolling is one pixel offset, currentX, into a row of equal-width cells. Drags, flings, jumps
 * and position requests all go through scrollTo, which clamps the offset, requests a layout and
 * reports the change. Each onLayout then drops every child and asks the adapter for views from the
 * first cell under the offset until the width is filled. Flings and smooth scrolls run on a
 * Scroller stepped once per animation frame, and finishScroll either snaps to a cell edge or
 * reports the end. A width of 0 means the first cell is not measured yet; data changes and a new
 * adapter reset it to 0.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its adapter's views out in one row and scrolls sideways. Cells share the width
 * of the first cell. Taps, presses and long presses on a cell, scroll changes, the end of a scroll
 * and the visible range are reported to the listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /** Events of the list; implementers override the ones they need. */
    public interface Listener {
        default void onPressed(View item) {}
        default void onClick(View item) {}
        default void onLongClick(View item) {}
        default void onScrollChanged(HorizontalListView sender, int scrollX) {}
        default void onScrollFinished(HorizontalListView sender, int scrollX) {}
        /** center is the scroll offset, which listeners compare with the offset that centres each cell. */
        default void onVisibleRangeChanged(HorizontalListView sender, int first, int last, int center) {}
        /**
         * firstVisiblePos and lastVisiblePos receive the same values as first and last of
         * onVisibleRangeChanged, which is sent just before it in each layout pass.
         */
        default void onItemsLaidOut(HorizontalListView sender, int firstVisiblePos, int lastVisiblePos, int xOffset) {}
    }

    /** A tap on a cell, with the list it belongs to. */
    public interface ItemClickListener {
        void onItemClick(HorizontalListView sender, View item);
    }

    private ListAdapter adapter;
    private Listener listener;
    private Listener scrollListener;
    /**
     * Scroll offset in pixels from the row's start; it can exceed the scrollable range when set
     * before the cell width is known or by notifyItemsPrepended.
     */
    private int currentX = 0;
    /**
     * 0 means not measured yet; onLayout sets it from the cell at position 0, at least 1.
     */
    private int itemWidth = 0;
    private int firstPosition = 0;
    /**
     * Position waiting for the first measurement, or -1 for none.
     */
    private int pendingPosition = -1;
    private boolean snapping = false;
    private boolean pagingEnabled = false;
    /**
     * Set by a drag, fling or smooth scroll and cleared by finishScroll, so each end is reported
     * once.
     */
    private boolean scrolling = false;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any data change drops the measured width, so the next layout remeasures cell 0 while
            // the offset stays.
            itemWidth = 0;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            itemWidth = 0;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling, so the finger catches the row.
                scroller.forceFinished(true);
                View child = childAt(e);
                if (child != null) {
                    for (Listener l : listeners()) l.onPressed(child);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = childAt(e);
                if (child != null) {
                    for (Listener l : listeners()) l.onClick(child);
                    // Children are added in adapter order starting at firstPosition, so the child
                    // index maps straight to the adapter position.
                    int position = firstPosition + indexOfChild(child);
                    performItemClick(child, position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = childAt(e);
                if (child != null) {
                    for (Listener l : listeners()) l.onLongClick(child);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                // distanceX is the last finger x minus the current one, so moving the finger left
                // gives a positive value and advances the offset.
                scrollTo(currentX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scrolling = true;
                // Velocity is negated for the same reason; the fling is bounded to 0..maxScrollX
                // and postScrollStep drives it frame by frame.
                scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxScrollX(), 0, 0);
                postScrollStep();
                return true;
            }
        });
    }

    private Listener[] listeners() {
        // listener is called before scrollListener in each event.
        if (listener != null && scrollListener != null) return new Listener[]{listener, scrollListener};
        if (listener != null) return new Listener[]{listener};
        if (scrollListener != null) return new Listener[]{scrollListener};
        return new Listener[0];
    }

    private View childAt(MotionEvent e) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            // The first child whose bounds hold the touch point wins; gaps and empty space give
            // null.
            if (rect.contains((int) e.getX(), (int) e.getY())) return child;
        }
        return null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setScrollListener(Listener listener) {
        this.scrollListener = listener;
    }

    public void setSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // The observer moves with the adapter, so the old adapter's changes no longer trigger
        // layouts here.
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // Offset and width are reset, so the new data starts at its first cell and is remeasured.
        currentX = 0;
        itemWidth = 0;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToPosition(position);
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // Inclusive; with no children it is firstPosition - 1.
        return firstPosition + getChildCount() - 1;
    }

    /** The adapter position of the first visible cell. */
    public int getScrollPosition() {
        return firstPosition;
    }

    public void scrollToPosition(int position) {
        // Before the first measurement the position cannot become pixels, so onLayout applies and
        // clamps it: position 9 with 200 px cells, 10 items and a 600 px view gives 1800, capped
        // at 1400.
        if (itemWidth == 0) {
            pendingPosition = position;
            requestLayout();
            return;
        }
        scrollTo(position * Math.max(itemWidth, 0));
    }

    /** Moves the row so that it starts x pixels in, without animation. */
    public void scrollTo(int x) {
        // Any direct scroll replaces a waiting position.
        pendingPosition = -1;
        int target = Math.max(0, Math.min(x, maxScrollX()));
        // Without a width maxScrollX is 0, so only the lower bound is applied and the offset is
        // kept for the coming layout.
        if (itemWidth == 0) target = Math.max(0, x);
        if (target != currentX) {
            currentX = target;
            requestLayout();
            // Listeners hear only real changes, after the layout is requested.
            for (Listener l : listeners()) l.onScrollChanged(this, currentX);
        }
    }

    /** Moves without animation; this ends a scroll, so the listeners hear of its end. */
    public void jumpToX(int x) {
        scroller.forceFinished(true);
        scrollTo(x);
        for (Listener l : listeners()) l.onScrollFinished(this, currentX);
    }

    public void scrollToOffset(int x) {
        jumpToX(x);
    }

    public void smoothScrollToX(int x) {
        scroller.forceFinished(true);
        scrolling = true;
        scroller.startScroll(currentX, 0, x - currentX, 0);
        postScrollStep();
    }

    /** Items were put in front of the list: keeps the same cells in view by moving on by width. */
    public void notifyItemsPrepended(int count, int width) {
        // No clamping and no listener call; width is in pixels, for example two new 200 px cells
        // give 400.
        currentX += width;
        requestLayout();
    }

    private int maxScrollX() {
        if (adapter == null || itemWidth == 0) return 0;
        // For example 10 cells of 150 px in a 600 px view give 900; a row narrower than the view
        // gives 0.
        return Math.max(0, adapter.getCount() * itemWidth - getWidth());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only moves the detector takes as scrolling are taken from the children; downs and taps
        // still reach them.
        return gestureDetector.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector runs first: on a fling it has already started the scroller, so the step
        // runnable reports the end instead of this check.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            finishScroll();
        }
        return handled || super.onTouchEvent(event);
    }

    /**
     * A fling or smooth scroll moves on one animation frame at a time, from a posted step rather
     * than from drawing, so it ends (and is reported) whether or not the list is drawn.
     */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Returns false once the scroller is finished or force-finished, so a stopped fling
            // posts no further steps.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX());
                if (scroller.isFinished()) {
                    finishScroll();
                } else {
                    postScrollStep();
                }
            }
        }
    };

    private void postScrollStep() {
        // Keeps at most one step queued.
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    private void finishScroll() {
        if (!scrolling) return;
        scrolling = false;
        // Snapping rounds to the nearest cell edge: 330 px with 200 px cells gives 400, capped at
        // maxScrollX. The snap animation sets scrolling again, so its own end comes back here
        // aligned and is then reported.
        if ((snapping || pagingEnabled) && itemWidth > 0 && currentX % itemWidth != 0) {
            int target = Math.min(Math.round((float) currentX / itemWidth) * itemWidth, maxScrollX());
            if (target != currentX) {
                smoothScrollToX(target);
                return;
            }
        }
        for (Listener l : listeners()) l.onScrollFinished(this, currentX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every pass rebuilds the children from the adapter, with no old view passed for reuse.
        removeAllViewsInLayout();
        // Empty data leaves no children and sends no range to the listeners.
        if (adapter == null || adapter.getCount() == 0) {
            firstPosition = 0;
            return;
        }
        int height = bottom - top;
        if (itemWidth == 0) {
            View first = adapter.getView(0, null, this);
            measure(first, height);
            // At least 1 keeps the divisions below from dividing by zero.
            itemWidth = Math.max(1, first.getMeasuredWidth());
        }
        if (pendingPosition >= 0) {
            currentX = Math.max(0, Math.min(pendingPosition * itemWidth, maxScrollX()));
            pendingPosition = -1;
            for (Listener l : listeners()) l.onScrollChanged(this, currentX);
        }
        int width = right - left;
        // With 200 px cells at offset 450, firstPosition is 2 and the first cell starts at x -50,
        // partly scrolled out; the min keeps an offset past the end on the last cell.
        firstPosition = Math.min(currentX / itemWidth, adapter.getCount() - 1);
        int x = firstPosition * itemWidth - currentX;
        int position = firstPosition;
        while (position < adapter.getCount() && x < width) {
            View child = adapter.getView(position, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Adding with preventRequestLayout true keeps this pass from scheduling another.
            addViewInLayout(child, -1, params, true);
            measure(child, height);
            // Every cell gets itemWidth, whatever its own measured width.
            child.layout(x, 0, x + itemWidth, child.getMeasuredHeight());
            x += itemWidth;
            position++;
        }
        for (Listener l : listeners()) {
            // The last value sent is one past the last cell laid out, 5 for cells 2 to 4, unlike
            // getLastVisiblePosition.
            l.onVisibleRangeChanged(this, firstPosition, position, currentX);
            l.onItemsLaidOut(this, firstPosition, position, currentX);
        }
    }

    private void measure(View child, int height) {
        LayoutParams params = child.getLayoutParams();
        // A positive fixed size is measured exactly; otherwise the width is free and the height at
        // most the list's.
        int widthSpec = params != null && params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }
}
