/*
 * A ViewHolder that looks up child views by id once and caches them in a SparseArray. Its setters
 * for text, network image and visibility return the view for further changes.
 */
package com.p.library.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.p.library.util.ImageLoader;

/**
 * 通用 ViewHolder，缓存 item 中的子 View
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        // An id that is not found is stored as null, so it is searched again on every call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment.
        return (V) view;
    }

    public TextView setText(int viewId, CharSequence text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return textView;
    }

    /**
     * 加载网络图片
     */
    public ImageView setImageUrl(int viewId, String url) {
        ImageView imageView = getView(viewId);
        ImageLoader.load(imageView, url);
        return imageView;
    }

    public View setVisibility(int viewId, int visibility) {
        View view = getView(viewId);
        view.setVisibility(visibility);
        return view;
    }
}
