/*
 * A RecyclerView that wraps a BaseRecyclerAdapter in an inner adapter, placing header views first,
 * data next and one footer last, and drives page-by-page loading. onScrolled calls the load
 * listener when the last data row shows and a next page exists. isLoading blocks repeat calls
 * until the caller reports back through setPageInfo or setFooterMsg. The footer view is inflated
 * once and reused, showing a spinner with text, a message, or nothing. The header methods need
 * setAdapter to have received a BaseRecyclerAdapter first.
 */
package com.p.library.widget.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.p.library.R;

/**
 * RecyclerView：头部 View、底部（加载中 / 提示信息）和分页加载。
 * 滑到底部且还有下一页（当前页 < 总页数）、没有正在加载时，调用 {@link OnLoadListener#onLoad(int)}，
 * 数据回来后调用 {@link #setPageInfo(int, int)}，失败时调用 {@link #setFooterMsg(String)}。
 */
public class RecyclerViewM extends RecyclerView {

    private View footerView;
    private View footerContent;
    private View footerProgress;
    private TextView footerText;

    /**
     * Null until setAdapter receives a BaseRecyclerAdapter; addHeaderView and removeHeaderView
     * depend on it.
     */
    private BaseRecyclerAdapter<?> adapter;
    private OnLoadListener onLoadListener;
    /**
     * Both start at 0, so no load fires until setPageInfo sets a total above the current page.
     */
    private int totalPages;
    private int currentPage;
    /** 正在加载下一页 */
    private boolean isLoading;

