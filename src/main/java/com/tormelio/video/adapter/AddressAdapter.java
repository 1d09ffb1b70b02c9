/*
 * Shows address entries as single text rows with at most one meant to be highlighted. A checked
 * item gets the bg_color background and orange_ff921d text, and the others get click_bg_white with
 * text_5c5c5c. selectPosition moves the check mark and clearSelection removes every mark, and each
 * one redraws the whole list.
 */
package com.tormelio.video.adapter;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.entitys.AddressEntity;
import com.p.library.util.ScreenUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;

public class AddressAdapter extends BaseRecyclerAdapter<AddressEntity> {

    /**
     * -1 means the layout's own padding is kept. Any other value is the constructor's dp amount
     * converted to pixels by ScreenUtils.dpToPx, and it is applied to the left and right only.
     */
    int padding = -1;

    public AddressAdapter(int dpPadding) {
        if (dpPadding != -1) {
            padding = ScreenUtils.dpToPx(dpPadding);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.text_view;
    }

    @Override
    protected void convert(BaseViewHolder helper, AddressEntity item) {
        TextView textView = (TextView) helper.getView(R.id.text_view);
        textView.setText(item.getName());
        if (padding != -1) {
            textView.setPadding(padding, 0, padding, 0);
        }

        if (item.isChecked()) {
            textView.setBackgroundResource(R.color.bg_color);
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.orange_ff921d));
        } else {
            textView.setBackgroundResource(R.drawable.click_bg_white);
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.text_5c5c5c));
        }
    }

    /**
     * Unchecks only the first checked item it finds, which relies on at most one being checked,
     * then checks position. A position outside the list throws from get().
     */
    public void selectPosition(int position) {
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).isChecked()) {
                getData().get(i).setChecked(false);
                break;
            }
        }
        getData().get(position).setChecked(true);
        notifyDataSetChanged();
    }

    /**
     * Unchecks every item, so no row stays highlighted, e.g. before a lower tier reloads.
     */
    public void clearSelection() {
        for (int i = 0; i < getData().size(); i++) {
            getData().get(i).setChecked(false);
        }
        notifyDataSetChanged();
    }

}
