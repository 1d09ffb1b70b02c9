/*
 * An EditText that shows a right-side clear icon only while it is focused and holds text, and
 * empties the text when a tap ends over that icon. Focus and text callbacks both call
 * updateClearIcon, which swaps the right compound drawable in or out. onTouchEvent checks the
 * touch position against the icon area.
 */
package com.p.library.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 带清除按钮的输入框：有焦点且有内容时右侧显示清除图标，点击清空
 */
public class CleanableEditText extends AppCompatEditText {

    private Drawable clearDrawable;

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 布局里设置的 drawableRight 作为清除图标，没有则用系统图标
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
            // A drawable loaded in code has no bounds, and setCompoundDrawables needs them, so it
            // is sized to a square one line high.
            clearDrawable.setBounds(0, 0, getLineHeight(), getLineHeight());
        }
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is the icon's width measured in from the right padding; width 600, padding
        // 20 and icon 40 accept x >= 540. Checking slot 2 means taps clear text only while the
        // icon is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            // Clearing fires onTextChanged, which hides the icon again; returning true consumes
            // the touch.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // 父类构造时 onTextChanged 已被调用，此时 clearDrawable 还没有初始化
        if (clearDrawable == null) return;
        Drawable[] drawables = getCompoundDrawables();
        // Compared by reference, so setCompoundDrawables, which triggers a relayout, runs only
        // when the icon's presence actually changes.
        Drawable right = isFocused() && length() > 0 ? clearDrawable : null;
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }
}
