/*
 * Shows a video search page with a channel/group/sort filter bar, a paged list, and a search box
 * that opens SearchWordsActivity. The chosen filters are stored in channelId, groupId and
 * sortIndex. Any change to them reloads page 1 through loadVideos, which also serves
 * pull-to-refresh and the list's load-more callback. Channel and group options are fetched on
 * first use by loadChannelOptions, cached with an "all" entry at index 0, and shown in a shared
 * PopupWindow. Picking an item in that popup updates the matching field and the bar label.
 */
package com.tormelio.video.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.adapter.SearchVideoAdapter;
import com.tormelio.video.adapter.TextAdapter;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.AllChannel;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.widght.FilterView;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.FullyLinearLayoutManager;
import com.p.library.widget.recycler.RecyclerViewM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchVideoActivity extends AppBaseActivity implements View.OnClickListener {
    private FilterView filterView;
    private RecyclerViewM recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private SearchVideoAdapter adapter;

    private PopupWindow popupWindow = null;

    /**
     * The lists start empty, and that is what triggers the first fetch. After loading, index 0
     * holds the added "all" entry with id 0, so each list position lines up with its popup item
     * position.
     */
    private List<AllChannel> channelList = new ArrayList<>();
    private List<AllChannel> groupList = new ArrayList<>();

    /**
     * All three fields start at 0, the same id given to the added "all" entry. Picking "all" (or
     * the first sort entry) before any other choice therefore causes no reload.
     */
    private long channelId;
    private long groupId;
    private int sortIndex;

    public static void start(Context context) {
        Intent intent = new Intent(context, SearchVideoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_video);

        initViews();
        // The first page loads with no filters chosen.
        loadVideos(1);
    }

    private void initViews() {
        findViewById(R.id.search_back).setOnClickListener(this);

        filterView = (FilterView) findViewById(R.id.search_video_filter);
        filterView.setItems(getResources().getStringArray(R.array.search_video_condition), new FilterView.OnFilterClickListener() {
            @Override
            public void onItemClick(TextView view, int position) {
                filterView.setSelectedPosition(position);
                if (view.isSelected()) {
                    view.setSelected(false);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                } else {
                    view.setSelected(true);
                    // Bar positions map to API types as follows: 0 opens channels (type 2), 1
                    // opens groups (type 3), and any other position opens the sort list.
                    if (position == 0) {
                        showOptions(2);
                    } else if (position == 1) {
                        showOptions(3);
                    } else {
                        showSortOptions();
                    }
                }
            }
        });
        findViewById(R.id.search_video_content).setOnClickListener(this);

        recyclerView = (RecyclerViewM) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos(1);
            }
        });

        adapter = new SearchVideoAdapter(getSelf());
        recyclerView.setAdapter(adapter);
        // Load-more requests arrive here with the page index the list asks for. loadVideos appends
        // those pages and only replaces the data for page 1.
        recyclerView.setOnLoadListener(new RecyclerViewM.OnLoadListener() {
            @Override
            public void onLoad(int index) {
                loadVideos(index);
            }
        });
    }

    /**
     * type == 2 - 频道，type == 3 - 分组
     */
    private void showOptions(final int type) {
        // With an empty cache this fetches first, and loadChannelOptions calls showOptions again
        // once the data arrives. onNext always adds the "all" entry, so the cache is non-empty
        // after one successful load, even if the server returns no items. That keeps the callback
        // from fetching again.
        if (type == 2) {
            if (channelList.size() == 0) {
                loadChannelOptions(type);
            } else {
                List<String> itemList = new ArrayList<>();
                for (AllChannel channel : channelList) {
                    itemList.add(channel.getChannelName());
                }
                // The second argument is the filter-bar position, 0 for channel, which
                // showPopupList uses to choose which field to update.
                showPopupList(itemList, 0);
            }
        } else if (type == 3) {
            if (groupList.size() == 0) {
                loadChannelOptions(type);
            } else {
                List<String> itemList = new ArrayList<>();
                for (AllChannel group : groupList) {
                    itemList.add(group.getChannelName());
                }
                showPopupList(itemList, 1);
            }
        }


    }

    private void loadChannelOptions(final int type) {
        VideoApi.loadChannelGroups(type).subscribe(new Observer<Result<List<AllChannel>>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // The progress dialog opens when the request is subscribed and closes in
                // onComplete, or in onError through onComplete.
                showProgressDialogDelayed();
                addSubscription(disposable);
            }

            @Override
            public void onNext(Result<List<AllChannel>> listResult) {
                if (type == 2) {
                    // The cache is replaced with the response list, and an entry with id 0 and the
                    // all_range label is inserted at its front.
                    channelList = listResult.getResult();
                    channelList.add(0, new AllChannel(0, getString(R.string.all_range)));
                } else if (type == 3) {
                    groupList = listResult.getResult();
                    groupList.add(0, new AllChannel(0, getString(R.string.all_range)));

                }
                showOptions(type);
            }


            @Override
            public void onError(Throwable e) {
                MessageUtils.showShortToast(e.getMessage());
                onComplete();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        });
    }

    private void showSortOptions() {
        List<String> itemList = new ArrayList<>();
        Collections.addAll(itemList, getResources().getStringArray(R.array.search_video_sort));
        showPopupList(itemList, 2);
    }

    /**
     * type 为筛选栏位置：0 - 频道，1 - 分组，2 - 排序
     */
    private void showPopupList(final List<String> items, final int type) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getSelf()).inflate(R.layout.popup_recycler_view, null);
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.pop_recycler_view);
        // Lists with more than 10 entries get a fixed 300 dp height and a plain
        // LinearLayoutManager. Shorter lists use FullyLinearLayoutManager with the layout's own
        // height.
        if (items.size() > 10) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(300.0F);
            layoutParams.setMargins(0, 0, 0, 0);
            recyclerView.setLayoutParams(layoutParams);
            recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        } else {
            recyclerView.setLayoutManager(new FullyLinearLayoutManager(getSelf()));
        }
        TextAdapter adapter = new TextAdapter();
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(int position, String item) {
                if (type == 2) {
                    // Sort reloads only when a different position is chosen. Choosing the first
                    // entry restores the bar's default label, search_video_condition[2], instead
                    // of the item text. For example, with sortIndex at 0, tapping position 1 sets
                    // the label to that item, sets sortIndex to 1 and reloads page 1.
                    if (sortIndex != position) {
                        filterView.getItemView(type).setText(TextUtils.equals(item, items.get(0)) ? getResources().getStringArray(R.array.search_video_condition)[2] : item);
                        sortIndex = position;
                        loadVideos(1);
                    }
                } else if (type == 0) {
                    // The popup items were built from channelList in order, so the tapped position
                    // is also the cache index for the id.
                    long id = channelList.get(position).getNetId();
                    if (channelId != id) {
                        channelId = id;
                        filterView.getItemView(type).setText(TextUtils.equals(item, items.get(0)) ? getResources().getStringArray(R.array.search_video_condition)[0] : item);
                        loadVideos(1);
                    }
                } else if (type == 1) {
                    // This works the same way for groups. The first entry restores the default
                    // group label, search_video_condition[1].
                    long id = groupList.get(position).getNetId();
                    if (groupId != id) {
                        groupId = id;
                        filterView.getItemView(type).setText(TextUtils.equals(item, items.get(0)) ? getResources().getStringArray(R.array.search_video_condition)[1] : item);
                        loadVideos(1);
                    }
                }
                // The popup closes on every pick, including one that changes nothing.
                popupWindow.dismiss();
            }
        });
        adapter.setData(items);
        recyclerView.setAdapter(adapter);

        layout.findViewById(R.id.popup_out_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        showPopup(layout);
    }

    private void showPopup(View view) {
        if (popupWindow == null) {
            Logger.info("popupWindow == null");
            popupWindow = new PopupWindow(getSelf());
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Every dismissal resets the filter bar to no selection (-1), whether it comes
                    // from a pick, an outside tap or a replacement in showPopup.
                    filterView.setSelectedPosition(-1);
                }
            });
        }
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow.showAsDropDown(filterView);
    }


    private void loadVideos(final int page) {
        // The keyword is passed as an empty string, so this request filters only by the current
        // channel, group and sort position.
        VideoApi.searchVideos(page, "", channelId, groupId, sortIndex)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        addSubscription(disposable);
                    }
                })
                .subscribe(new Consumer<Result<Page<VideoEntity>>>() {
                    @Override
                    public void accept(Result<Page<VideoEntity>> result) {
                        List<VideoEntity> list = result.getResult().getContent();
                        // Page 1 replaces the list and clears the refresh spinner and dialog.
                        // Later pages append to it.
                        if (page == 1) {
                            adapter.setData(list);
                            refreshLayout.setRefreshing(false);
                            dismissProgressDialog();
                        } else {
                            adapter.addData(list);
                        }
                        // The total page count and current page number from the response let the
                        // list decide whether to request more.
                        recyclerView.setPageInfo(result.getResult().getTotalPages(), result.getResult().getNumber());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // On failure the message is shown both in the list footer and as a toast,
                        // and the spinner and dialog are cleared.
                        recyclerView.setFooterMsg(e.getMessage());
                        refreshLayout.setRefreshing(false);
                        MessageUtils.showShortToast(e.getMessage());
                        dismissProgressDialog();
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_back:
                onBackPressed();
                break;
            case R.id.search_video_content:
                // Tapping the search box opens the keyword search screen instead of editing text
                // here.
                SearchWordsActivity.start(getSelf());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Any open popup is closed before the activity is destroyed.
        if (popupWindow != null) popupWindow.dismiss();
        super.onDestroy();
    }
}
