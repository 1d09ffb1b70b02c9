/*
 * Builds a rounded-corner background for a host view from XML attributes and rebuilds it whenever
 * a color setter runs. The constructor reads the RoundTextView styleable attributes and falls back
 * to a transparent fill, 4 dp corners and a 1 dp transparent stroke, then calls setBgSelector.
 * Each setter stores its value and calls setBgSelector again, which replaces the view's background
 * with a new StateListDrawable. Corner radius and stroke width stay as read at construction, since
 * no setter changes them.
 */
package com.p.library.widget.round;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.p.library.R;

/**
 * 圆角背景：背景色、按下时的背景色、圆角、边框宽度和颜色，修改后立即生效
 */
public class RoundViewDelegate {

    /** 没有设置按下颜色 */
    private static final int NO_COLOR = Integer.MAX_VALUE;

    private View view;
    private int backgroundColor;
    /**
     * Holds NO_COLOR until a pressed color is set, and no pressed state is added while it does; a
     * real color whose int equals Integer.MAX_VALUE is treated the same way.
     */
    private int backgroundPressColor;
    private int cornerRadius;
    private int strokeWidth;
    private int strokeColor;

    public RoundViewDelegate(View view, Context context, AttributeSet attrs) {
        this.view = view;
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView);
        backgroundColor = ta.getColor(R.styleable.RoundTextView_rv_backgroundColor, Color.TRANSPARENT);
        backgroundPressColor = ta.getColor(R.styleable.RoundTextView_rv_backgroundPressColor, NO_COLOR);
        // Dp defaults are rounded to whole pixels: at density 3 the radius is round(12.0) = 12 px,
        // and at density 1.5 the stroke is round(1.5) = 2 px.
        cornerRadius = ta.getDimensionPixelSize(R.styleable.RoundTextView_rv_cornerRadius, Math.round(4 * density));
        strokeWidth = ta.getDimensionPixelSize(R.styleable.RoundTextView_rv_strokeWidth, Math.round(1 * density));
        strokeColor = ta.getColor(R.styleable.RoundTextView_rv_strokeColor, Color.TRANSPARENT);
        // The values are already copied into fields, so the TypedArray can go back to the pool
        // before setBgSelector runs.
        ta.recycle();
        setBgSelector();
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        setBgSelector();
    }

    public void setBackgroundPressColor(int backgroundPressColor) {
        this.backgroundPressColor = backgroundPressColor;
        setBgSelector();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        setBgSelector();
    }

    /**
     * Every state shares the same radius and stroke; only the fill color differs between pressed
     * and normal.
     */
    private GradientDrawable createShape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(cornerRadius);
        shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    private void setBgSelector() {
        StateListDrawable bg = new StateListDrawable();
        // The pressed entry must be added before the empty state set, because StateListDrawable
        // uses the first entry that matches and an empty set matches every state.
        if (backgroundPressColor != NO_COLOR) {
            bg.addState(new int[]{android.R.attr.state_pressed}, createShape(backgroundPressColor));
        }
        bg.addState(new int[]{}, createShape(backgroundColor));
        // A fresh drawable is built on each call, so a change from any setter takes effect at once
        // without touching the old background.
        view.setBackground(bg);
    }
}
