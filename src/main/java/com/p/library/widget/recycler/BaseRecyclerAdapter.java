/*
 * Generic RecyclerView adapter. A subclass names one item layout and binds each item in convert,
 * while this class owns the data list, the click and long-click listeners and a list of header
 * views. The positions it reports and receives count data only; header views live here so
 * RecyclerViewM's wrapping adapter can fetch them and subtract their count. Each mutation method
 * changes the list and then sends the matching notify call, which that wrapper shifts by the
 * header count.
 */
package com.p.library.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用 Adapter：子类提供 item 布局和绑定。
 * 位置和数量只算数据，头部 View 由 {@link RecyclerViewM} 显示在数据前面。
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Never null: setData replaces a null argument with an empty list.
     */
    private List<T> data = new ArrayList<>();
    private List<View> headerViews = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener;
    private OnItemLongClickListener<T> onItemLongClickListener;

    protected abstract int getLayoutId();

    protected abstract void convert(BaseViewHolder holder, T item);

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        final BaseViewHolder holder = new BaseViewHolder(view);
        // convert() 里自己设置的点击事件会覆盖这里的
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition counts in the adapter attached to the RecyclerView, which is
                // the wrapper when headers exist, so headers are subtracted. With 2 headers,
                // adapter position 5 is data index 3; NO_POSITION (-1) turns negative and is
                // ignored.
                int position = holder.getAdapterPosition() - getHeaderCount();
                if (onItemClickListener != null && position >= 0 && position < data.size()) {
                    onItemClickListener.onItemClick(position, data.get(position));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition() - getHeaderCount();
                if (onItemLongClickListener != null && position >= 0 && position < data.size()) {
                    // Returning true consumes the long press, so no click follows; false lets the
                    // view handle it normally.
                    onItemLongClickListener.onItemLongClick(holder, data.get(position));
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // position is already a data index, because the wrapper subtracts headers before calling.
        convert(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public List<T> getData() {
        return data;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /**
     * 使用传入的列表作为数据（不复制），null 为空列表
     */
    public void setData(List<T> data) {
        // The list is shared, so later changes the caller makes to it go unnoticed until a notify
        // call.
        this.data = data != null ? data : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addData(List<T> list) {
        if (list == null || list.isEmpty()) return;
        // start is taken before addAll, so the new range is reported at the old end: 10 items plus
        // 5 report an insertion at 10 of count 5.
        int start = data.size();
        data.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void addItem(T item, int position) {
        // position must be in 0..size, or List.add throws before any notify.
        data.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        // Removes by index; an out-of-range position throws before any notify.
        data.remove(position);
        notifyItemRemoved(position);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    /**
     * Package-private, so RecyclerViewM and its wrapper in this package can reach it.
     */
    View getHeaderView(int index) {
        return headerViews.get(index);
    }

    void addHeaderView(View view) {
        headerViews.add(view);
        // A full refresh, since every data row's wrapper position shifts by one.
        notifyDataSetChanged();
    }

    void removeHeaderView(View view) {
        // Notifies only when the view was actually in the list.
        if (headerViews.remove(view)) {
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(int position, T item);
    }

    public interface OnItemLongClickListener<T> {
        void onItemLongClick(BaseViewHolder holder, T item);
    }
}