    public RecyclerViewM(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with a null parent, so the XML root's layout params are dropped and are set by
        // hand on the next line.
        footerView = LayoutInflater.from(context).inflate(R.layout.library_list_footer, null);
        footerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerContent = footerView.findViewById(R.id.library_footer_content);
        footerProgress = footerView.findViewById(R.id.library_footer_progress);
        footerText = (TextView) footerView.findViewById(R.id.library_footer_text);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Any other adapter is set directly and gets no headers or footer.
        if (adapter instanceof BaseRecyclerAdapter) {
            this.adapter = (BaseRecyclerAdapter<?>) adapter;
            // The wrapper, not the inner adapter, becomes getAdapter(), so its counts include
            // headers and the footer.
            super.setAdapter(new WrapAdapter(this.adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    public void addHeaderView(View view) {
        adapter.addHeaderView(view);
    }

    public void removeHeaderView(View view) {
        adapter.removeHeaderView(view);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * 分页信息：总页数和当前页，结束加载状态
     */
    public void setPageInfo(int totalPages, int currentPage) {
        // setPageInfo(5, 5) shows the no-more text, while setPageInfo(5, 2) hides the footer
        // content and allows loading page 3.
        this.totalPages = totalPages;
        this.currentPage = currentPage;
        isLoading = false;
        if (currentPage >= totalPages) {
            setFooter(false, getContext().getString(R.string.library_no_more));
        } else {
            hideLoading();
        }
    }

    /**
     * 底部显示加载中
     */
    public void showLoading() {
        setFooter(true, getContext().getString(R.string.library_loading));
    }

    /**
     * 隐藏底部
     */
    public void hideLoading() {
        // Only the footer's content is hidden; the footer row itself stays in the list.
        footerContent.setVisibility(GONE);
    }

    /**
     * 底部显示提示信息（如错误信息），结束加载状态
     */
    public void setFooterMsg(String msg) {
        // currentPage has not advanced, so the next scroll to the bottom requests the same page
        // again.
        isLoading = false;
        setFooter(false, msg);
    }

    private void setFooter(boolean loading, String text) {
        // Made visible first, because hideLoading may have hidden it.
        footerContent.setVisibility(VISIBLE);
        footerProgress.setVisibility(loading ? VISIBLE : GONE);
        footerText.setText(text);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Nothing fires when there is no listener, a request is already running, or the last page
        // is reached.
        if (onLoadListener == null || isLoading || currentPage >= totalPages) return;
        // The wrapper count minus 2 is the last data row: 1 header, 10 items and the footer make
        // 12, so loading starts once position 10 shows. GridLayoutManager extends
        // LinearLayoutManager, so grids pass this check too.
        LayoutManager layoutManager = getLayoutManager();
        // 最后一条数据（底部前一项）可见即为滑到底；底部没有内容时高度为 0，不算可见
        if (layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() >= getAdapter().getItemCount() - 2) {
            // Set before the listener runs, so scroll events during the request cannot start a
            // second load.
            isLoading = true;
            showLoading();
            // Asks for the next page; until the listener answers with setPageInfo or setFooterMsg,
            // further loads stay blocked.
            onLoadListener.onLoad(currentPage + 1);
        }
    }

    public interface OnLoadListener {
        /**
         * @param page 要加载的页（当前页 + 1）
         */
        void onLoad(int page);
    }

    /**
     * 在数据前面加头部 View，最后加底部 View
     */
    private class WrapAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Types come from the bottom of the int range, so the inner adapter's view types must
         * avoid MIN_VALUE through MIN_VALUE + headerCount. Header i gets type TYPE_HEADER + i.
         */
        private static final int TYPE_FOOTER = Integer.MIN_VALUE;
        /** 头部的类型为 TYPE_HEADER + 序号 */
        private static final int TYPE_HEADER = Integer.MIN_VALUE + 1;

        private BaseRecyclerAdapter<?> inner;

        WrapAdapter(BaseRecyclerAdapter<?> inner) {
            this.inner = inner;
            // 数据的变化转给外层，位置加上头部数量
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // Data positions are shifted past the headers: with 2 headers, a change at
                    // data index 0 becomes wrapper position 2.
                    notifyItemRangeChanged(positionStart + headerCount(), itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart + headerCount(), itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + headerCount(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition + headerCount(), toPosition + headerCount());
                }
            });
        }

        private int headerCount() {
            return inner.getHeaderCount();
        }

        @Override
        public int getItemCount() {
            // The +1 is the footer, which is always present, so an empty list still has one row.
            return headerCount() + inner.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCount()) {
                return TYPE_HEADER + position;
            }
            // Checked after the header test, so with no headers and no data, position 0 is the
            // footer.
            if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            // Data rows keep the inner adapter's view types, looked up by data index.
            return inner.getItemViewType(position - headerCount());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_FOOTER) {
                view = footerView;
            } else if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + headerCount()) {
                // The header index is recovered from the type; the range check above keeps inner
                // types out.
                view = inner.getHeaderView(viewType - TYPE_HEADER);
                // Header views passed in may lack RecyclerView params; full width with
                // wrap-content height is applied only when none are set.
                if (view.getLayoutParams() == null) {
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                // Data rows get the inner adapter's BaseViewHolder, along with its click handling.
                return inner.onCreateViewHolder(parent, viewType);
            }
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            ViewHolder holder = new ViewHolder(view) {
            };
            // 头部和底部是唯一的 View，不放入复用池
            holder.setIsRecyclable(false);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Headers and the footer need no binding, since their views are filled by their
            // owners.
            if (holder instanceof BaseViewHolder) {
                inner.onBindViewHolder((BaseViewHolder) holder, position - headerCount());
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            LayoutManager layoutManager = recyclerView.getLayoutManager();
            // A grid gets a span lookup so header and footer rows take every column: with 3 spans,
            // a data cell takes 1 and the footer takes 3. Only a layout manager set before
            // setAdapter is seen here.
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                // 头部和底部占满一行
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // This is the wrapper's getItemViewType, so position counts headers and
                        // the footer.
                        int type = getItemViewType(position);
                        return type == TYPE_FOOTER || (type >= TYPE_HEADER && type < TYPE_HEADER + headerCount())
                                ? gridLayoutManager.getSpanCount() : 1;
                    }
                });
            }
        }
    }
}
