/*
 * Builds a horizontal row of text items with dividers between them, one per string in the array.
 * Each item's TextView is kept in a SparseArray keyed by its position, so click callbacks and
 * getItemView can reach it. When a listener is given, a click hides the keyboard and then reports
 * the item's TextView and index. setSelectedPosition only clears the selected state of the other
 * items.
 */
package com.tormelio.video.widght;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.video.R;
import com.p.library.util.StatusBarUtils;

public class FilterView extends LinearLayout {

    /**
     * Keys are positions 0..n-1 from setItems. A second setItems call adds more views, while its
     * entries replace the stored TextViews at the same positions.
     */
    private SparseArray<TextView> textViews;

    public interface OnFilterClickListener {

        void onItemClick(TextView view, int position);

    }

    public FilterView(Context context) {
        super(context);
        init();
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init () {
        setOrientation(HORIZONTAL);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        textViews = new SparseArray<>();
    }

    public void setItems(String[] items, final OnFilterClickListener listener) {
        for (int i = 0; i < items.length; i++) {
            View itemView = createItemView(items[i], i);
            addView(itemView);
            if (listener != null) {
                // Copied into a final local so the anonymous listener captures this iteration's
                // index.
                final int position = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 当选择时， 把键盘给收起来
                        StatusBarUtils.hideKeyboard(v);
                        listener.onItemClick(textViews.get(position), position);
                    }
                });
            }
        }
    }

    private View createItemView(String text, int position) {
        View itemView = LayoutInflater.from(getContext()).inflate(
                R.layout.item_filter_view, this, false);
        TextView textView = (TextView) itemView.findViewById(R.id.item_filter_tv);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textViews.append(position, textView);

        return itemView;
    }

    public void setSelectedPosition(int position) {
        for (int i = 0; i < textViews.size(); i++) {
            // The given position keeps its selected state. For example, with items 0..2 and
            // position 1, only items 0 and 2 are deselected.
            if (textViews.keyAt(i) != position) {
                textViews.get(textViews.keyAt(i)).setSelected(false);
            }
        }
    }

    public TextView getItemView(int position) {
        return textViews.get(position);
    }
}
