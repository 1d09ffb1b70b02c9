/*
 * Shows each string as one row of the shared text_view layout, with no click handling or selection
 * state.
 */
package com.tormelio.video.adapter;

import com.tormelio.video.R;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;

public class TextAdapter extends BaseRecyclerAdapter<String> {

    @Override
    protected int getLayoutId() {
        return R.layout.text_view;
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.text_view, item);
    }
}
