/*
 * Gives a RecyclerView a linear layout whose smooth scrolling stops with the target item aligned
 * to the start of the list, not just scrolled into view. smoothScrollToPosition builds a new inner
 * scroller for each call, gives it the target position and starts it. The scroller asks the outer
 * layout manager which direction to move and asks to snap to the start edge.
 */
package id.miroto.client.library;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        // Defaults to a vertical list that is not laid out in reverse.
        super(context, VERTICAL, false);
    }

    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is needed for each request because a smooth scroller cannot be reused
        // once it has run.
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Inner, not static, so it can call the enclosing layout manager's
     * computeScrollVectorForPosition.
     */
    private class TopSnappedSmoothScroller extends LinearSmoothScroller {        public TopSnappedSmoothScroller(Context context) {
        super(context);
    }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegating means the scroll direction follows the manager's orientation and
            // reverseLayout setting.
            return LinearLayoutManagerWithSmoothScroller.this
                    .computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START places the target's top edge at the list's top. This only affects
            // vertical scrolling, and horizontal layouts keep the default snap.
            return SNAP_TO_START;
        }
    }
}
