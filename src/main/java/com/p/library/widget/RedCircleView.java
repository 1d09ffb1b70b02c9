/*
 * A TextView with a red oval background and centered white text that shows a count. setVisibility
 * is overridden so the view stays gone while the count is zero or below.
 */
package com.p.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * 红色圆圈中的数字（未读数），为 0 时隐藏
 */
public class RedCircleView extends AppCompatTextView {

    private int number;

    public RedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        setBackground(circle);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    /**
     * The count is stored before setVisibility runs, because the override reads it.
     */
    public void setNumber(int number) {
        this.number = number;
        setText(String.valueOf(number));
        // Asks for VISIBLE, which the override turns into GONE when number <= 0: setNumber(3)
        // shows "3", and setNumber(0) hides the view.
        setVisibility(VISIBLE);
    }

    /**
     * 为 0 时不论调用方怎么设置都隐藏
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(number > 0 ? visibility : GONE);
    }
}
