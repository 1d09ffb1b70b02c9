/*
 * A grid layout manager that measures to its full content height and never scrolls vertically, so
 * an enclosing scroll view does the scrolling. Any span lookup set here is replaced when
 * RecyclerViewM's wrapper attaches.
 */
package com.p.library.widget.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 按全部内容测量高度的 GridLayoutManager（用在 ScrollView 里），自身不滚动
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        setAutoMeasureEnabled(true);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
