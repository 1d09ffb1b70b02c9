/*
 * A ScrollView that passes each scroll position change on to one optional listener, after the base
 * class has handled it.
 */
package com.p.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动的 ScrollView
 */
public class ScrollViewM extends ScrollView {

    private OnScrollListener onScrollListener;

    public ScrollViewM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        // Only one listener is held; a new one replaces the old, and null removes it.
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // The listener is called on every offset change, so work inside it runs at scroll
        // frequency.
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(x, y, oldX, oldY);
        }
    }

    public interface OnScrollListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }
}
