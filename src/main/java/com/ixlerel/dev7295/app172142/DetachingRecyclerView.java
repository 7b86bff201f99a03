/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null so the view no
 * longer holds the adapter it was showing.
 */
package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(final Context context) {
    super(context);
  }

  public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true recycles the views already laid out instead of keeping them for a compatible
    // new adapter.
    swapAdapter(null, true);
  }
}
