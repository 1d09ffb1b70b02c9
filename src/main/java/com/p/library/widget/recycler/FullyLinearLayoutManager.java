/*
 * A default vertical linear layout manager that sizes to all its items and refuses vertical
 * scrolling, leaving that to an outer container.
 */
package com.p.library.widget.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 按全部内容测量高度的 LinearLayoutManager（用在 ScrollView 里或短列表），自身不滚动
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(true);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
