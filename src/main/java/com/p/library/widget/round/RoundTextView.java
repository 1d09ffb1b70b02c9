/*
 * A TextView whose rounded background, pressed color and border come from a RoundViewDelegate,
 * built in the constructor from the view's XML attributes.
 */
package com.p.library.widget.round;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 圆角 TextView：背景（含按下颜色）、圆角和边框由 {@link RoundViewDelegate} 绘制
 */
public class RoundTextView extends AppCompatTextView {

    private RoundViewDelegate delegate;

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = new RoundViewDelegate(this, context, attrs);
    }

    /**
     * Exposes the delegate so callers can reach it after inflation.
     */
    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}
