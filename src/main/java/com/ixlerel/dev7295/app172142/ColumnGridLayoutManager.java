/*
 * Picks a grid column count that fits the RecyclerView's actual width. When the manager is
 * attached to a RecyclerView, or after the first layout if the width is still 0, it tries the
 * owner's count and up to eight larger ones. It hands the superclass the count whose column width
 * is closest to a reference width divided by the owner's count. The view is held weakly and
 * released on detach, after which the owner's count is used unchanged.
 */
package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The count set by the owner. The adapted count goes to the superclass only, so each
     * adaptation starts from this one.
     */
    protected int spanCount;

    /**
     * Runs once: it removes itself on the first layout pass, then sets the adapted count through
     * super.setSpanCount so that the owner's count in spanCount stays unchanged. Platforms before
     * Jelly Bean only have removeGlobalOnLayoutListener.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The result only grows from baseCount and never falls below it. Example: a width of 1080 and
     * a reference width of 360 with base 2 give a target of 180. Columns 2 to 6 give differences
     * of 360, 180, 90, 36 and 0, then 7 gives 26, which is larger than the last, so the loop stops
     * and returns 6.
     */
    protected final int calculateSpanCount(int baseCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseCount;
        }
        // A width of 0 means the view is not laid out yet, so the base count is used for now and
        // the listener repeats this after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return baseCount;
        }
        Context ctx = recyclerView.getContext();
        if (!DisplayUtils.isAdaptiveLayout(ctx)) {
            return baseCount;
        }
        int width = recyclerView.getWidth();
        int targetWidth = DisplayUtils.getReferenceWidth(ctx) / baseCount;
        int lastDiff = Integer.MAX_VALUE;
        int offset = 0;
        int bestDiff = Integer.MAX_VALUE;
        int result = baseCount;
        // try up to 9 column counts, picking the one whose column width is closest to the reference width
        do {
            int columns = baseCount + offset;
            int diff = Math.abs((width / columns) - targetWidth);
            if (diff < bestDiff) {
                result = columns;
                bestDiff = diff;
            } else if (diff > lastDiff) {
                break;
            }
            offset++;
            if (offset >= 9) {
                break;
            }
            lastDiff = diff;
        } while (true);
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Applies the count as given; adaptation happens only on the next attach or the next deferred
     * layout pass.
     */
    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }
}
