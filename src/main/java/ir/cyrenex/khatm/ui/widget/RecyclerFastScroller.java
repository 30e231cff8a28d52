/*
 * Keeps a fixed-height handle in step with the RecyclerView passed to attachRecyclerView. The
 * list's scroll listener moves the handle to the same fraction of this view's height, and touches
 * here jump the list to the matching adapter position.
 */
package ir.cyrenex.khatm.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A scroll handle beside a RecyclerView: it follows the list's scroll position, and dragging
 * along this view scrolls the list to the same place.
 */
public class RecyclerFastScroller extends FrameLayout {

    private final View handle;
    private RecyclerView recyclerView;

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = new View(context);
        handle.setBackgroundColor(Color.parseColor("#169f90"));
        addView(handle, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density)));
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A list that fits on screen has range 0, so the handle stays at the top instead
                // of dividing by zero.
                int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
                float fraction = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0;
                // The handle only travels the height below it: in an 800 px view with a 144 px
                // handle, halfway puts its top at 328 px.
                handle.setTranslationY(fraction * (getHeight() - handle.getHeight()));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        float fraction = Math.max(0, Math.min(1, event.getY() / getHeight()));
        int count = recyclerView.getAdapter().getItemCount();
        // With 100 items, a touch at half height goes to position 50; the very bottom gives 100,
        // capped to 99.
        recyclerView.scrollToPosition(Math.min(count - 1, (int) (fraction * count)));
        return true;
    }
}
